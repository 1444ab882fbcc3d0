/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through broadcasts and a status saved in SharedPreferences. onHandleIntent switches on the
 * intent action. LOAD reads a file through loadPlaylist and checks its age, EXPAND builds a larger
 * playlist from the static currentPlaylist plus string-array resources, and SAVE writes
 * currentPlaylist through savePlaylist. The static currentPlaylist carries results from one action
 * to the next, and other components read it through getCurrentPlaylist. Cancellation arrives
 * through onStartCommand on the main thread, which flags the service and cancels the file or
 * expander in use. The worker checks these after each step.
 */
package com.meltano.liichki.jonon;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279198_PlaylistManager extends IntentService
{
    /**
     * Last status given to updateStatus, which also mirrors it to SharedPreferences. Its name goes
     * into the STATUS extra of broadcasts, and onDestroy reads it from the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Set by loadPlaylist and savePlaylist to the file being worked on, so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile file;
    /**
     * Created by EXPAND before entries are added, so a CANCEL arriving mid-expansion can reach it.
     */
    private volatile Playlist.Expander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never reset. After that, every LOAD and EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. Successful LOAD and EXPAND, and
     * setCurrentPlaylist, replace it, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // While a save is in progress its file state is left alone. Otherwise a file still loading
        // or saving is marked CANCELLED so the worker's later checks treat the work as cancelled.
        if (status != PlaylistManagerStatus.SAVING)
        {
            if (file != null && (file.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                    || file.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))
                file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.Expander.ExpanderState.RUNNING
                || expander.state == Playlist.Expander.ExpanderState.PENDING))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * Runs on the single worker thread, one queued intent at a time, so actions never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        String action;
        String filename;

        if (intent != null)
        {
            action = intent.getAction();

            if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistManagerStatus.LOADING);
                filename = intent.getStringExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms feeds the age check in loadPlaylist, where zero or
                // a negative value turns the check off.
                long interval = intent.getLongExtra("com.meltano.liichki.jonon.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 24 hours


                // Try to load the playlist from file
                if (filename != null && ! "".equals(filename))
                {
                    // Returns null for a stale, missing or failed file, with the reason already
                    // stored in status. The result is then ignored if a cancel arrived, the file
                    // is still busy, or the expander left over from an earlier EXPAND was
                    // cancelled.
                    playlist = loadPlaylist(filename, interval);


                    // Check for conditions to ignore the playlist
                    if (! cancelled &&
                        (file == null || ! file.isBusy()) &&
                        (expander == null || ! expander.isCancelled()))
                    {
                        // Playlist found
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist finds this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }

                        // Playlist not found
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why no playlist came back: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING when the file
                            // ended in its ERROR state without throwing.
                            broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The broadcast carries the filename and the CANCELLED_LOADING status.
                        updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename fails at once without touching storage.
                    updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }


            else if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistManagerStatus.EXPANDING);

                // Read once into a local, so the base stays fixed even if currentPlaylist is
                // replaced during expansion.
                Playlist basePlaylist = currentPlaylist;
                playlist = null;

                if (basePlaylist != null)
                {
                    String playlistId = basePlaylist.id;
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    boolean savePlaylist = false;

                    // Each id names a string-array resource; the four arrays are passed together
                    // to addEntries.
                    int filesResId = intent.getIntExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.meltano.liichki.jonon.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.meltano.liichki.jonon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.meltano.liichki.jonon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME");

                    // Saving happens only when asked for and the filename isn't empty. A null
                    // filename still passes here, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (! "".equals(filename) && intent.getBooleanExtra("com.meltano.liichki.jonon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        savePlaylist = true;


                    // Expand the playlist
                    if (! cancelled && basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Assigned to the field before the slow work, so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);

                            if (expander != null)
                            {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the base playlist's version, update date,
                                // owner and flags; only the entries are added.
                                expander.version = basePlaylist.version;
                                expander.dateUpdated = basePlaylist.dateUpdated;

                                expander.owner = basePlaylist.owner;
                                expander.flags = basePlaylist.flags;


                                playlist = expander.addEntries(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // Report the result of expanding
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        // Cancellation takes priority: a playlist built before the cancel was seen
                        // is dropped, not stored and not saved.
                        updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistManagerStatus.EXPANDED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, for the same reason as after LOAD.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so receivers get that first and then
                        // PLAYLIST_SAVED or ERROR.
                        if (savePlaylist)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither filename nor id.
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }


            else if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.SAVE".equals(action))
            {
                // A null currentPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                updateStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME"));
            }


            else if ("com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Loads into a new PlaylistFile held in the file field and builds a Playlist only when the
     * file loaded and is younger than maxUpdatedAge. Otherwise it returns null with the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxUpdatedAge)
    {
        long now;
        Playlist playlist = null;

        if ((file = new Playlist.PlaylistFile()) != null)
        {
            try
            {
                // Taken before load so the age is measured from when the request started, not
                // after a slow read.
                now = System.currentTimeMillis();
                file.load(this, filename);

                if (! file.isBusy() && file.state != Playlist.PlaylistFile.PlaylistFileState.ERROR)
                {
                    // For example, a file written 30 hours ago gives 108,000,000 ms, which exceeds
                    // the default 86,400,000 ms and marks it STALE. A negative delta, meaning
                    // lastModified is in the future, is also treated as stale.
                    long delta = now - file.lastModified;

                    if (maxUpdatedAge > 0L && (delta < 0L || delta > maxUpdatedAge))
                        updateStatus(PlaylistManagerStatus.STALE);
                    else
                    {
                        playlist = new Playlist(file, this, (byte) 0);
                        updateStatus(PlaylistManagerStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as a general load error.
                updateStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistManagerStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Writes the playlist to a private app file through openFileOutput, replacing any file of that
     * name. It broadcasts PLAYLIST_SAVED on success; any other path ends in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            updateStatus(PlaylistManagerStatus.SAVING);
            // Held in the field so a CANCEL or onDestroy can see the file being saved.
            file = new Playlist.PlaylistFile(playlist);

            try
            {
                if (file != null)
                {
                    Playlist.PlaylistFile savingFile = file;
                    savingFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                    DataOutputStream outputStream = null;

                    try
                    {
                        outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                        savingFile.write(outputStream);
                        savingFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
                    }
                    catch (IOException e)
                    {
                        savingFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                        // Rethrown so the outer catch skips the success broadcast and falls
                        // through to the error report.
                        throw e;
                    }
                    finally
                    {
                        // An IOException from flush or close also reaches the outer catch, even
                        // after a successful write; the stream is closed even when flush fails.
                        if (outputStream != null)
                        {
                            try
                            {
                                outputStream.flush();
                            }
                            finally
                            {
                                outputStream.close();
                            }
                        }
                    }

                    // Reached only when write, flush and close all completed without throwing.
                    updateStatus(PlaylistManagerStatus.SAVED);

                    // Notify listeners that the playlist has been saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);
                }

                // Returns here so success skips the error reporting below. Every other path falls
                // through to it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException from opening,
        // writing, flushing or closing.
        updateStatus(PlaylistManagerStatus.ERROR_SAVING);

        //Broadcast error
        broadcastError(filename, null);
    }


    /**
     * Every failure uses the same ERROR action. Receivers tell failures apart by the STATUS extra,
     * which holds the status set just before this call, and by whichever of FILENAME or
     * PLAYLIST_ID is given.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.meltano.liichki.jonon.Audio279198.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.meltano.liichki.jonon.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcast);
    }


    /**
     * The field is updated first for this process. commit writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.meltano.liichki.jonon.Audio279198.PlaylistManager", MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null)
            {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.meltano.liichki.jonon.Audio279198.PlaylistManager", MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * Lets callers check progress through stored preferences without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);

        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);

        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }


    /**
     * IntentService uses the name for its worker thread.
     */
    public Audio279198_PlaylistManager()
    {
        super("Audio279198_PlaylistManager");
    }


    /**
     * Runs on the main thread while the worker may be busy in onHandleIntent, which is why CANCEL
     * is acted on here. The CANCEL intent is still queued by super and reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;

        if (intent != null)
            action = intent.getAction();

        if (action != null && "com.meltano.liichki.jonon.Audio279198.PlaylistManager.action.CANCEL".equals(action))
        {
            cancelled = true;

            if (file != null)
                file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, which cancels whatever the flags above did
            // not reach.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Replaces the playlist that later EXPAND and SAVE requests work from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
