package com.meltano.liichki.jonon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class AudioScreenTest
{
    @Test
    public void opensWithTitleTracksControlsAndAdArea() throws Exception
    {
        ActivityController<Audio279198> controller = AppHost.start();
        Audio279198 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(screen.findViewById(R.id.seekbar));
        assertTrue(((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
        assertTrue(screen.getFileStreamPath("Audio279198_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Audio279198_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception
    {
        Audio279198 screen = AppHost.<Audio279198>start().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        assertEquals("Track Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }
}
