/*
 * Launches the app under Robolectric with the host's shadows, prints the launched activity's name
 * and the texts found by visibleTexts, then draws the window into a PNG. visibleTexts walks the
 * view tree depth-first from the decor view, and collect prunes each subtree that is not shown.
 */
package com.meltano.liichki.jonon.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: `mvn -q test -Dtest=StartApp` launches the launcher activity under the host,
 * prints the screen's visible texts and writes its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // start prepares the device and runs until the app is idle, so the screen read here is the
        // settled one.
        Activity activity = AppHost.<Activity>start().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + ":");
        for (String text : visibleTexts(activity))
            System.out.println("  " + text);
        File png = new File("target/start.png");
        System.out.println("Window drawn to " + screenshot(activity, png).getAbsolutePath());
    }

    /**
     * The texts of every shown TextView, in layout order.
     */
    public static List<String> visibleTexts(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // Empty texts are left out; buttons and edit fields are TextViews too, so their texts are
        // listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static File screenshot(Activity activity, File png) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has size 0, and createBitmap rejects a zero width or height,
        // so at least 1x1 is drawn.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is not checked; a directory that can't be made makes the
        // FileOutputStream throw.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
