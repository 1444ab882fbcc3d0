package com.meltano.liichki.jonon;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

// Plays the items of a playlist with one MediaPlayer and reports every change by broadcast. Screens
// bind it for the getters and drive it with the action intents below.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.meltano.liichki.jonon.audio.action.START";
    private static final String ACTION_PLAY = "com.meltano.liichki.jonon.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.meltano.liichki.jonon.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.meltano.liichki.jonon.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.meltano.liichki.jonon.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.meltano.liichki.jonon.audio.action.NEXT";

    // Where the next track starts, in milliseconds; reset to 0 once a track has started.
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    // The item the player holds and its playlist index; null and -1 before anything plays.
    private AudioItem currentItem;
    private int playingIndex = -1;
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
        {
            switch (action)
            {
            case ACTION_START:
                // Nothing to play yet, unless a screen asked to resume the current item.
                if (autoResume)
                {
                    play(-1);
                }
                break;

            case ACTION_PLAY:
                play(intent.getIntExtra("com.meltano.liichki.jonon.extra.TRACK_INDEX", -1));
                break;

            case ACTION_PAUSE:
                pause();
                break;

            case ACTION_STOP:
                stop();
                break;

            case ACTION_PREVIOUS:
                playIndex(playlist != null ? playlist.previous() : -1);
                break;

            case ACTION_NEXT:
                playIndex(playlist != null ? playlist.next(Playlist.AdvanceType.MANUAL) : -1);
                break;

            default:
                break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (state != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    // True once the player has finished preparing and until it stops.
    public boolean isPrepared()
    {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    // The player keeps playing what it holds; the new playlist decides what comes next.
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            playlist.playerState = state;
        }
        if (state == PlaybackState.Stopped)
        {
            currentItem = null;
            playingIndex = -1;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null && playlist.playlistMode != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.PlaylistRepeatMode getRepeatMode()
    {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    // The item the player holds, or the playlist's current item when nothing has played yet.
    public AudioItem getCurrentItem()
    {
        return currentItem != null ? currentItem : playlist != null ? playlist.getCurrentItem() : null;
    }

    // The current item's title, its uri when it has no title, or "" without an item.
    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        if (item == null)
        {
            return "";
        }
        if (item.title != null && item.title.length() > 0)
        {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    // Milliseconds, or -1 without a prepared player (likewise getDuration).
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    // Seeks a prepared player; while a track prepares, the position is where it will start.
    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            Intent intent = newBroadcast("com.meltano.liichki.jonon.broadcast.POSITION_CHANGED");
            intent.putExtra("com.meltano.liichki.jonon.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        } else
        if (state == PlaybackState.Preparing)
        {
            startPosition = position;
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A released player's late callback is ignored.
        if (mp != player)
        {
            return;
        }
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1)
        {
            stop();
        } else
        {
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail("Cannot play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
        }
        // Handled, so no completion follows.
        return true;
    }

    // index -1: resume a paused track, or start the current index when stopped. Another index plays
    // that track, unless it is the paused one, which resumes.
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            if (isPaused() && player != null)
            {
                resume();
            } else
            if (isStopped())
            {
                int current = playlist.getCurrentIndex();
                // With no current track, the first one in play order starts.
                playIndex(playlist.isValidIndex(current) ? current : playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else
        if (isPaused() && player != null && index == playingIndex && AudioItem.isSameItem(playlist.getItem(index), currentItem))
        {
            playlist.setCurrentIndex(index);
            resume();
        } else
        {
            playIndex(index);
        }
    }

    private void resume()
    {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        if (isPlaying() && player != null)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        if (isPrepared())
        {
            player.stop();
        }
        releasePlayer();
        startPosition = 0;
        setState(PlaybackState.Stopped);
    }

    // Makes index the current track and prepares it in a new player; an invalid index does nothing.
    private void playIndex(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        playingIndex = index;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);

        Intent text = newBroadcast("com.meltano.liichki.jonon.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.meltano.liichki.jonon.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        sendBroadcast(newBroadcast("com.meltano.liichki.jonon.broadcast.TRACK_CHANGED"));

        try
        {
            if (currentItem.isAsset())
            {
                // Asset paths sit under the playlist's folder when it has one.
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    fd.close();
                }
            } else
            {
                // Network files and live streams play from their URL.
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        }
        catch (Exception e)
        {
            fail("Cannot play " + getNowPlayingText() + " (" + (e.getMessage() != null ? e.getMessage() : e.toString()) + ")");
        }
    }

    // Stopped goes out before the error, since a screen blanks its title on Stopped.
    private void fail(String message)
    {
        releasePlayer();
        startPosition = 0;
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("com.meltano.liichki.jonon.broadcast.ERROR");
        intent.putExtra("com.meltano.liichki.jonon.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.meltano.liichki.jonon.broadcast.STATE_CHANGED");
        intent.putExtra("com.meltano.liichki.jonon.extra.STATE", newState.name());
        intent.putExtra("com.meltano.liichki.jonon.extra.PLAYER_TYPE", 0);
        if (newState == PlaybackState.Paused)
        {
            intent.putExtra("com.meltano.liichki.jonon.extra.CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
