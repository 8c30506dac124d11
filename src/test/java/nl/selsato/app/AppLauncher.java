package nl.selsato.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * The app's start command (see README): starts the server stand-in on loopback, launches the
 * launcher activity with the server setting pointing at it, follows it to the screen it hands over
 * to, prints that screen's texts and draws it as target/app-start.png. Not a test: surefire runs it
 * only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = AppHarness.startServer(3600);
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Activity screen = AppHarness.next();
            File png = AppHarness.screenshot(screen, "app-start");
            System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
            System.out.print(AppHarness.texts(screen));
            System.out.println("=== drawn to " + png.getPath() + " ===");
        } finally {
            server.stop();
        }
    }
}
