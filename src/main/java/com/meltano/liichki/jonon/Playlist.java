/*
 * Holds one screen's tracks with the current index, a shuffle order and the playback modes, and
 * moves through them. next and previous work in play positions: position() turns the current item
 * index into a position and indexAt() turns the new position back into an item index, both going
 * through shuffleOrder only in SHUFFLE mode. isShuffling redraws that order whenever its length no
 * longer matches the tracks, so both helpers see the same order within one move. PlaylistFile
 * turns a playlist into JSON and reads it back from an app-private file, and the PlaylistFile
 * constructor here rebuilds a playlist from that JSON. Expander builds a playlist from parallel
 * track arrays and can be cancelled between entries.
 */
package com.meltano.liichki.jonon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen with its current index, shuffle order and modes.
 */
public class Playlist
{
    /**
     * In SHUFFLE mode next and previous walk shuffleOrder instead of the item order.
     */
    public enum PlaylistMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end; ONE_TRACK repeats only on an AUTOMATIC advance and otherwise stops
     * like OFF; ALL_TRACKS wraps around at both ends.
     */
    public enum PlaylistRepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track, which ONE_TRACK repeats.
     */
    public enum AdvanceType
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Identity used by isSame; two playlists whose ids are both null count as the same.
     */
    String id;
    String name;
    /**
     * Expander fills this with the class name of the context it was built from.
     */
    String ownerClassName;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    /**
     * An index into items, not into shuffleOrder; -1 means no current track.
     */
    int currentIndex = -1;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices: play position p plays items[shuffleOrder[p]]. It is used only
     * while its length equals size(); otherwise it is drawn again.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int version;
    long dateUpdated;
    String owner;
    /**
     * Bit set; the file constructor ORs extra flags onto the stored ones.
     */
    int flags;


    Playlist()
    {
    }


