/*
 * The app's start under Robolectric, which stands in for the Android device: starts the
 * video-site stand-in, points the extractor stand-in at it, starts the update-server stand-in and
 * points the update check at it, installs the MediaStore stand-in and WorkManager's start-up
 * provider as the device would, launches SplashActivity (the launcher), lets it hand over to
 * MainActivity, waits for the home feed, prints the texts on screen and saves a screenshot to
 * target/start-screen.png.
 */
package com.garvidex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import com.garvidex.app.MainActivity;
import com.garvidex.app.R;
import com.garvidex.app.SplashActivity;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class StartApp {
    public static void main(String[] args) throws Exception {
        VideoSiteStub site = VideoSiteStub.start(0);
        System.setProperty("garvidex.site.url", site.baseUrl());
        System.out.println("video-site stand-in at " + site.baseUrl());
        UpdateServerStub updates = UpdateServerStub.start(0, 26);
        System.setProperty("garvidex.update.url", updates.updateUrl());
        System.out.println("update-server stand-in at " + updates.baseUrl());
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        site.stop();
        updates.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device run: what a person sees after tapping the launcher icon. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp")
    public static class Screen {
        @Test
        public void start() throws Exception {
            // What the device runs before the app: its MediaStore, and WorkManager's start-up.
            MediaStoreStub.register();
            Robolectric.setupContentProvider(InitializationProvider.class, "com.garvidex.app.androidx-startup");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle(400);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = main.findViewById(R.id.resultsList);
            TextView status = main.findViewById(R.id.statusText);
            long end = System.currentTimeMillis() + 30_000;
            while (list.getChildCount() == 0 || status.getText().length() > 0) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no home feed");
                idle(50);
            }
            for (int i = 0; i < 20; i++) idle(50); // lets the thumbnails land
            View root = main.getWindow().getDecorView();
            System.out.println("== " + main.getClass().getSimpleName() + " ==");
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start-screen.png");
        }

        private static void idle(long ms) throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            Thread.sleep(Math.min(ms, 20));
        }

        private static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
