/*
 * Robolectric tests that drive the account screens against a StubServer, which is started fresh in
 * setUp and stopped in tearDown. The helpers click a view and then idle the main looper so posted
 * work runs before assertions. They also type into fields, read texts and errors, and wait with
 * AppHarness.until for texts set after a server reply. The network is switched off and on by
 * swapping the shadow ConnectivityManager's active network between the one seen at setup and null.
 * Accounts are made and checked directly through ACEApi, apart from the screens.
 */
package nl.selsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import stubserver.StubServer;

/**
 * The start screen, register, log on, reset password, change password on
 * log-on and the profile with log off, each against the server stand-in; and the register
 * screen's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private SelsaTo mSelsaTo;
    private StubServer mServer;
    private ConnectivityManager mConnectivity;
    private NetworkInfo mNetwork;

    @Before
    public void setUp() throws Exception {
        mSelsaTo = (SelsaTo) RuntimeEnvironment.getApplication();
        mServer = AppHarness.startServer(3600);
        mConnectivity = (ConnectivityManager) mSelsaTo.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so online(true) can restore the network after online(false).
        mNetwork = mConnectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void online(boolean online) {
        // A null active network makes Utility.isOnline return false, which the screens check
        // before any request.
        shadowOf(mConnectivity).setActiveNetworkInfo(online ? mNetwork : null);
    }

    private Activity launch(Class<? extends Activity> screen) {
        return AppHarness.launch(new Intent(mSelsaTo, screen));
    }

    /**
     * Idling the main looper after the click runs what the click posted, such as starting a screen
     * or showing a toast, before the test goes on.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly without idling, so no dialog or click listener runs; the register
     * test uses this to fill the gender and year fields without their dialogs.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field has no error; callers wrap it in String.valueOf to compare it
     * with a resource string.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Waits until the text view shows a text, and returns it. */
    private static String shown(Activity activity, int id) {
        // Needed because result texts are set only after the server replies, and they are empty
        // until then.
        AppHarness.until(() -> text(activity, id).length() > 0);
        return text(activity, id);
    }

    /** Taps a field as a finger does and answers the dialog that it opens with Ok. */
    private static void pick(Activity activity, int fieldID, int choiceID, int year) {
        // The field reacts to a touch, so a down event is dispatched instead of performClick. The
        // dialog it opened is then taken as the latest dialog shown.
        activity.findViewById(fieldID).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A non-zero year sets the NumberPicker; 0 means choiceID is a view that is clicked
        // instead, such as the gender option.
        if (year != 0) {
            ((NumberPicker) dialog.findViewById(choiceID)).setValue(year);
        } else {
            dialog.findViewById(choiceID).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers through the API with member ID 0 and an empty token, since no one is logged on. It
     * always uses female and 2001, which the log-on test later expects back. Checking status "ok"
     * makes the test fail here if the account was not made.
     */
    private static void register(String email) throws Exception {
        assertEquals("ok", new ACEApi(RuntimeEnvironment.getApplication(), 0, "")
                .register("female", "2001", email, AppHarness.PASSWORD).getString("status"));
    }

    /**
     * Asks the server directly, bypassing the screens, so a test can check what the server stored.
     */
    private JSONObject serverLogOn(String email, String password) throws Exception {
        return new ACEApi(mSelsaTo, 0, "").login(email, password);
    }

    @Test
    public void startScreenOpensRegisterAndLogOnOrToastsOffline() {
        Activity start = launch(StartActivity.class);

        click(start, R.id.btn_register);
        assertTrue(AppHarness.next() instanceof RegisterActivity);
        click(start, R.id.btn_login);
        assertTrue(AppHarness.next() instanceof LoginActivity);

        online(false);
        click(start, R.id.btn_register);
        click(start, R.id.btn_login);
        assertNull(shadowOf(mSelsaTo).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(mSelsaTo.getString(R.string.txt_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerCreatesMemberAndGoesToLogOnWithMessage() throws Exception {
        Activity register = launch(RegisterActivity.class);

        // Both fields are set through their dialogs, and the asserts below check that each choice
        // is written back into its field.
        pick(register, R.id.register_gender, R.id.register_gender_female, 0);
        pick(register, R.id.register_yearofbirth, R.id.register_yearofbirth_picker, 1998);
        assertEquals("female", text(register, R.id.register_gender));
        assertEquals("1998", text(register, R.id.register_yearofbirth));
        type(register, R.id.register_email, "new@example.org");
        type(register, R.id.register_password, AppHarness.PASSWORD);
        click(register, R.id.register_terms_and_conditions);
        click(register, R.id.register_button);

        Activity login = AppHarness.next();
        assertTrue(login instanceof LoginActivity);
        // Registering closes the register screen while opening log-on with the just-registered
        // message.
        assertTrue(register.isFinishing());
        assertEquals(mSelsaTo.getString(R.string.txt_login_just_registered), text(login, R.id.login_message));
        // the stand-in holds the member as the form gave it
        JSONObject member = serverLogOn("new@example.org", AppHarness.PASSWORD).getJSONObject("data");
        assertEquals("female", member.getString("gender"));
        assertEquals(1998, member.getInt("year_of_birth"));
    }

    @Test
    public void registerChecksFieldsAndShowsServerError() throws Exception {
        String required = mSelsaTo.getString(R.string.error_field_required);
        // Registered first, so the form's final online attempt uses an address the server already
        // knows.
        register("used@example.org");
        Activity register = launch(RegisterActivity.class);

        // nothing filled in
        click(register, R.id.register_button);
        // With nothing filled in, each of the five fields gets the same required-field error.
        for (int id : new int[] {R.id.register_gender, R.id.register_yearofbirth, R.id.register_email,
                R.id.register_password, R.id.register_terms_and_conditions}) {
            assertEquals(required, String.valueOf(error(register, id)));
        }

        // an invalid e-mail address, a password against the rules, terms not accepted
        type(register, R.id.register_gender, "female");
        type(register, R.id.register_yearofbirth, "2001");
        type(register, R.id.register_email, "not-an-e-mail");
        type(register, R.id.register_password, "study2day!");
        click(register, R.id.register_button);
        // Fields that are now filled lose their error, while the others keep or change theirs.
        assertNull(error(register, R.id.register_gender));
        assertNull(error(register, R.id.register_yearofbirth));
        assertEquals(mSelsaTo.getString(R.string.error_invalid_email), String.valueOf(error(register, R.id.register_email)));
        // This message is the one PasswordValidator throws first for "study2day!", which lacks an
        // upper-case letter.
        assertEquals("Password must contain at least one upper-case letter", String.valueOf(error(register, R.id.register_password)));
        assertEquals(required, String.valueOf(error(register, R.id.register_terms_and_conditions)));

        // a valid form offline: a toast, no request
        type(register, R.id.register_email, "used@example.org");
        type(register, R.id.register_password, AppHarness.PASSWORD);
        click(register, R.id.register_terms_and_conditions);
        online(false);
        click(register, R.id.register_button);
        assertEquals(mSelsaTo.getString(R.string.txt_no_network), ShadowToast.getTextOfLatestToast());
        // An empty error text shows that no request reached the server while offline.
        assertEquals("", text(register, R.id.register_error));

        // online the server refuses the used e-mail address
        online(true);
        click(register, R.id.register_button);
        // The server's refusal is shown with its message behind a prefix. The form stays visible,
        // and no screen is started.
        assertEquals("An error occurred: e-mail address already registered", shown(register, R.id.register_error));
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_form).getVisibility());
        assertNull(shadowOf(mSelsaTo).getNextStartedActivity());
    }

    @Test
    public void logOnRefusesWrongPasswordThenLogsOnToMain() throws Exception {
        register("logon@example.org");
        Activity login = launch(LoginActivity.class);
        // Opened without a message, the log-on screen hides its message view.
        assertEquals(View.GONE, login.findViewById(R.id.login_message).getVisibility());

        click(login, R.id.login_reset_password_link);
        assertTrue(AppHarness.next() instanceof ResetPasswordActivity);
        click(login, R.id.login_back_to_start_link);
        assertTrue(AppHarness.next() instanceof StartActivity);

        type(login, R.id.login_email, "logon@example.org");
        type(login, R.id.login_password, "Wrong2day!");
        click(login, R.id.login_button);
        assertEquals("An error occurred: wrong e-mail address or password", shown(login, R.id.login_error));
        // A refused log-on leaves the active member logged off.
        assertFalse(mSelsaTo.getActiveMember().loggedOn());

        type(login, R.id.login_password, AppHarness.PASSWORD);
        click(login, R.id.login_button);
        // A successful log-on opens SplashActivity and then MainActivity, in that order.
        assertTrue(AppHarness.next() instanceof SplashActivity);
        assertTrue(AppHarness.next() instanceof MainActivity);
        ACEMember member = mSelsaTo.getActiveMember();
        assertTrue(member.loggedOn());
        assertEquals("logon@example.org", member.getEmail());
        assertEquals(2001, member.getYearOfBirth());
        assertFalse(member.getToken().isEmpty());
    }

    @Test
    public void resetPasswordThenChangeItOnLogOn() throws Exception {
        // the stand-in writes the mail with the temporary password to its log
        StringBuilder log = new StringBuilder();
        // Collects every message logged by the StubServer logger. It is removed in finally,
        // because loggers are shared by name across tests.
        Handler mail = new Handler() {
            @Override public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger(StubServer.class.getName()).addHandler(mail);
        try {
            register("reset@example.org");
            Activity reset = launch(ResetPasswordActivity.class);
            type(reset, R.id.reset_password_email, "reset@example.org");
            click(reset, R.id.reset_password_submit_button);

            Activity login = AppHarness.next();
            assertTrue(login instanceof LoginActivity);
            assertTrue(reset.isFinishing());
            assertEquals(mSelsaTo.getString(R.string.txt_login_just_reset_password), text(login, R.id.login_message));
            // The capture group takes the text after the address up to white space, which is the
            // temporary password.
            Matcher temporary = Pattern.compile("temporary password for reset@example.org: (\\S+)").matcher(log);
            assertTrue(temporary.find());

            // the temporary password logs on, and the member must choose a new one
            type(login, R.id.login_email, "reset@example.org");
            type(login, R.id.login_password, temporary.group(1));
            click(login, R.id.login_button);
            // A log-on with the temporary password goes through SplashActivity to
            // ChangePasswordActivity instead of MainActivity.
            assertTrue(AppHarness.next() instanceof SplashActivity);
            Activity change = AppHarness.next();
            assertTrue(change instanceof ChangePasswordActivity);

            type(change, R.id.change_password_password, "New2study!");
            // The repeat differs in its last character only, so the change is refused with the
            // passwords-differ error and no screen starts.
            type(change, R.id.change_password_password_repeat, "New2study?");
            click(change, R.id.change_password_button);
            assertEquals(mSelsaTo.getString(R.string.error_change_password_passwords_differ),
                    String.valueOf(error(change, R.id.change_password_password_repeat)));

            type(change, R.id.change_password_password_repeat, "New2study!");
            click(change, R.id.change_password_button);
            assertTrue(AppHarness.next() instanceof MainActivity);
            long rowID = mSelsaTo.getActiveMember().getRowID();
            // The flag is cleared both in the local member table and on the server, which now
            // reports "no".
            assertFalse(new ACEDBHelper(mSelsaTo).mDBMember.getMember(rowID).changePasswordOnLogin());
            JSONObject member = serverLogOn("reset@example.org", "New2study!").getJSONObject("data");
            assertEquals("no", member.getString("change_password_on_login"));
        } finally {
            Logger.getLogger(StubServer.class.getName()).removeHandler(mail);
        }
    }

    @Test
    public void profileShowsMemberAndLogsOffOnServer() throws Exception {
        ACEMember member = AppHarness.logOn("profile@example.org");
        String token = member.getToken();
        // one finished session of an hour and a half
        ACEDBHelper db = new ACEDBHelper(mSelsaTo);
        // The session starts three hours ago and ends 90 minutes 30 seconds later, well before
        // now.
        Date start = new Date(System.currentTimeMillis() - 3 * 3600 * 1000L);
        Date end = new Date(start.getTime() + (90 * 60 + 30) * 1000L);
        ACESession session = new ACESession(mSelsaTo, db, 0, 0, 2, "done", 90, 1, 30, "Practise", "yes", start, end,
                4, 4, 4, 4, 4, "solo", db.mDBAssignment.getAssignments().get(0).getRowID(),
                db.mDBStrategy.getStrategies(0).get(0).getRowID(), member.getID());
        session.syncWithDb();
        session.syncWithDb();

        Activity profile = launch(ProfileActivity.class);
        String texts = AppHarness.texts(profile);
        // The profile shows the time as 1:30 in H:MM form with a count of 1. texts is the
        // assertion message, so a failure prints everything the screen showed.
        assertTrue(texts, texts.contains(mSelsaTo.getString(R.string.txt_profile_thank_you, "1:30", 1)));
        assertTrue(texts, texts.contains("profile@example.org"));
        assertTrue(texts, texts.contains("2001"));

        // Log-off returns to the start screen and leaves the active member logged off.
        click(profile, R.id.profile_main_logout);
        assertTrue(AppHarness.next() instanceof StartActivity);
        assertFalse(mSelsaTo.getActiveMember().loggedOn());
        // the stand-in has ended the token
        assertEquals("invalid token", new ACEApi(mSelsaTo, member.getID(), token)
                .logout("profile@example.org", token).getString("msg"));
    }
}
