/*
 * Launches the app's launcher activity under Robolectric and waits until its image shows a code.
 * It then draws the whole window into a bitmap and saves it as target/screen.png.
 * QRCodeShowActivityTest also uses awaitCode to wait for each new code.
 */
package com.ixnovex.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: runs the launcher activity under Robolectric and writes what its screen shows to a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Idles the main looper until the image shows a bitmap other than old, and returns it. */
    static Bitmap awaitCode(Activity activity, Bitmap old) throws InterruptedException {
        ImageView image = activity.findViewById(R.id.qrcode_image);
        // The loop runs at most 1000 rounds of idling and a 10 ms sleep, so the wait gives up
        // after about ten seconds. The sleep gives background encoding time to finish and post its
        // result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != old) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new code was shown");
    }

    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest, so the test starts whichever activity is
        // declared as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixnovex.qrcode");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        awaitCode(activity, null);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // This is a relative path, resolved against the working directory. If target does not
        // exist, the stream cannot be opened and the test fails.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
