/*
 * Renders the real activity with native graphics so the saved PNGs hold drawn pixels. Each
 * snapshot follows one second of main-looper time so that posted layout and loading work has run.
 */
package com.telbenex.launcher.theme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: launches ThemeActivity as Android would, makes the 3D engine's
 * updateSplash call once the loading screen is up, and writes the window before and after it to
 * target/theme-loading.png and target/theme-detail.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startApp() throws Exception {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        snapshot(activity.getWindow().getDecorView(), "target/theme-loading.png");
        // The splash update is called by hand, in place of the engine.
        activity.updateSplash("loaded");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        snapshot(activity.getWindow().getDecorView(), "target/theme-detail.png");
    }

    private static void snapshot(View view, String path) throws Exception {
        // The bitmap takes the decor view's size, so the view must have been laid out;
        // createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect; the assertion only
            // checks that encoding succeeded.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("wrote " + new File(path).getAbsolutePath());
    }
}
