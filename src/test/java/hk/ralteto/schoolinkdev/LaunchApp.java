/*
 * A JUnit method used as a launcher: it reads its settings from system properties, waits for the
 * login screen, draws it into a PNG, prints the title and visible texts, and then keeps the main
 * looper turning for the requested time.
 */
package hk.ralteto.schoolinkdev;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: `mvn test -Pstart [-Dlaunch.port=8443] [-Dlaunch.seconds=0] [-Dlaunch.data=file]`.
 * Not a test (surefire's default includes skip it): starts the server stand-in, launches
 * MainActivity from the manifest, writes target/screenshots/start.png, prints the visible texts
 * and keeps the server and the app running for launch.seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        String data = System.getProperty("launch.data");
        // An empty or absent launch.data means no data file, and the port defaults to 8443.
        TestSupport.server(data == null || data.isEmpty() ? null : new File(data), Integer.getInteger("launch.port", 8443));
        MainActivity activity = TestSupport.launch();
        // Waiting for LoginFragment makes the screenshot show the login screen rather than an
        // earlier startup state.
        TestSupport.waitFor(activity, LoginFragment.class);
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, and drawing into it gives real pixels only
        // because of the NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots when it is missing; the quality 100 does not matter for
        // lossless PNG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LaunchApp: screenshot " + file.getAbsolutePath());
        System.out.println("LaunchApp: title \"" + activity.getTitle() + "\", visible texts " + TestSupport.visibleTexts(activity));
        // launch.seconds defaults to 0, so the loop is skipped; 30 keeps it running for 30000 ms,
        // idling the main looper every 100 ms so posted work and server replies still reach the
        // UI.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 0) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
