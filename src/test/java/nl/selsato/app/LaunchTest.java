/*
 * Each test prepares the app's state, such as a stub server started with a token lifetime, a
 * logged-on member, a stored session, a bad token or no network, and then starts the launcher. The
 * launchApp helper checks how the splash hands over: the splash must finish, exactly one screen
 * must be started, and that screen is returned for the test to check. Some tests also check the
 * database or the active member afterwards, to see whether a sync ran and whether the member is
 * still logged on.
 */
package nl.selsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import stubserver.StubServer;

/**
 * SplashActivity synchronises when online and hands over to exactly one screen, or logs
 * the member out on the server's token messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private SelsaTo mSelsaTo;
    /**
     * Read after launching, to see whether the sync filled the assignment and strategy tables.
     */
    private ACEDBHelper mDbHelper;
    /**
     * Set only by the tests that start a server, so it can be null in tearDown.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mSelsaTo = (SelsaTo) RuntimeEnvironment.getApplication();
        mDbHelper = new ACEDBHelper(mSelsaTo);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Starts the app at its launcher and returns the one screen it hands over to. */
    private Activity launchApp() {
        Activity splash = AppHarness.launch(new Intent(mSelsaTo, SplashActivity.class));
        // next waits up to 20 seconds for a started activity, so a hand-over that comes only after
        // the background sync is still caught.
        Activity next = AppHarness.next();
        assertTrue(splash.isFinishing());
        // next has already taken the one started intent, so any further intent here means the
        // splash handed over twice.
        assertNull(shadowOf(mSelsaTo).getNextStartedActivity());
        return next;
    }

    @Test
    public void freshInstallSynchronisesAndGoesToStart() throws Exception {
        // A token lifetime of 3600 seconds keeps the tokens valid for the whole test.
        mServer = AppHarness.startServer(3600);

        assertTrue(launchApp() instanceof StartActivity);
        // Non-empty tables show that the sync stored the server's data.
        assertFalse(mDbHelper.mDBAssignment.getAssignments().isEmpty());
        assertFalse(mDbHelper.mDBStrategy.getStrategies(0).isEmpty());
    }

    @Test
    public void loggedOnMemberGoesToMain() throws Exception {
        mServer = AppHarness.startServer(3600);
        // logOn registers the member, logs it on and syncs, so the launch finds a logged-on
        // member.
        AppHarness.logOn("main@example.org");

        assertTrue(launchApp() instanceof MainActivity);
        assertTrue(mSelsaTo.getActiveMember().loggedOn());
    }

    @Test
    public void splashRecreatedDuringTheSyncHandsOverOnce() throws Exception {
        mServer = AppHarness.startServer(3600);
        AppHarness.logOn("rotate@example.org");
        // the syncs wait until the screen has been turned
        List<Runnable> syncs = new ArrayList<>();
        // Background tasks are collected here instead of run, so both splash instances queue their
        // sync before either one finishes.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        // One sync comes from the first splash and one from its recreated copy.
        assertEquals(2, syncs.size());
        syncs.forEach(Runnable::run);

        assertTrue(AppHarness.next() instanceof MainActivity);
        // Two finished syncs still lead to only one hand-over.
        assertNull(shadowOf(mSelsaTo).getNextStartedActivity());
    }

    @Test
    public void storedActiveSessionGoesToSessionActive() throws Exception {
        mServer = AppHarness.startServer(3600);
        ACEMember member = AppHarness.logOn("active@example.org");
        // a session started an hour ago and still running, as the confirm screen stores it
        Date start = new Date(System.currentTimeMillis() - 3600 * 1000L);
        // Uses the first synced assignment, the first strategy and the member's ID, so the session
        // refers to rows that exist.
        ACESession stored = new ACESession(mSelsaTo, mDbHelper, 0, 0, 2, "active", 90, 1, 30, "Read chapter 3", "yes",
                start, start, 0, 0, 0, 0, 0, "", mDbHelper.mDBAssignment.getAssignments().get(0).getRowID(),
                mDbHelper.mDBStrategy.getStrategies(0).get(0).getRowID(), member.getID());
        // Stores the session so that the next memberLogin loads it from the database.
        stored.syncWithDb();
        // the member logs on again, so SelsaTo loads the member and its session from the database
        mSelsaTo.memberLogin(member.getID(), member.getType(), member.getGender(), member.getYearOfBirth(),
                member.getEmail(), member.getToken(), "no");

        Activity active = launchApp();
        assertTrue(active instanceof SessionActiveActivity);
        assertEquals(stored.getRowID(), mSelsaTo.getActiveSession().getRowID());
        assertEquals("Read chapter 3", mSelsaTo.getActiveSession().getGoal());
        // The session started an hour ago, so the elapsed time reads 1:00:xx.
        assertTrue(((TextView) active.findViewById(R.id.session_active_elapsed_time)).getText().toString().startsWith("1:00:"));
    }

    @Test
    public void tokenErrorsLogOutToLogOnWithMessage() throws Exception {
        // a lifetime of 0 makes every token that the stand-in gives out expired at once
        mServer = AppHarness.startServer(0);
        ACEApi api = new ACEApi(mSelsaTo, 0, "");
        api.register("male", "1999", "token@example.org", AppHarness.PASSWORD);
        JSONObject data = api.login("token@example.org", AppHarness.PASSWORD).getJSONObject("data");
        String message = mSelsaTo.getString(R.string.txt_login_just_logged_out_invalid_or_expired_token);

        // an expired, an invalid and a missing token
        for (String token : new String[] {data.getString("token"), "not-a-token", ""}) {
            // Logs on again each round, because the previous round logged the member out.
            mSelsaTo.memberLogin(data.getLong("id"), data.getInt("type"), "male", 1999, "token@example.org", token, "no");

            Activity login = launchApp();
            assertTrue("token '" + token + "'", login instanceof LoginActivity);
            assertEquals(message, ((TextView) login.findViewById(R.id.login_message)).getText().toString());
            // Besides going to the login screen, the member itself is logged out.
            assertFalse(mSelsaTo.getActiveMember().loggedOn());
        }
    }

    @Test
    public void offlineRoutesOnLocalStateWithoutSync() throws Exception {
        mServer = AppHarness.startServer(3600);
        // a member whose token the server would refuse: a sync would log it out
        mSelsaTo.memberLogin(7, 1, "female", 2001, "offline@example.org", "not-a-token", "no");
        // With no active network the app sees itself as offline.
        shadowOf((ConnectivityManager) mSelsaTo.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertTrue(launchApp() instanceof MainActivity);
        assertTrue(mSelsaTo.getActiveMember().loggedOn());
        // The assignments table stays empty, which shows that no sync ran and so the bad token was
        // never sent.
        assertTrue(mDbHelper.mDBAssignment.getAssignments().isEmpty());
    }
}
