/*
 * Runs an Android audio-player screen. It shows a playlist in a RecyclerView, drives a bound
 * AudioService for playback and an AudioCacheService for downloaded copies, and mirrors their
 * state through broadcast receivers. The playlist comes from one of two sources. If it is
 * expandable, it arrives from Audio279198_PlaylistManager through load or expand intents, and the
 * results come back as broadcasts. Otherwise it is built at once from resource arrays. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, cancels the
 * metadata task, unbinds and unregisters, so the playlist, audioService and audioCacheService
 * fields may be null whenever a callback runs. Shuffle and repeat modes live in the shared
 * AudioActivity preferences, while list scroll, player state and current track go to this
 * activity's own preferences.
 */
package com.meltano.liichki.jonon;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row clicks and row context menus, so every user action enters through onClick, onTrackClick or
 * onCreateTrackContextMenu/onContextItemSelected.
 */
public class Audio279198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist
     * (isPlayingCurrentPlaylist). Broadcasts about any other playlist are dropped whole, so
     * playback started from another screen never changes these controls or this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.meltano.liichki.jonon.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.meltano.liichki.jonon.extra.STATE");
                    // valueOf needs the STATE extra to be an exact PlaybackState name. An unknown
                    // name throws IllegalArgumentException and a missing extra throws
                    // NullPointerException, both inside onReceive.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // A new track is loading. The title comes from the service's now-playing text,
                    // the pause button shows, any pause blinking stops, and the position restarts
                    // at 0 and "0:00" before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked on stop unless it already reads the no_track string, so
                    // that message stays visible and isn't replaced by an empty line.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.meltano.liichki.jonon.R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshSeekBar reads the duration and position from the service again and,
                    // while it is playing, schedules progressRunnable, which then ticks once a
                    // second.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Blinking the current time marks the paused state. startBlinking ignores the
                    // call while a blink is already running, so repeated Paused broadcasts don't
                    // stack callbacks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // After any state broadcast the adapter rebinds every row, so rows that depend
                    // on the service state are redrawn together with the controls.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.meltano.liichki.jonon.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same unit as the seek bar maximum, which
                        // refreshSeekBar sets from getDuration. A missing extra reads as 0 and
                        // shows "0:00".
                        int i = intent.getIntExtra("com.meltano.liichki.jonon.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                } else
                if ("com.meltano.liichki.jonon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // blanked when the service is stopped and the title isn't already no_track,
                    // which keeps the same rule as the Stopped case above.
                    String s = intent.getStringExtra("com.meltano.liichki.jonon.extra.NOW_PLAYING_TEXT");
                    if (s != null && s.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.meltano.liichki.jonon.R.string.no_track)))
                        {
                            s = "";
                        }
                    } else
                    {
                        s = getString(com.meltano.liichki.jonon.R.string.no_track);
                    }
                    setTrackTitle(s);
                } else
                if ("com.meltano.liichki.jonon.broadcast.ERROR".equals(action))
                {
                    // The error text replaces the title as is. A broadcast without a message
                    // leaves the title unchanged.
                    String message = intent.getStringExtra("com.meltano.liichki.jonon.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Takes the results of the load and expand requests sent to Audio279198_PlaylistManager. The
     * new playlist is read from the manager's static current playlist and not from the intent, so
     * it only works while that static value still holds the result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // flag ends up true only when the service is bound and either has no playlist or holds
            // one that isSame as ours. Only then is the service handed the new playlist again
            // after syncPlaylistWithService.
            boolean flag = true;
            String action = intent.getAction();
            if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    flag = false;
                }
                // Both modes are read from preferences before the loaded playlist replaces ours,
                // so the user's current shuffle and repeat choice overrides whatever modes the
                // stored playlist carried.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio279198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // The sync runs before the adapter refresh, so the new playlist's current
                    // index already points at the track the service is playing when the rows are
                    // drawn.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the user's modes, is written back through
                    // the manager with the same file name that loadPlaylist read.
                    savePlaylist();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by startPosition = 0.
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();
                    // A paused service gets its blinking back here, because a newly created screen
                    // starts with the time shown steadily.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else
            if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With nothing loaded, the playlist is built again from the resource arrays. Its
                // result comes back to this receiver as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else
            if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This matches the loaded case except that no save is sent here, because the
                // expand request already asks the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                {
                    flag = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio279198_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null, so it never
                // stays up after an expand result arrives.
                hideRefreshSpinner();
            } else
            if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.meltano.liichki.jonon.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be an exact PlaylistManagerStatus name; valueOf throws on
                    // anything else. Only a failed expand needs UI work here: the spinner stops.
                    PlaylistManagerStatus playliststatus = PlaylistManagerStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Re-syncs cache state of every playlist track with the files on storage and the player state.
    final class MetadataLoadTask extends AsyncTask
    {

        /**
         * Must be set before execute. doInBackground and onPostExecute read every playlist and
         * service field through it, and the cache connection assigns it just before starting the
         * task.
         */
        Audio279198 activity;

        /**
         * Runs off the main thread and returns Boolean.TRUE when at least one cache entry's
         * completion flag or status was changed, so onPostExecute redraws the list only when
         * needed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Storage counts as usable when it is mounted read-write or read-only. When it is
                // unusable, every downloaded entry is marked incomplete without checking its file.
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
                {
                    storageAvailable = false;
                } else
                {
                    storageAvailable = true;
                }
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item only matters when this screen's playlist is the
                    // one in the service. Otherwise the item from AudioItem.empty() is used, and
                    // isCurrentPlaylist is false in any case.
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrentItem;
                            if (currentItem != null && audioitem.uri != null && currentItem.uri != null)
                            {
                                // Both uris go through normalizeUri and are compared ignoring
                                // case. A null uri on either side means the row is not the current
                                // item.
                                isCurrentItem = AudioItem.normalizeUri(audioitem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else
                            {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unusable, gets setCompleted(false), so the cache records follow
                                // the files actually on storage.
                                if (cacheitem.downloaded && !(storageAvailable && activity.isCached(uri)))
                                {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheitem.status;
                                // With auto-download on, a QUEUED entry starts downloading here,
                                // but only for cacheable tracks that are not live streams. Other
                                // queued entries stay queued.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioitem.isCacheable() && !audioitem.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(audioitem.uri, false, false);
                                    }
                                } else
                                if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track the status follows the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the status as it is. This branch
                            // doesn't depend on the uri being in the cache.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a bound player only the file check runs, so play statuses are left
                    // untouched until the service connects.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCached(uri)))
                            {
                                activity.audioCacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // This is also false when the playlist or the cache service was null, in which case
            // nothing was checked.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the main thread. It redraws the whole list when the background pass changed
            // anything and the recycler still exists.
            Boolean result = (Boolean)obj;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Created with the activity, on the thread that builds it, so Runnables that showTrackInfo
     * posts from loader callbacks run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the uri of the last live stream whose info lookup came back empty. It is saved under
     * the bundle key "LastBad7Html" and checked through isNewStatus.
     */
    volatile String lastEmptyInfoUri;
    private MetadataLoadTask metadataTask;
    /**
     * pendingRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the playlist index while a permission dialog or the settings screen is
     * open. -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceBindRequested is true from the bindService call until onStop, so onStart and
     * playTrackAt don't bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheStore audioCacheStore;
    private View trackInfoView;
    /**
     * These track-info strings are filled by applyTrackInfo or restored from the bundle, and
     * onPrepareDialog shows them in dialog 2. A null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog. It is saved from the live ScrollView in
     * onSaveInstanceState and applied again after onPrepareDialog lays out the description.
     */
    int trackInfoScrollY;
    /**
     * The item whose info dialog 3 is loading. It survives recreation under "GettingTrackInfo",
     * and onPrepareDialog(3) reads it to choose a loader.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once a result arrives.
     */
    ProgressDialogTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    private int displayRotation;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text given to setTrackTitle. The receivers compare it with no_track, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Chooses the playlist path in onCreate (manager load versus building from resources) and
     * decides whether onStop saves and onRestart reloads through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch. Whichever first has both a playlist and a bound service, the
     * player connection or refreshPlaylistAdapter, may play track 0, and it clears the flag either
     * way.
     */
    private boolean pendingAutoPlay;
    private int toolbarColor;
    private Playlist playlist;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces them from the toolbar
     * theme or the palette swatch.
     */
    private int activeColor;
    private int inactiveColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareContextEnabled;
    private boolean shareOptionEnabled;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The visibility the next blink tick applies to the current-time view. Each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Position of this class in activity_000_classes, found in onCreate. It goes to
     * StringResolver.getActivityTitle for the share text used when nothing else is available.
     */
    int activityClassIndex;
    /**
     * Created in the static initializer and shared by all instances. isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentResolver reachabilityChecker;
    private static boolean enabled = true;
    /**
     * startBlinking and stopBlinking work directly on its handler, blinkTask, intervalMillis and
     * running fields instead of through methods.
     */
    private BlinkRunnable blinkRunnable;
    /**
     * Shows the service position once and posts itself again a second later while the service is
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    public Audio279198()
    {
        // -1 marks the class index, the pending permission request and the pending track as not
        // yet known.
        activityClassIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // The default player type. onStart replaces it with the value from PodcastPreferences.
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareContextEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        displayRotation = -1;
        // The player connection adopts the bound service, refreshes the controls, and reconciles
        // the service's playlist with this screen's playlist before any auto-play.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder must be a ServiceBinder from the same process. The service object is
                // read from its serviceReference, so a binder of another type fails with
                // ClassCastException.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                refreshSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
                // If the service holds a non-empty playlist that isSame as ours, ours is replaced
                // by the service's instance and the adapter shows it. If the service has none or
                // an empty one, ours is given to it. A different non-empty playlist is left in the
                // service.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSame(servicePlaylist))
                        {
                            // From here on the screen and the service share one Playlist object,
                            // so index and shuffle changes made by either are seen by both without
                            // copying.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // A fresh launch starts track 0 as soon as the service connects, under the same
                    // stopped/paused rule as when the playlist arrives, and the flag is cleared so
                    // this happens once.
                    if (pendingAutoPlay)
                    {
                        // && binds tighter than ||, so track 0 plays when the service is stopped,
                        // or when it is paused on a different playlist. A playing service, or one
                        // paused on this playlist, is left alone.
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))
                        {
                            playTrackAt(0);
                        }
                        pendingAutoPlay = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };
        // The cache connection points the cache service at this screen's cache file and then
        // starts a metadata pass over the playlist.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                AudioCacheService service = audioCacheService;
                if ("Audio279198_cache.dat".length() > 0)
                {
                    // Three cases: nothing loaded, so this file is loaded; another file loaded, so
                    // it is saved first and this one queued; this file already loaded, so
                    // pendingLoadFile is cleared and no switch follows a save.
                    if (service.loadedFile != null && service.loadedFile.length() != 0)
                    {
                        // Another activity's cache is open: save it and switch to this one afterwards.
                        if (!"Audio279198_cache.dat".equals(service.loadedFile))
                        {
                            service.pendingLoadFile = "Audio279198_cache.dat";
                            service.startSave(service.loadedFile);
                        } else
                        {
                            service.pendingLoadFile = "";
                        }
                    } else
                    {
                        service.startLoad("Audio279198_cache.dat");
                    }
                }
                // Each connection starts a fresh task with the activity set before execute. onStop
                // cancels the latest one.
                metadataTask = new MetadataLoadTask();
                metadataTask.activity = Audio279198.this;
                metadataTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                audioCacheStore = null;
            }
        };
        // Each tick sets the time view from blinkVisible and then flips it. With blinkVisible
        // false, the first tick after startBlinking hides the time and the next shows it.
        blinkRunnable = new BlinkRunnable(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressRunnable = new Runnable() {

            @Override
            public final void run()
            {
                // A position of -1 means unknown and is displayed as "0:00". The -1 still goes to
                // the bar, and ProgressBar clamps it to its minimum.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getPosition();
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            // Posting on the seek bar ties the callback to that view, and the
                            // repost happens only while isPlaying, so a Playing broadcast through
                            // refreshSeekBar is what starts the loop again.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * From API 23 on, changing system sounds needs the special WRITE_SETTINGS grant that
     * Settings.System.canWrite reports. Earlier releases grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item gets a space and its uri appended. With no
     * title the uri alone is used, and a null item gives "". The result always goes through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text;
        if (audioitem != null)
        {
            text = audioitem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String s = text + " (";
                    if (hasArtist)
                    {
                        s = s + artist;
                        if (hasAlbum)
                        {
                            s = s + ", " + album;
                        }
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    } else
                    if (hasAlbum)
                    {
                        s = s + album;
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    } else
                    if (hasYear)
                    {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (audioitem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioitem.uri;
                } else
                {
                    text = "";
                }
            }
        } else
        {
            text = "";
        }
        return getString(com.meltano.liichki.jonon.R.string.listening_to, text);
    }

    /**
     * statusText is stored even when the view can't be found, so a title set before the layout
     * exists is still saved and restored. The view is cached until onStop or playTrackAt clears
     * it.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(com.meltano.liichki.jonon.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display names for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int i)
    {
        switch (i)
        {
        case 1:
            return getString(com.meltano.liichki.jonon.R.string.ringtone);

        case 2:
            return getString(com.meltano.liichki.jonon.R.string.notification_sound);

        case 4:
            return getString(com.meltano.liichki.jonon.R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(com.meltano.liichki.jonon.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(com.meltano.liichki.jonon.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Looks the seek bar up on every call, because onStop clears it. The bar is enabled only while
     * the service holds this playlist, and the position, duration and progress loop are set up
     * only once the service reports the track prepared.
     */
    private void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(com.meltano.liichki.jonon.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when the title view hasn't
                    // been looked up yet, as after playTrackAt clears it, so a title that is
                    // already set isn't overwritten on each refresh.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as "0:00". Otherwise TimeFormatter
                    // formats the same unit as the position.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh and replaces the previous one, so
                // only one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        // fromUser is true only for touch changes, so setProgress calls from
                        // broadcasts and progressRunnable never seek. The time label follows a
                        // drag even when the service holds another playlist, but seekTo is sent
                        // only for this playlist.
                        if (flag && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                // The pause button shows while playing and the play button otherwise.
                // updatePlayPauseButtons also checks the playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Only the progress and the time label are reset. Max, enabled state and the listener stay as
     * refreshSeekBar left them.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(com.meltano.liichki.jonon.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The first toggle happens after intervalMillis. The running flag keeps a second call from
     * posting another callback while one is active.
     */
    private void startBlinking()
    {
        if (blinkRunnable != null)
        {
            if (!blinkRunnable.running)
            {
                blinkRunnable.handler.postDelayed(blinkRunnable.blinkTask, blinkRunnable.intervalMillis);
                blinkRunnable.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. When it does run, the pending tick is
     * removed and the time is left visible.
     */
    private void stopBlinking()
    {
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.handler.removeCallbacks(blinkRunnable.blinkTask);
            blinkRunnable.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the manager an Expander-built playlist with only id, modes and owner class. The track
     * arrays go in the intent as resource ids for the manager to read. The spinner runs until the
     * receiver gets PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279198_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio279198/playlist_764305_610327_279198";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio279198_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILES_RES_ID", com.meltano.liichki.jonon.R.array.Audio279198_track_files);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.TITLES_RES_ID", com.meltano.liichki.jonon.R.array.Audio279198_track_titles);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.meltano.liichki.jonon.R.array.Audio279198_track_descriptions);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.meltano.liichki.jonon.R.array.Audio279198_track_types);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", "Audio279198_playlist.json");
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * True for a non-null uri that differs from lastEmptyInfoUri. A null uri gives false, so a
     * live stream without a uri shows empty info at once.
     */
    private boolean isNewStatus(String s)
    {
        return s != null && !s.equals(lastEmptyInfoUri);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache
     * path. It touches the file system, and MetadataLoadTask calls it off the main thread.
     */
    private boolean isCached(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getPath(s)).exists();
    }

    /**
     * The first call creates the adapter with this activity as its click and context-menu
     * listener. Later calls only swap the playlist. The list then scrolls to the "listIndex" that
     * savePlaybackPosition stored, 0 if none.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistadapter != null)
                {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(i);
                }
            }
            // Same auto-play rule as the player connection. Whichever of the two first has both a
            // playlist and a service does it, and clears pendingAutoPlay so the other skips it.
            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean flag = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Gives newPlaylist to the service, keeping the service's current track selected in it. If our
     * own playlist differs from the service's and the service's isn't isSame as newPlaylist, the
     * method returns and the service keeps its playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                Playlist own = playlist;
                boolean same;
                if (own == servicePlaylist)
                {
                    same = true;
                } else
                if (own != null)
                {
                    // The comparison is field by field, with identity checked first, so two
                    // separately loaded copies with equal content count as the same and skip the
                    // index search.
                    same = ObjectUtils.equal(servicePlaylist.id, own.id) && ObjectUtils.equal(servicePlaylist.name, own.name)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, own.ownerClassName) && ObjectUtils.equal(servicePlaylist.folder, own.folder)
                            && ObjectUtils.equal(servicePlaylist.playlistMode, own.playlistMode) && ObjectUtils.equal(servicePlaylist.expandMode, own.expandMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, own.repeatMode) && ObjectUtils.equal(servicePlaylist.currentIndex, own.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.items, own.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, own.shuffleOrder);
                } else
                {
                    same = false;
                }
                if (!same)
                {
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }
                    // Find the track the service is playing in the new playlist, first by item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                byItem:
                                {
                                    if (newPlaylist.items != null && item != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (item.equals(newPlaylist.items.get(index)))
                                            {
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1)
                                {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++)
                                        {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                                            {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else
                            {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1, or one out of range for newPlaylist, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the playlist, so
                // savePlaybackPosition stores what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no playlist at all, which makes newPlaylist the
            // service's first playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable with the inactive tint. SHUFFLE only
     * changes the tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A non-empty message is shown as a toast. The mode is stored in the shared AudioActivity
     * preferences, so every audio screen reads the same choice through getShuffleMode.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        // Shuffling the local playlist first lets the service copy the same order, so the list and
        // playback agree on the next track.
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean flag = false;
                if (playlist != null)
                {
                    // The order is copied only when the sizes match or the service has no items.
                    // For example, a 10-entry order copies into a 10-item service playlist, but
                    // with 12 service items the service shuffles on its own.
                    if (playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        // A new ArrayList is created so that later changes to one playlist's order
                        // don't change the other's.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        flag = true;
                    }
                }
                if (!flag)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // This is the same file and key that getShuffleMode reads, so the choice carries over
        // between screens and launches. commit writes synchronously before the toast.
        SharedPreferences sharedpreferences = getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the inactive repeat icon. ONE_TRACK switches to the repeat-one
     * drawable, and ALL_TRACKS to the plain repeat drawable, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode)
    {
        ImageView imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.indicator_repeat);
        if (imageview != null)
        {
            switch (mode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttributeColor(this, com.meltano.liichki.jonon.R.attr.colorPrimary));
                imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(com.meltano.liichki.jonon.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service is told first so playback follows at once. Then the local playlist, the icon and
     * the stored preference are updated, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            // valueOf throws if the stored text isn't a PlaylistMode name. The fallbacks below run
            // only when getSharedPreferences returns null, because valueOf never returns null.
            mode = Playlist.PlaylistMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            } else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            // Same pattern as getShuffleMode: a missing key reads as OFF, and an unknown stored
            // name throws.
            mode = Playlist.PlaylistRepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
            {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in this
     * activity's own preferences. The player state and current track are added when a playlist
     * exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAgeMillis is the MAX_AGE_MILLISECS passed to the manager. Callers use 0 or one day. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.LOAD", null, this, Audio279198_PlaylistManager.class);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", "Audio279198_playlist.json");
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static current playlist, so setCurrentPlaylist must
     * run before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.SAVE", null, this, Audio279198_PlaylistManager.class);
        intent.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", "Audio279198_playlist.json");
        Audio279198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound service and a playlist that isSame as the service's. Most playback
     * controls and receivers depend on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean isPhoneDevice()
    {
        // Devices without telephony return false; a missing TelephonyManager counts as a phone.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseButtons(boolean flag)
    {
        // The flag is forced false when the service holds another playlist, so this screen shows
        // the play button while another screen's playback runs.
        flag = flag && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.play);
        }
        if (playButton != null)
        {
            if (flag)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (flag)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated actions replace its text instead of queueing several
     * toasts. Empty or null text is ignored.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button value. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener);
        builder.setNegativeButton(android.R.string.cancel, onclicklistener);
        builder.setOnCancelListener(oncancellistener).create().show();
    }

    private void applyTrackInfo(AudioItem item, TrackInfoResult result)
    {
        // TrackInfoResult.empty() is compared by identity, so loaders must return that exact
        // instance to mean "no info". With a description, for example title "Live" and description
        // "News", the title becomes "Live", two line separators, then "News".
        if (result != null && result != TrackInfoResult.empty())
        {
            String property = System.getProperty("line.separator");
            if (result.getDescription().length() > 0)
            {
                trackInfoTitle = item.title + property + property + result.getDescription();
            } else
            {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. Only a live stream has a server to report on.
            trackInfoShoutcast = !item.trackType.isLiveStream() ? "" : new StringBuilder()
                    .append(result.status != 0 ? getString(com.meltano.liichki.jonon.R.string.metadata_status_online)
                    : getString(com.meltano.liichki.jonon.R.string.metadata_status_offline)).append(property)
                    .append(getString(com.meltano.liichki.jonon.R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(property)
                    .append(getString(com.meltano.liichki.jonon.R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(property)
                    .append(getString(com.meltano.liichki.jonon.R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(property)
                    .append(getString(com.meltano.liichki.jonon.R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always set empty here, so their sections in dialog 2 stay
        // hidden after any lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the loader listeners. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the main thread: close the progress
     * dialog, fill the fields, reset the scroll, show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfoResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * i is a playlist index and j a sound type (1, 2 or 4). Writable storage is needed
     * (MEDIA_MOUNTED only; read-only fails). Live streams can't be set, and a ringtone needs a device with
     * telephony.
     */
    private void setAsSound(int i, int j)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                {
                    audioitem = playlist.getItem(i);
                } else
                {
                    audioitem = null;
                }
                if (audioitem != null)
                {
                    if (audioitem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.meltano.liichki.jonon.R.string.unable_to_set_live_stream, soundTypeName(j)), Toast.LENGTH_LONG).show();
                    } else
                    if (!isPhoneDevice() && j == 1)
                    {
                        Toast.makeText(this, com.meltano.liichki.jonon.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The service gets the item, the playlist folder used to locate it, and
                        // the sound type. The work happens in SetRingtoneService, not in this
                        // screen.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meltano.liichki.jonon.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.meltano.liichki.jonon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meltano.liichki.jonon.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(com.meltano.liichki.jonon.R.string.unable_to_set_no_external_storage, soundTypeName(j)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the index on the local playlist and then reads the item from the adapter's playlist,
     * which refreshPlaylistAdapter made the same object. Without a service or item, only the index
     * moves.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null && playlistadapter.playlist != null)
        {
            audioitem = playlistadapter.playlist.getItem(i);
        }
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meltano.liichki.jonon.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next refreshSeekBar write the service's
            // now-playing text for the new track.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // If the screen isn't bound yet, it binds with the same play intent, and the
                // connection callback refreshes the controls once it arrives.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
                refreshSeekBar();
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists, it only records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The pending flag is cleared as well, so a later onCreateOptionsMenu doesn't start a spinner
     * nobody is waiting for.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * i is a context-menu group (1, 2 or 3) and j a playlist index. The storage permission is
     * requested with i as request code, so onRequestPermissionsResult can map it back. When
     * already granted, the groups map straight to sound types 1, 2 and 4.
     */
    private void requestRingtonePermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(com.meltano.liichki.jonon.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        switch (k)
                        {
                        // Any button but the positive one drops the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is used rather than i, because the dialog outlives
                            // this call and the request must match what onRequestPermissionsResult
                            // switches on.
                            ActivityCompat.requestPermissions(Audio279198.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, i);
            }
        } else
        {
            switch (i)
            {
            case 1:
                setAsSound(j, 1);
                break;

            case 2:
                setAsSound(j, 2);
                break;

            case 3:
                setAsSound(j, 4);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system page where the user allows changing system settings, with request code 50.
     * onActivityResult then continues to the storage check with the same pending group and index.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(com.meltano.liichki.jonon.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch (k)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" uri makes the settings screen open on this app's own entry
                    // rather than the full list.
                    intent.setData(Uri.parse("package:com.meltano.liichki.jonon"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * With -1, the active color comes from the toolbar theme's primary text color. Otherwise the
     * swatch color passed in is used. The inactive color is the theme's secondary text color
     * derived from it. If the theme attribute is missing, activeColor keeps its previous value.
     */
    private void applyThemeColors(int i)
    {
        if (i != -1)
        {
            activeColor = i;
        } else
        {
            int j = ThemeUtils.getAttributeResourceId(this, com.meltano.liichki.jonon.R.attr.toolbar_theme);
            if (j != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, j));
            }
        }
        inactiveColor = activeColor;
        int k = ThemeUtils.getAttributeResourceId(this, com.meltano.liichki.jonon.R.attr.toolbar_theme);
        if (k != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), activeColor);
        }
        ImageView imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(com.meltano.liichki.jonon.R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(activeColor);
        }
        textview = (TextView)findViewById(com.meltano.liichki.jonon.R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(activeColor);
        }
        imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.prev);
        if (imageview != null)
        {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.next);
        if (imageview != null)
        {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator later set the active tint according to the modes.
        imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.indicator_shuffle);
        if (imageview != null)
        {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(com.meltano.liichki.jonon.R.id.indicator_repeat);
        if (imageview != null)
        {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView)findViewById(com.meltano.liichki.jonon.R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(activeColor);
        }
    }

    @Override
    public final void onTrackClick(int i)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1) from a row being removed, is
        // ignored.
        if (i >= 0)
        {
            playTrackAt(i);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index, which onContextItemSelected reads back. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, com.meltano.liichki.jonon.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.meltano.liichki.jonon.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice())
            {
                contextmenu.add(1, i, 0, com.meltano.liichki.jonon.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextmenu.add(2, i, 0, com.meltano.liichki.jonon.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextmenu.add(3, i, 0, com.meltano.liichki.jonon.R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                contextmenu.add(4, i, 0, com.meltano.liichki.jonon.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.meltano.liichki.jonon.R.string.Audio279198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.meltano.liichki.jonon.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Code 50 returns from the write-settings page. If the grant is now present and a request
        // is pending, the flow goes on to the storage permission. Otherwise the pending request is
        // dropped.
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int i = view.getId();
            if (i == com.meltano.liichki.jonon.R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist. This also takes over from a service that was playing
                    // another screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.meltano.liichki.jonon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meltano.liichki.jonon.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.prev)
            {
                // With the service on this playlist, prev is sent to it. Otherwise only the local
                // index moves and the list redraws, so the next play starts from there.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.indicator_shuffle)
            {
                // The toggle is based on the stored mode, not the playlist field, so it stays
                // correct before any playlist has loaded.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.meltano.liichki.jonon.R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.meltano.liichki.jonon.R.string.audio_shuffle_is_off));
                }
            } else
            if (i == com.meltano.liichki.jonon.R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(com.meltano.liichki.jonon.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(com.meltano.liichki.jonon.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(com.meltano.liichki.jonon.R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the playlist index set when the menu was built. An id of -1, or an
        // unknown group, goes to the base class.
        int j = menuitem.getItemId();
        boolean flag;
        if (j != -1)
        {
            switch (menuitem.getGroupId())
            {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // The break skips the write-settings request. Without the grant, the settings
                    // page comes first and the storage permission follows through
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, j);
                        break;
                    }
                    requestWriteSettingsPermission(1, j);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, j);
                        break;
                    }
                    requestWriteSettingsPermission(2, j);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, j);
                        break;
                    }
                    requestWriteSettingsPermission(3, j);
                }
                break;

            case 4:
                if (shareContextEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(j);
                        if (audioitem != null)
                        {
                            String s = buildNowPlayingText(audioitem);
                            // When the built text is empty, the share falls back to listening_to
                            // with this screen's title from activityClassIndex.
                            String text = s.length() == 0
                                    ? getString(com.meltano.liichki.jonon.R.string.listening_to,
                                    StringResolver.getActivityTitle(this, activityClassIndex)) : s;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, com.meltano.liichki.jonon.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if (audioitem != null)
                    {
                        pendingTrackItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    // Only cacheable tracks that aren't live streams can download. A bound service
                    // is called directly; otherwise a DOWNLOAD intent starts the cache service,
                    // with AUTOPLAY true here and false in group 12.
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.meltano.liichki.jonon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.meltano.liichki.jonon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if (audioitem != null)
                    {
                        String uri = audioitem.uri;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0)
                        {
                            // Cancelling applies only while the entry is DOWNLOADING. The intent
                            // goes to FileDownloader through the cache service's context.
                            CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent intent = new Intent("com.meltano.liichki.jonon.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", uri);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;

            case 14:
                playTrackAt(j);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(j);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the chosen row is the current track of this
                // playlist in the service. Other rows do nothing.
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    // For the current track, playback seeks to 0 and the stored resume position is
                    // reset. For any other track only the resume position is reset, which needs
                    // the cache service. The list redraws when something changed.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setResumePosition(playlist.getItemUri(j), 0);
                        }
                        changed = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setResumePosition(playlist.getItemUri(j), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if (audioitem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioitem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.meltano.liichki.jonon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            flag = true;
        } else
        {
            flag = super.onContextItemSelected(menuitem);
        }
        return flag;
    }

    /**
     * Builds the controls and list, restores saved dialog and playlist state, then either asks the
     * manager for the playlist or builds it from resources, and finally sets up ads, rotation and
     * colors.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(com.meltano.liichki.jonon.R.string.Audio279198_activity_title);
        ViewStub stub = (ViewStub)findViewById(com.meltano.liichki.jonon.R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(com.meltano.liichki.jonon.R.layout.music_controls);
            // With NO_ID as inflated id the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.stop);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.meltano.liichki.jonon.R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(com.meltano.liichki.jonon.R.id.recycler);
        // The adapter's changes never resize the RecyclerView itself, so it can skip relayout on
        // data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class as package + "." + entry in activity_000_classes. For example, entry
        // "Audio279198" matches com.meltano.liichki.jonon.Audio279198. The index stays -1 when
        // absent and feeds the share fallback title.
        if (activityClassIndex == -1)
        {
            String[] classNames = getResources().getStringArray(com.meltano.liichki.jonon.R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (name.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }
        boolean flag;
        // When a track-info dialog was open or loading, flag becomes true. The playlist is then
        // loaded with max age 0 instead of one day.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastEmptyInfoUri = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                flag = true;
            } else
            {
                flag = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        // Auto-play is only for a fresh launch, so recreation after rotation doesn't restart
        // playback.
        pendingAutoPlay = bundle == null;
        // If the manager is idle, an expandable playlist is loaded and arrives through the
        // receiver, while a fixed one is built from the four resource arrays at once. If the
        // manager is busy, its pending broadcast will deliver the playlist, and only the spinner
        // is restored.
        if (!Audio279198_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || flag)
                {
                    maxAge = 0L;
                } else
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else
            {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.id = "Audio279198/playlist_764305_610327_279198";
                expander.state = Playlist.Expander.ExpanderState.EXPANDED;
                Resources resources = getResources();
                expander.addEntries(resources.getStringArray(com.meltano.liichki.jonon.R.array.Audio279198_track_files), resources.getStringArray(com.meltano.liichki.jonon.R.array.Audio279198_track_titles), resources.getStringArray(com.meltano.liichki.jonon.R.array.Audio279198_track_descriptions), resources.getStringArray(com.meltano.liichki.jonon.R.array.Audio279198_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            if (bundle == null)
            {
                // On a fresh launch both flags come from isExpandable. After recreation the
                // restored bundle values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio279198_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        // The volume keys set media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout)findViewById(com.meltano.liichki.jonon.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info with an OK button. Dialog 3 is the indeterminate progress shown
     * while a loader runs, and cancelling it stops that loader.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(com.meltano.liichki.jonon.R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(com.meltano.liichki.jonon.R.string.track_info_dialog_title);
            return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.meltano.liichki.jonon.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // removeDialog discards the managed dialog, so the next showDialog(3) builds a
                    // fresh one and onPrepareDialog starts a new loader.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.meltano.liichki.jonon.R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an action with its icon. Otherwise it is removed
        // from the menu.
        if (shareOptionEnabled)
        {
            MenuItem menuitem = menu.findItem(com.meltano.liichki.jonon.R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(com.meltano.liichki.jonon.R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(com.meltano.liichki.jonon.R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.meltano.liichki.jonon.R.id.refresh);
            if (startProgressWhenActionReady)
            {
                showRefreshSpinner();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.meltano.liichki.jonon.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Cancels the info loader and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        case com.meltano.liichki.jonon.R.id.goto_current_track:
            Toast.makeText(this, com.meltano.liichki.jonon.R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        // The scroll position is saved before expanding, so refreshPlaylistAdapter can return to
        // the same row when the new playlist arrives.
        case com.meltano.liichki.jonon.R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case com.meltano.liichki.jonon.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.meltano.liichki.jonon.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.meltano.liichki.jonon.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.meltano.liichki.jonon.R.id.share:
            String text = "";
            // While the service has a prepared track, its now-playing text is shared, plus the uri
            // for a remote item. Otherwise the playlist's current item is used. With neither, the
            // activity title fallback applies.
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.meltano.liichki.jonon.R.string.no_track)))
                {
                    text = getString(com.meltano.liichki.jonon.R.string.listening_to, nowPlaying);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(com.meltano.liichki.jonon.R.string.listening_to,
                    StringResolver.getActivityTitle(this, activityClassIndex)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            flag = true;
            break;

        case com.meltano.liichki.jonon.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            flag = false;
            break;

        case com.meltano.liichki.jonon.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            flag = false;
            break;

        case com.meltano.liichki.jonon.R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        // Items not handled here, and those that return false, also go to the base class.
        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        // retainingInstance is cleared on every pause and set again by
        // onRetainCustomNonConfigurationInstance during a configuration change.
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2, every optional section (artist, album, year, stream
     * info, description) shows its heading, divider and text only when non-empty. For dialog 3 it
     * starts the matching loader.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.title_text);
                if (textview != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textview.setText(trackInfoTitle);
                    } else
                    {
                        textview.setText(getString(com.meltano.liichki.jonon.R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.artist_line);
                textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.album_heading);
                line = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.album_line);
                textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.year_heading);
                line = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.year_line);
                textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.shoutcast_line);
                textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.description_heading);
                line = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.description_line);
                textview = (TextView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout has measured the new
                            // description text. Scrolling earlier would be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (i == 3)
        {
            // Chooses a loader: ShoutcastInfoTask for live streams, AssetTrackInfoLoader for items
            // inside the app's assets, and NetworkTrackInfoLoader for anything else. Each listener
            // ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams use the Shoutcast lookup unless the same uri came back empty last
                // time, in which case empty info is shown at once. A result with info clears
                // lastEmptyInfoUri; an empty one stores the uri.
                if (item.trackType.isLiveStream())
                {
                    if (isNewStatus(item.uri))
                    {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfoResult result)
                            {
                                if (result != null && result != TrackInfoResult.empty())
                                {
                                    lastEmptyInfoUri = null;
                                } else
                                {
                                    lastEmptyInfoUri = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    } else
                    {
                        showTrackInfo(item, TrackInfoResult.empty());
                    }
                } else
                {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfoResult result)
                        {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoLoader assettrackinfoloader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = assettrackinfoloader;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // With folder "tracks" and uri "a.mp3" the asset path is
                            // "tracks/a.mp3". A null or empty folder uses the uri alone. This
                            // reads playlist.folder, so a playlist must exist here.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assettrackinfoloader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException ioexception)
                        {
                            // If the asset can't be opened, the screen still leaves the progress
                            // dialog and shows dialog 2 with the title and description only.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        applyTrackInfo(item, TrackInfoResult.empty());
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        NetworkTrackInfoLoader networktrackinfoloader = new NetworkTrackInfoLoader(listener);
                        trackInfoTask = networktrackinfoloader;
                        networktrackinfoloader.execute(new String[] {item.uri});
                    }
                }
            } else
            if (handler != null)
            {
                // With no pending item, for example after the loader finished before recreation,
                // the progress dialog is closed and an error toast is shown.
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio279198.this, com.meltano.liichki.jonon.R.string.error_loading_track_metadata, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat sub-items are checked from the stored
     * modes, so they match changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(com.meltano.liichki.jonon.R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? com.meltano.liichki.jonon.R.id.shuffle_mode_off : com.meltano.liichki.jonon.R.id.shuffle_mode_on);
                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.meltano.liichki.jonon.R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int i;
                switch (getRepeatMode())
                {
                case OFF:
                    i = com.meltano.liichki.jonon.R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    i = com.meltano.liichki.jonon.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = com.meltano.liichki.jonon.R.id.repeat_mode_all;
                    break;

                default:
                    i = com.meltano.liichki.jonon.R.id.repeat_mode_off;
                    break;
                }
                MenuItem checked = submenu.findItem(i);
                if (checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        // Codes 1, 2, 3 map to sound types 1, 2, 4, using the track index kept in
        // pendingTrackIndex. The pending fields are cleared whatever the outcome.
        switch (i)
        {
        case 1:
            // An empty result array, as for an interrupted request, counts as denied.
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 1);
            }
            break;

        case 2:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: ads refresh, then the manager's last status decides. EXPANDED
     * expands again, SAVED loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistManagerStatus playliststatus = Audio279198_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the track-info dialog state, the spinner and refresh flags,
     * and the title. The scroll offset is taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastEmptyInfoUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.meltano.liichki.jonon.R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read on every start, so a preference changed elsewhere applies when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. serviceBindRequested
        // blocks a second bind while the first is pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meltano.liichki.jonon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meltano.liichki.jonon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard. onStop unbinds it every time,
        // so the bind and unbind calls stay paired.
        bindService(new Intent("com.meltano.liichki.jonon.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Receivers are registered here and unregistered in onStop, so broadcasts reach the screen
        // only while it is started. The service's broadcasts come only from the app itself.
        if (audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.meltano.liichki.jonon.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.meltano.liichki.jonon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.meltano.liichki.jonon.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.meltano.liichki.jonon.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.meltano.liichki.jonon.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // The listener filter covers TRACK_CHANGED too, but AudioServiceReceiver has no
                // branch for it, so those broadcasts arrive and change nothing.
                registerReceiver(audioReceiver, intentfilter, "com.meltano.liichki.jonon.permission.BROADCAST", null);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.meltano.liichki.jonon.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.meltano.liichki.jonon.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentfilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentfilter);
            }
        }
        // At this point audioService is either null or the reference from an earlier connection.
        // The controls show that state until onServiceConnected refreshes them.
        refreshSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which would write the same file.
        if (playlistExpandable && !Audio279198_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound || serviceBindRequested)
        {
            // Also unbound when it hasn't connected yet or disconnected on its own. Both flags are
            // reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache, so it is unbound here even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the lazy lookups find them again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A toolbar color other than -1 becomes the background of the music controls. The second value
     * goes to applyThemeColors, where -1 means the colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.meltano.liichki.jonon.R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout. onCreate looks up its views after
        // super.onCreate.
        setContentView(com.meltano.liichki.jonon.R.layout.audio_main);
    }

    static
    {
        // One ParentResolver serves every instance of this screen.
        reachabilityChecker = new AndromoActivity.ParentResolver();
    }

}
