/*
 * Runs the reader once against a local server on port 8089 and writes a picture of the screen to
 * target/screenshot.png. The server starts first, and the HTTP proxy system properties point at
 * it, so HTTP connections that honour them reach it. The server offers one product and serves
 * files from stubs/audio. After turning the translation on, the test waits for the aya image, lets
 * the looper run one more second, draws the decor view into a bitmap and saves it as PNG.
 */
package com.zenlator.quranaya;

import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The README's start command: runs the stand-in servers, launches MainActivity under Robolectric,
 * lets the page load with its translation shown, and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(8089, new File("stubs/audio"));
        server.addProduct("com.zenlator.quranaya.remove_ads", "Remove Ads", "200");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8089");
        try {
            MainActivity activity = startReader();
            activity.findViewById(R.id.translate_button).performClick();
            ImageView image = activity.findViewById(R.id.aya_image);
            // waitUntil idles the looper every 20 ms and throws after ten seconds, so an image
            // that never arrives fails the run instead of hanging it.
            waitUntil(() -> image.getDrawable() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File file = new File("target/screenshot.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }
}