    /**
     * Builds the playlist that a loaded file holds; flags are added to the stored ones.
     */
    Playlist(PlaylistFile file, Context context, byte flags)
    {
        // The file must hold data, so it has to be loaded first.
        JSONObject data = file.data;
        id = data.optString("id", null);
        name = data.optString("name", null);
        ownerClassName = data.optString("ownerClassName", null);
        folder = data.optString("folder", null);
        // A missing key keeps the field's initial value, because field initializers run before
        // this body; a stored name that is no constant makes valueOf throw
        // IllegalArgumentException.
        playlistMode = PlaylistMode.valueOf(data.optString("playlistMode", playlistMode.name()));
        expandMode = ExpandMode.valueOf(data.optString("expandMode", expandMode.name()));
        repeatMode = PlaylistRepeatMode.valueOf(data.optString("repeatMode", repeatMode.name()));
        playerState = AudioService.PlaybackState.valueOf(data.optString("playerState", playerState.name()));
        // Not checked against the items read below; getItem returns null for an out-of-range
        // index, and checkConsistency resets it.
        currentIndex = data.optInt("currentIndex", -1);
        version = data.optInt("version");
        dateUpdated = data.optLong("dateUpdated");
        owner = data.optString("owner", null);
        // For example, stored 1 with flags 2 gives 3. A negative byte sign-extends, so (byte) -1
        // sets every bit.
        this.flags = data.optInt("flags") | flags;

        JSONArray array = data.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            // A missing trackType reads as FILE; an unknown name throws IllegalArgumentException.
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null), o.optString("description", null),
                    AudioItem.TrackType.valueOf(o.optString("trackType", AudioItem.TrackType.FILE.name())));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // Read as stored; a length that doesn't match the items is redrawn later by isShuffling or
        // checkConsistency.
        array = data.optJSONArray("shuffleOrder");
        for (int i = 0; array != null && i < array.length(); i++)
            shuffleOrder.add(array.optInt(i));
    }


    int size()
    {
        // A null items list counts as no tracks, so every index check fails.
        return items != null ? items.size() : 0;
    }


    boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }


    AudioItem getItem(int index)
    {
        // Returns null rather than throwing for an out-of-range index; onBindViewHolder relies on
        // this.
        return isValidIndex(index) ? items.get(index) : null;
    }


    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }


    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }


    int getCurrentIndex()
    {
        return currentIndex;
    }


    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }


    boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even though currentIndex can be -1.
        return index == currentIndex && isValidIndex(index);
    }


    /**
     * The same playlist by its id, whatever its tracks or state.
     */
    boolean isSame(Playlist other)
    {
        // Compares ids only, so the same playlist with edited tracks or a different state still
        // matches.
        return other != null && ObjectUtils.equal(id, other.id);
    }


    /**
     * Draws a fresh order of 0..size-1, for example [2, 0, 1] for three tracks, and replaces the
     * list rather than editing it. This moves the current track to a new position.
     */
    void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }


    /**
     * Moves to the track after the current one, in shuffle order when shuffling. After the last
     * track only ALL_TRACKS starts over; at a track's end ONE_TRACK stays on it. Returns the new
     * current index, or -1 when there is none and the index is left as it was.
     */
    int next(AdvanceType type)
    {
        // An empty playlist returns -1 and leaves currentIndex alone.
        if (size() == 0)
            return -1;
        // Only the end of a track repeats it; a MANUAL next moves on even in ONE_TRACK mode. A
        // current index that is not valid falls through to a normal advance.
        if (type == AdvanceType.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;

        // With no current track the position is -1, so next starts at position 0. Example:
        // sequential mode, three tracks, current 2 and OFF gives position 3, which is at least 3,
        // so -1 is returned and the index stays 2; with ALL_TRACKS it wraps to 0.
        int position = position() + 1;
        if (position >= size())
        {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        // Example in shuffle mode with order [2, 0, 1] and current 0: the position is 1, the next
        // position is 2, and the new index is shuffleOrder[2] = 1.
        currentIndex = indexAt(position);
        return currentIndex;
    }


    /**
     * Moves to the track before the current one; before the first only ALL_TRACKS wraps to the
     * last. Returns the new current index, or -1.
     */
    int previous()
    {
        if (size() == 0)
            return -1;

        // There is no advance type here, so ONE_TRACK behaves like OFF. With no current track the
        // position becomes -2, so the result is -1 unless ALL_TRACKS wraps to the last track.
        int position = position() - 1;
        if (position < 0)
        {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS)
                return -1;
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }


    private boolean isShuffling()
    {
        // Has a side effect: it redraws the order when the track count changed, for example after
        // tracks were added, before either helper reads the order.
        if (playlistMode != PlaylistMode.SHUFFLE)
            return false;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return true;
    }


    private int position()
    {
        // In shuffle mode a current index missing from the order, such as -1, gives indexOf -1.
        // The next position is then 0. Math.max clamps any index below -1 to -1.
        return isShuffling() ? shuffleOrder.indexOf(currentIndex) : Math.max(currentIndex, -1);
    }


    private int indexAt(int position)
    {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }


    /**
     * Repairs the playlist that the manager shares: an index past its tracks becomes -1 and a
     * shuffle order that doesn't cover them is drawn again.
     */
    static void checkConsistency()
    {
        // Works on the playlist the manager currently holds, not on any instance.
        Playlist playlist = Audio279198_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            // -1 stays as it is; for example, index 5 with three tracks becomes -1.
            if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex))
                playlist.currentIndex = -1;
            // Redraws the order even in SEQUENTIAL mode, so afterwards its length always matches
            // the tracks.
            if (playlist.shuffleOrder == null || playlist.shuffleOrder.size() != playlist.size())
                playlist.shuffle();
        }
    }


    /**
     * Whether playlists go through the playlist manager (load, expand, save) rather than being
     * built straight from the track arrays: the setting PLAYLIST_EXPANDABLE, on unless set off.
     */
    static boolean isExpandable(Context context)
    {
        // Reads the preferences file named after the audio activity; a missing key counts as true.
        return context.getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", Context.MODE_PRIVATE)
                .getBoolean("PLAYLIST_EXPANDABLE", true);
    }


    /**
     * A playlist as JSON in an app-private file.
     */
    static class PlaylistFile
    {
        /**
         * LOADING and SAVING are the busy states for isBusy. load never sets CANCELLED itself, but
         * it keeps any state that another thread writes during the read.
         */
        enum PlaylistFileState
        {
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        /**
         * Volatile because the state can be changed from another thread while load runs, and load
         * checks it again afterwards.
         */
        volatile PlaylistFileState state;
        /**
         * The file's modification time as of the last successful read.
         */
        long lastModified;
        JSONObject data;


        PlaylistFile()
        {
        }


        /**
         * Writes exactly the keys that the Playlist file constructor reads, so a round trip keeps
         * every field. Null fields drop out of the JSON and read back as null or as the defaults.
         */
        PlaylistFile(Playlist playlist)
        {
            try
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                data = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                        .put("playlistMode", playlist.playlistMode.name()).put("expandMode", playlist.expandMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex).put("version", playlist.version)
                        .put("dateUpdated", playlist.dateUpdated).put("owner", playlist.owner).put("flags", playlist.flags)
                        .put("items", array).put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            catch (JSONException e)
            {
                // Rethrown unchecked so that callers don't have to declare JSONException.
                throw new IllegalArgumentException(e);
            }
        }


        boolean isBusy()
        {
            return state == PlaylistFileState.LOADING || state == PlaylistFileState.SAVING;
        }


        /**
         * Reads the app-private file; FileNotFoundException when there is none, IOException when
         * it isn't a playlist. A cancel during the read leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException
        {
            // Set before any I/O, so isBusy reports true for the whole read.
            state = PlaylistFileState.LOADING;
            try
            {
                // Used only for the modification time; the content comes through openFileInput.
                File file = context.getFileStreamPath(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException for a missing file, which the
                // IOException branch turns into ERROR.
                try (InputStream in = context.openFileInput(filename))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                }
                lastModified = file.lastModified();
                // The whole file must be one JSON object; anything else becomes an IOException
                // with state ERROR.
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                state = PlaylistFileState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
            catch (IOException e)
            {
                state = PlaylistFileState.ERROR;
                throw e;
            }
            // If the state changed during the read, for example to CANCELLED, it is kept as it is,
            // even though data has been set.
            if (state == PlaylistFileState.LOADING)
                state = PlaylistFileState.LOADED;
        }


        void write(DataOutputStream out) throws IOException
        {
            // Encodes as UTF-8 to match load's decoding; the caller owns the stream and closes it.
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types).
     */
    static class Expander
    {
        /**
         * PENDING moves to RUNNING and then EXPANDED inside build; cancel can set CANCELLED at any
         * point.
         */
        enum ExpanderState
        {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        String id;
        String name;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        String activityClassName;
        int version;
        long dateUpdated;
        String owner;
        int flags;
        /**
         * Volatile so that a cancel from another thread is seen by the checks between entries in
         * build.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Each entry is {file, title, description, type}, in that order.
         */
        private final List<String[]> entries = new ArrayList<>();


        /**
         * Leaves activityClassName null, so the built playlist has no owner class.
         */
        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }


        Expander(Context context)
        {
            // Takes the runtime class of the given context, for example the activity; build copies
            // it into ownerClassName.
            activityClassName = context.getClass().getName();
        }


        Expander addEntries(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // files sets the count; missing slots in the other arrays become null and extra ones
            // are ignored. For example, three files with two titles leave the third title null.
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            return this;
        }


        private static String at(String[] array, int i)
        {
            return array != null && i < array.length ? array[i] : null;
        }


        /**
         * Returns null when cancelled before or while building.
         */
        Playlist build()
        {
            // Only PENDING moves to RUNNING, so a build after cancel keeps CANCELLED and returns
            // null at the first check.
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.version = version;
            playlist.dateUpdated = dateUpdated;
            playlist.owner = owner;
            playlist.flags = flags;
            for (String[] entry : entries)
            {
                if (isCancelled())
                    return null;
                // A null type means FILE; otherwise the name is trimmed and upper-cased, so " file
                // " becomes FILE. An unknown name throws IllegalArgumentException.
                String type = entry[3] != null ? entry[3].trim().toUpperCase(Locale.US) : AudioItem.TrackType.FILE.name();
                playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.TrackType.valueOf(type)));
            }
            // Checked once more so that a cancel after the last entry still gives null.
            if (isCancelled())
                return null;
            // In SEQUENTIAL mode shuffleOrder stays empty until isShuffling or checkConsistency
            // draws it.
            if (playlist.playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            // EXPANDED is set only from RUNNING.
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.EXPANDED;
            return playlist;
        }


        void cancel()
        {
            state = ExpanderState.CANCELLED;
        }


        boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }
}
