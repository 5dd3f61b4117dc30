/*
 * Drives the real app under Robolectric with native graphics. The splash activity is set up and
 * the clock moved 2 s, and the intent it started builds a fresh, visible MainActivity. After 3 s
 * more, the decor view is measured, laid out and drawn into a bitmap, which is saved as a PNG.
 */
package com.welmevan.babyfunny.collections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (`mvn test -Dtest=AppLauncher`), outside the default test run: it
 * launches StartActivity through the real MainApplication, follows the splash to MainActivity and
 * writes a PNG of the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Moves the idle clock 2 s so the splash's delayed posts run before its started intent is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Three more seconds let the main screen's posted loading and layout work run before the
        // drawing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View root = main.getWindow().getDecorView();
        // Measured and laid out by hand at a fixed 1080 by 1920, so the picture does not depend on
        // the emulated display; the bitmap has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the log prints it absolute so the
        // file can be found.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
