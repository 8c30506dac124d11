package nl.selsato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.model.ACEMember;
import stubserver.StubServer;

/**
 * What the tests and the start command share: the server stand-in on loopback with the app's
 * server setting pointing at it, waiting for the app's background work, following the screen an
 * activity starts, and reading and drawing a screen.
 */
public final class AppHarness {

    /** A password that passes the app's password rules. */
    public static final String PASSWORD = "Study2day!";

    private AppHarness() {}

    /**
     * Starts the server stand-in on a free loopback port and points the app at it. Also starts
     * Picasso's provider as the system does at the app's start (Robolectric creates providers only
     * when they are first asked for, and Picasso takes its context from it).
     */
    public static StubServer startServer(long tokenLifetimeSeconds) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "nl.selsato.app.com.squareup.picasso");
        StubServer server = new StubServer(new File("stubs/server/data"), tokenLifetimeSeconds);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://localhost:" + port + "/").commit();
        return server;
    }

    /**
     * Registers a member on the stand-in, logs it on as LoginActivity does and synchronises as
     * SplashActivity does; returns the app's active member. The stand-in gives out types 1, 2, 1, …
     */
    public static ACEMember logOn(String email) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SelsaTo selsaTo = (SelsaTo) context;
        new ACEApi(context, 0, "").register("female", "2001", email, PASSWORD);
        JSONObject member = new ACEApi(context, 0, "").login(email, PASSWORD).getJSONObject("data");
        selsaTo.memberLogin(member.getLong("id"), member.getInt("type"), member.getString("gender"),
                member.getInt("year_of_birth"), member.getString("email"), member.getString("token"),
                member.getString("change_password_on_login"));
        new ACEApi(context, member.getLong("id"), member.getString("token")).synchronize(true, true, true, true);
        return selsaTo.getActiveMember();
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the app starts and launches it. */
    public static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return launch(started[0]);
    }

    /** Launches the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts (and the hints of empty fields) of the screen's visible views, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = textView.getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into target/NAME.png (under a NATIVE graphics mode). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
