/*
 * Checks two parts of app setup under Robolectric. First, the inflated audio_main layout stores
 * the maximum bitmap size of the first canvas it draws on into the static fields of
 * TextureSizeLimits. Second, Glide as the app configures it decodes a JPEG to ARGB_8888. hw()
 * makes a canvas that reports hardware acceleration and chosen limits, and frame() zeroes the
 * static limits so an earlier test's draw cannot leave them set.
 */
package com.meltano.liichki.jonon;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class ViewAndGlideTest
{
    private static Canvas hw(int max)
    {
        return new Canvas()
        {
            boolean built = true; // false in Canvas(), so it is raster-backed
            @Override public boolean isHardwareAccelerated() { return built; }
            @Override public int getMaximumBitmapWidth() { return max; }
            // Height is half of width, so the two recorded values can be told apart: hw(4096)
            // gives 4096 by 2048.
            @Override public int getMaximumBitmapHeight() { return max / 2; }
        };
    }

    /** The screen's layout in a content frame; limits unset. */
    private static View frame()
    {
        TextureSizeLimits.maxBitmapWidth = TextureSizeLimits.maxBitmapHeight = 0;
        FrameLayout frame = new FrameLayout(new ContextThemeWrapper(AppHost.app(), R.style.AppTheme));
        View.inflate(frame.getContext(), R.layout.audio_main, frame);
        return frame;
    }

    @Test
    public void firstHwDrawRecordsLimitsOnce()
    {
        View frame = frame();
        frame.draw(hw(4096));
        frame.draw(hw(8192));
        // The second draw, with 8192, changes nothing: only the first hardware draw is recorded.
        assertEquals(4096, TextureSizeLimits.maxBitmapWidth);
        assertEquals(2048, TextureSizeLimits.maxBitmapHeight);
    }

    @Test
    public void softwareFirstDrawLeavesLimitsUnset()
    {
        View frame = frame();
        frame.draw(new Canvas());
        frame.draw(hw(4096));
        // A raster first draw records nothing, and the later hardware draw does not record either:
        // only the very first draw counts.
        assertEquals(0, TextureSizeLimits.maxBitmapWidth);
    }

    @Test
    public void manifestGlideModuleDecodesArgb8888() throws Exception
    {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8×8 RGB_565 bitmap compressed as a JPEG at quality 90 is the input to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap[] got = new Bitmap[1];
        Glide.with(AppHost.app()).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8)
        {
            @Override public void onResourceReady(Bitmap b, GlideAnimation<? super Bitmap> a) { got[0] = b; }
        });
        // The result is delivered through the main looper, so the looper is idled every 10 ms,
        // giving up after about 10 s.
        for (int i = 0; i < 1000 && got[0] == null; i++, Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        // Glide's default, PREFER_RGB_565, gives RGB_565 for a JPEG.
        assertEquals(Bitmap.Config.ARGB_8888, got[0].getConfig());
    }
}
