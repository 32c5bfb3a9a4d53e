package com.peldavik.qismo.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavik.qismo.chat.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. The server stand-in runs on a free loopback port (see
 * {@link AppTestCase}); the Chat application and the manifest's launcher activity start as Android
 * starts them, each Intent the app fires opens the next screen, and the screen reached is printed
 * (its visible texts) and saved to target/start-screen.png. Run: {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(AppStart.Host.class)
public class AppStart extends AppTestCase {

    /**
     * Robolectric draws real pixels only with its native graphics, whose runtime it ships for Linux x86-64
     * and macOS; elsewhere (Linux on Arm) the screenshot stays blank and the printed texts show the screen.
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> test) throws InitializationError {
            super(nativeGraphicsWherePossible(test));
        }

        private static Class<?> nativeGraphicsWherePossible(Class<?> test) {
            String os = System.getProperty("os.name").toLowerCase(), arch = System.getProperty("os.arch");
            if (os.contains("mac") || (os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64")))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return test;
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: " + server().url());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = launch(SplashActivity.class, launcher);
        Intent next;
        while ((next = nextStartedActivity()) != null) {
            System.out.println("-> " + next.getComponent().getShortClassName());
            screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The next screen the app opens within two seconds, or null when it stays. */
    private Intent nextStartedActivity() {
        long end = System.currentTimeMillis() + 2000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        return next;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
