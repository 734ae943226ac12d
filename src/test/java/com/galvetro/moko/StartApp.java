package com.galvetro.moko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app started the way its host starts it (not a test; run it by name, see the README):
 * Robolectric launches SplashActivity in MainApplication against the venue server stand-in and
 * follows the activities the app starts by itself, without clicking. Each screen reached prints
 * its visible texts and is saved as a PNG under target/screens (or -Dscreens.dir). A first start
 * stops at the tutorial, which waits for a swipe; -Dstart.returning=true starts with the tutorial
 * and the guide already done, as a returning user does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {
    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        if (Boolean.getBoolean("start.returning")) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean("guide.showTutorial", false)
                    .putBoolean("guideActivity.shouldBeHidden", true)
                    .commit();
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View root = screen.getWindow().getDecorView();
            File png = new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png");
            save(root, png);
            System.out.println("== " + screen.getClass().getSimpleName() + " (" + png + ")");
            for (String text : shownTexts(root)) {
                System.out.println("   " + text);
            }
            screen = next();
        }
    }

    /**
     * The activity the app starts next, started; null when it starts none within 20 s.
     */
    private static Activity next() throws ClassNotFoundException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                // A system screen, such as the permission request: printed, not followed.
                System.out.println("-> " + intent.getAction());
            } else if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void save(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
