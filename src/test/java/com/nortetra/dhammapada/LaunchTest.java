/*
 * Runs in native graphics mode so drawing the decor view yields real pixels in the saved PNG; the
 * window is laid out at a fixed 480 by 800 and the test checks which flipper page and how many
 * chapters the launcher shows.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity from its launcher intent, as Android does, saves a screenshot of its window
 * to target/screenshot.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherShowsChapterList() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exact sizes matching the bitmap, so draw() fills the
        // whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist; try-with-resources closes the
        // stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        ListView chapters = activity.findViewById(R.id.chapter_list_view);
        // Page 2 of the flipper is the chapter list the launcher opens on, with 26 chapters in its
        // adapter.
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(26, chapters.getAdapter().getCount());
        System.out.println(((TextView) activity.findViewById(R.id.heading_label)).getText());
        for (int i = 0; i < chapters.getChildCount(); i++) {
            TextView label = chapters.getChildAt(i).findViewById(R.id.label);
            // Only laid-out rows are children, so this prints what fits on screen; a row without a
            // label falls back to the adapter item's string.
            System.out.println(label != null ? label.getText() : chapters.getAdapter().getItem(i));
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
