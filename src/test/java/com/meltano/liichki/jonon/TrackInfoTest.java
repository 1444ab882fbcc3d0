/*
 * Drives the track-info feature of Audio279198 under Robolectric. Most tests choose a row's
 * context-menu item, let AppHost.idle() run the lookup behind the progress dialog, then read rows
 * of the AlertDialog that follows. The network test runs StreamServerRule by hand, so its last
 * asks happen after the server is gone and depend on the screen remembering a live stream's title.
 * The last test calls the parsers of ShoutcastInfoTask and TrackInfoResult directly, with
 * retriever metadata set through Robolectric's shadow.
 */
package com.meltano.liichki.jonon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class TrackInfoTest
{
    private static final String LIVE = "Live Stream";
    private Audio279198 screen;

    @Before
    public void start() throws Exception
    {
        screen = AppHost.<Audio279198>start().get();
    }

    /** The row context menu's "Track info" for a track. */
    private void askInfo(int track)
    {
        // The menu call is asserted to return true, so the screen must accept group 6 with the
        // track as the item id.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** A row's text in the showing info dialog, or null when the row is hidden. */
    private static String row(int id)
    {
        // Always reads the newest dialog, so it fails while the progress dialog is still the
        // latest. Any visibility but VISIBLE, GONE or INVISIBLE alike, gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps OK; the next info shows the same dialog, prepared again. */
    private void closeInfo() throws Exception
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal is handled before the next askInfo.
        AppHost.idle();
    }

    @Test
    public void showsAnAssetsTagsAfterTheProgressDialog() throws Exception
    {
        // The progress dialog is already showing straight after the menu call, before any idle;
        // the info dialog comes only once the lookup has run.
        askInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AppHost.idle();
        // The title row is the item's name, a blank line, then the tag line that describe builds:
        // title, " - ", then artist, album and year joined by ", ".
        assertEquals("Track One\n\nTrack One - Jonon Test Band, Test Tones, 2024", row(R.id.title_text));
        assertEquals("A short low tone, played from the app.", row(R.id.description_text));
        // A local asset shows no stream-status row.
        assertNull(row(R.id.shoutcast_text));
    }

    @Test
    public void networkFileAndLiveStreamInfoThenStoppedServer() throws Throwable
    {
        // Calling before and after directly, instead of as a @Rule, lets the test stop the server
        // partway and then ask against a port nothing listens on.
        StreamServerRule server = new StreamServerRule();
        server.before();
        try
        {
            // Showing and closing one info first makes the network asks below use the reused
            // dialog, prepared again.
            askInfo(0);
            AppHost.idle();
            closeInfo();
            askInfo(2);
            AppHost.idle();
            assertEquals("Network Track\n\nNetwork Test Track - Stub Artist, Stub Album, 2024", row(R.id.title_text));
            closeInfo();
            askInfo(3);
            AppHost.idle();
            // The tag line is the title field of /7.html; it keeps its comma because the parser
            // takes everything after the sixth field whole, as statusPageFieldsAndTagsParse shows
            // with "Song, Part 2".
            assertEquals(LIVE + "\n\nLive Test Tone, 660 Hz", row(R.id.title_text));
            // Listener counts depend on how many connections the server has seen, so only digits
            // are matched; Max listeners matches StreamServer's MAX_LISTENERS. The actual text is
            // the assert message, so a failure shows it.
            assertTrue(row(R.id.shoutcast_text), row(R.id.shoutcast_text).matches("Status: online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                    + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"));
            closeInfo();
        }
        finally
        {
            server.after();
        }
        // Stopped: the stream's own title alone, remembered so the next ask needs no lookup.
        askInfo(3);
        // A non-null task shows that a lookup still starts on this first ask after the stop.
        assertNotNull(screen.trackInfoTask);
        AppHost.idle();
        assertEquals(LIVE, row(R.id.title_text));
        // With the server down, the status row is hidden and the title row shows the name alone,
        // without the blank line and tag line.
        assertNull(row(R.id.shoutcast_text));
        assertEquals("A live stream from the server.", row(R.id.description_text));
        closeInfo();
        askInfo(3);
        // Null straight after the ask: this time the dialog is prepared without starting any
        // lookup.
        assertNull(screen.trackInfoTask);
        AppHost.idle();
        assertEquals(LIVE, row(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        // The lookup waits behind this until the dialog is cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this task blocks the lookup queued
        // after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try
            {
                hold.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        Dialog progress;
        try
        {
            askInfo(0);
            progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Only the main looper runs here, so the cancel is handled while the lookup is still
            // held.
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            // Released in finally so a failure above cannot leave the executor blocked for later
            // tests.
            hold.countDown();
        }
        AppHost.idle();
        // The latest dialog is still the cancelled progress dialog, so the released lookup showed
        // no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void missingAssetStillOpensTheDialogWithTheItemsOwnText() throws Exception
    {
        // The row's track names an asset the app doesn't hold.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).uri = "gone.wav";
        askInfo(0);
        AppHost.idle();
        // With no asset to read, the title row is the item's name alone.
        assertEquals("Track One", row(R.id.title_text));
        assertEquals("A short low tone, played from the app.", row(R.id.description_text));
    }

    @Test
    public void statusPageFieldsAndTagsParse()
    {
        // Fields are CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE, the order
        // StreamServer.statusHtml writes.
        TrackInfoResult r = ShoutcastInfoTask.parse("<HTML><body>4,1,9,32,3,128,Song, Part 2</body></html>");
        assertEquals("Song, Part 2", r.getDescription());
        assertEquals(4, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(9, r.peakListeners);
        assertEquals(32, r.maxListeners);
        assertEquals(3, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        // Neither the body tags nor the title are needed: six bare numbers still parse.
        assertEquals(64, ShoutcastInfoTask.parse("0,0,0,32,0,64").bitrate);
        // A non-numeric field, or fewer than six fields, gives the shared empty result, checked by
        // identity.
        assertSame(TrackInfoResult.empty(), ShoutcastInfoTask.parse("<body>1,1,x,32,1,128,T</body>"));
        assertSame(TrackInfoResult.empty(), ShoutcastInfoTask.parse("<body>1,1,1,32,1</body>"));
        // describe trims each part and skips blank, empty and null ones: a blank title and a null
        // album leave "Band, 1999", and with only "Song " left no separators are added.
        assertEquals("Band, 1999", TrackInfoResult.describe(" ", "Band", null, "1999"));
        assertEquals("Song", TrackInfoResult.describe("Song ", "", " ", null));
        // Without a year tag, a date gives its year.
        DataSource source = DataSource.toDataSource("dated.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20230101T000000.000Z");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("dated.wav");
        assertEquals("Song - 2023", TrackInfoResult.fromMetadata(retriever).getDescription());
    }
}
