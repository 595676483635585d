/*
 * Opens the dashboard with Robolectric, clicks each of its list entries in turn and hands the
 * started intent to ScreenDriver, which opens that screen. writePng draws each activity's window
 * into a bitmap and saves it. The driver is stopped in a finally block, so a failing screen does
 * not leave it running.
 */
package com.ixlerel.dev6716.app121229;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app with Robolectric as the Android host, opens the dashboard
 * and from it each screen it lists (serving the screens' remote addresses on 127.0.0.1:8089, so that
 * their playlists fill), and writes a PNG of each under target/screens/. Not part of the normal test
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        writePng(dashboard, "dashboard");
        // One dashboard entry per screen; the loop clicks each position once.
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        ScreenDriver driver = new ScreenDriver();
        try {
            for (int i = 0; i < list.getCount(); i++) {
                // The clicked view is null and the id equals the position; only the intent this
                // starts is read back.
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(dashboard).getNextStartedActivity();
                // The screen class is loaded by the intent's class name and must be an Activity
                // subclass.
                Activity screen = driver.open(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).get();
                writePng(screen, screen.getClass().getSimpleName());
            }
        } finally {
            driver.stop();
        }
    }

    /**
     * Needs a laid-out activity: a window with zero width or height makes createBitmap throw.
     */
    static void writePng(Activity activity, String name) throws Exception
    {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored; an existing directory is fine, and a failure shows up when the
        // file is opened.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
