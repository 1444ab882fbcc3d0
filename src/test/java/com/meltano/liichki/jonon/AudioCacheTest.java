/*
 * Robolectric tests of AudioCacheService, driven in two ways: intents built by send, and
 * context-menu items chosen on the Audio279198 screen. They check the files the service writes,
 * the status it keeps for each key, and the broadcasts it sends. A class-wide StreamServerRule
 * answers the download URLs. Each step runs AppHost.idle() before its results are read; the
 * exception is a live stream, where await polls instead. Broadcasts are collected with sent(),
 * which sees every broadcast since the test began.
 */
package com.meltano.liichki.jonon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.meltano.liichki.jonon.CacheItem.CacheStatus;
import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class AudioCacheTest
{
    // As a ClassRule, one server runs for the whole class: it starts before the first test and
    // stops after the last.
    @ClassRule
    public static final StreamServerRule server = new StreamServerRule();

    // Package prefix for every action, broadcast action and extra name built below. For example,
    // DOWNLOAD becomes com.meltano.liichki.jonon.AudioCache.action.DOWNLOAD.
    private static final String P = "com.meltano.liichki.jonon.";

    private static String url(int id)
    {
        return AppHost.app().getString(id);
    }

    private static void menu(Audio279198 screen, int group, int track)
    {
        // The item id carries the row and the group id carries the action. onContextItemSelected
        // must return true to show the screen handled the item.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private static AudioCacheService send(String action, String extra, String value) throws Exception
    {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class);
        // A null value still adds the extra key, so the service receives the key with no value.
        AppHost.app().startService(intent.putExtra(P + "extra." + extra, value));
        AppHost.idle();
        // The running instance is returned so tests can call the service directly and read its
        // fields after the intent has been handled.
        return AppHost.service(AudioCacheService.class);
    }

    /** The broadcasts of that action, in order, each as its extra of that name. */
    private static List<String> sent(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        // getBroadcastIntents keeps every broadcast since the test started, or since
        // clearBroadcastIntents. Lists and counts in the assertions therefore include earlier
        // steps of the same test.
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents())
            if (intent.getAction().equals(P + action))
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
        return values;
    }

    /** Starts what the app started without AppHost.idle(), which would wait out a stream's download, and polls. */
    private static void await(AudioCacheService cache, String key, CacheStatus status) throws Exception
    {
        AppHost.dispatchServices();
        // Polls for up to 10 s, sleeping 10 ms between rounds. Each round runs the main looper's
        // tasks so that status changes posted there take effect. If the deadline passes, the
        // assertion reports the status that was actually reached.
        for (long end = System.currentTimeMillis() + 10000; cache.getStatus(key) != status
                && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, cache.getStatus(key));
    }

    @Test
    public void screenDownloadsATrackServesItFromCacheAndDeletesIt() throws Exception
    {
        Audio279198 screen = AppHost.<Audio279198>start().get();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Starting the screen makes the service load the screen's own cache file, named after the
        // screen class with _cache.dat appended.
        assertEquals("Audio279198_cache.dat", cache.loadedFile);
        String url = url(R.string.sample_network_track_url);

        // Group 12 on row 2 downloads the network track without playing it. The broadcasts below
        // go QUEUED, DOWNLOADING, DOWNLOADED, and AUTOPLAY is false.
        menu(screen, 12, 2);
        AppHost.idle();
        String path = cache.getPath(url);
        assertTrue(cache.isCached(url));
        // Byte-for-byte equality with the server's media file shows the cached file holds the
        // whole download.
        assertArrayEquals(Files.readAllBytes(new File("stubs/stream-server/media/network-track.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(path), sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(List.of("false"), sent("AudioCache.broadcast.DOWNLOADED", "AUTOPLAY"));

        // Group 11 on the same row plays the track. The cached copy is reported through
        // ALREADY_IN_CACHE with AUTOPLAY true, and FileDownloader's DOWNLOADING count stays at 1,
        // so the track was not fetched again.
        menu(screen, 11, 2);
        AppHost.idle();
        assertEquals(List.of(path), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(List.of("true"), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "AUTOPLAY"));
        assertEquals(1, sent("FileDownloader.broadcast.DOWNLOADING", "FROM_URI").size());

        // Group 19 deletes the track. Its file is removed, and the key returns to READY rather
        // than disappearing.
        menu(screen, 19, 2);
        AppHost.idle();
        assertEquals(List.of(path), sent("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheStatus.READY, cache.getStatus(url));
    }

    @Test
    public void downloadsOfPagesAndMissingFilesFailAndNeedStorage() throws Exception
    {
        AppHost.prepareDevice();
        // Both URLs are derived from the track URL. One swaps the file path for an HTML page; the
        // other names a file the server does not have, which gives HTTP 404.
        String page = url(R.string.sample_network_track_url).replace("files/network-track.wav", "7.html");
        String missing = url(R.string.sample_network_track_url).replace("network-track", "missing");
        AudioCacheService cache = send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", missing);
        // Errors arrive in request order, and each FILE extra carries the reason and the URL. The
        // HTML reply is refused because of its text/html content type.
        assertEquals(List.of("Unacceptable type text/html: " + page, "HTTP 404: " + missing),
                sent("AudioCache.broadcast.ERROR", "FILE"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        // A refused download leaves the key in ERROR with no file at its path.
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(cache.isCached(missing));

        // With external storage unmounted, startDownload returns false and does not add the key at
        // all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String track = url(R.string.sample_network_track_url);
        assertFalse(cache.startDownload(track, false, false));
        assertFalse(cache.contains(track));
    }

    @Test
    public void deleteResetsAGoneFileAndReportsAFailedDelete() throws Exception
    {
        AppHost.prepareDevice();
        // A START with no URL is used here only to get a running service for the direct calls
        // below.
        AudioCacheService cache = send("START", "FROM_URI", null);
        // Deleting a key that was never cached returns false.
        assertFalse(cache.deleteFile("http://host/uncached.wav"));

        // The key is marked complete with a temp path where no file was written. deleteFile still
        // succeeds and resets the key to READY and not cached.
        cache.setCompleted("gone", true);
        cache.setPath("gone", cache.getTempPath("gone"));
        assertTrue(cache.deleteFile("gone"));
        assertFalse(cache.isCached("gone"));
        assertEquals(CacheStatus.READY, cache.getStatus("gone"));

        // A non-empty directory as the path makes File.delete fail. DELETE then broadcasts an
        // error naming the path, uses the key as FILE, keeps the entry cached and sends no
        // DELETED.
        File dir = new File(cache.getTempPath("busy"));
        assertTrue(new File(dir, "inside").mkdirs());
        cache.setCompleted("busy", true);
        cache.setPath("busy", dir.getPath());
        send("DELETE", "FROM_URI", "busy");
        assertEquals(List.of("Unable to delete " + dir.getPath()), sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("busy"), sent("AudioCache.broadcast.ERROR", "FILE"));
        assertTrue(cache.isCached("busy"));
        assertTrue(sent("AudioCache.broadcast.DELETED", "FROM_URI").isEmpty());
    }

    @Test
    public void screenCancelsARunningDownload() throws Exception
    {
        Audio279198 screen = AppHost.<Audio279198>start().get();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String stream = url(R.string.sample_live_stream_url);
        // A stream's download would keep idle() waiting, so await polls for each status instead.
        assertTrue(cache.startDownload(stream, false, false));
        await(cache, stream, CacheStatus.DOWNLOADING);
        // Group 13 on row 3 cancels the running download. The key reaches CANCELLED and the
        // partial file is removed.
        menu(screen, 13, 3);
        await(cache, stream, CacheStatus.CANCELLED);
        // idle() here lets FileDownloader send its CANCELLED broadcast once the download has
        // stopped.
        AppHost.idle();
        assertEquals(List.of(stream), sent("FileDownloader.broadcast.CANCELLED", "FROM_URI"));
        assertFalse(new File(cache.getPath(stream)).exists());
        assertFalse(cache.isCached(stream));
    }

    @Test
    public void cacheIsSavedLoadedAndSavedAgainOnDestroy() throws Exception
    {
        AppHost.prepareDevice();
        // An empty FILENAME loads the default file, named after the package with _cache.dat
        // appended. A null FILENAME later uses the same name.
        AudioCacheService cache = send("LOAD_CACHE", "FILENAME", "");
        assertEquals(List.of("com.meltano.liichki.jonon_cache.dat"), sent("AudioCache.broadcast.LOADED", "FILENAME"));
        cache.setResumePosition("key", 1234);
        send("SAVE_CACHE", "FILENAME", null);
        assertEquals(List.of("com.meltano.liichki.jonon_cache.dat"), sent("AudioCache.broadcast.SAVED", "FILENAME"));
        // This value is set after the explicit save, so only the save made on destroy can carry
        // 5678 to the reload below.
        cache.setResumePosition("key", 5678);

        // stopService destroys the service and service() then returns null. The next send
        // therefore builds a new instance that reads the saved file.
        AppHost.app().stopService(new Intent(AppHost.app(), AudioCacheService.class));
        AppHost.idle();
        assertNull(AppHost.service(AudioCacheService.class));
        cache = send("LOAD_CACHE", "FILENAME", null);
        assertEquals(5678, cache.getItem("key").resumePosition);
        cache.setStatus("key", CacheStatus.PAUSED);
        // The list holds only PAUSED, which shows that loading and setResumePosition sent no
        // status broadcasts.
        assertEquals(List.of("PAUSED"), sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void screenSavesAnotherCacheFileBeforeLoadingItsOwn() throws Exception
    {
        ActivityController<Audio279198> screen = AppHost.start();
        AudioCacheService cache = send("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals("other.dat", cache.loadedFile);
        cache.setResumePosition("key", 42);
        // Earlier broadcasts are cleared so the SAVED and LOADED lists below hold only what the
        // restart sent.
        shadowOf(AppHost.app()).clearBroadcastIntents();

        // On restart the screen asks for its own file again. The service first saves other.dat,
        // then loads Audio279198_cache.dat, and pendingLoadFile ends empty.
        screen.stop().start();
        AppHost.idle();
        assertEquals(List.of("other.dat"), sent("AudioCache.broadcast.SAVED", "FILENAME"));
        assertEquals(List.of("Audio279198_cache.dat"), sent("AudioCache.broadcast.LOADED", "FILENAME"));
        assertEquals("Audio279198_cache.dat", cache.loadedFile);
        assertEquals("", cache.pendingLoadFile);
        // The key was set only in other.dat, so the screen's file gives it resumePosition 0.
        assertEquals(0, cache.getItem("key").resumePosition);
        assertTrue(AppHost.app().getFileStreamPath("other.dat").exists());
    }

    @Test
    public void resyncClearsTheMarkOfAGoneFileAndRedrawsOnlyOnChange() throws Exception
    {
        Audio279198 screen = AppHost.<Audio279198>start().get();
        menu(screen, 17, 0);
        AppHost.idle();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String kept = url(R.string.sample_network_track_url), gone = url(R.string.sample_live_stream_url);
        for (String key : List.of(kept, gone))
        {
            // Both keys are marked complete with temp paths, but only kept gets a real file below,
            // so the mark on gone points at nothing.
            cache.setCompleted(key, true);
            cache.setPath(key, cache.getTempPath(key));
        }
        File file = new File(cache.getPath(kept));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // A one-element array so the anonymous observer can increment the count.
        int[] redraws = {0};
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                redraws[0]++;
            }
        });

        // The task runs twice. The first run clears gone's mark and redraws once; the second finds
        // nothing changed, so the count stays at 1.
        for (int run = 0; run < 2; run++)
        {
            Audio279198.MetadataLoadTask task = screen.new MetadataLoadTask();
            // activity is set by hand on the inner task before execute.
            task.activity = screen;
            task.execute();
            AppHost.idle();
            assertFalse(cache.isCached(gone));
            assertTrue(cache.isCached(kept));
            assertEquals(1, redraws[0]);
        }
    }
}
