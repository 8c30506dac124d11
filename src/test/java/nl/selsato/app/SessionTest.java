/*
 * Drives the session screens end to end under Robolectric, with a stub server started for each
 * test and a member logged on. Helpers send touch gestures and then drain the main looper, collect
 * the texts under a view, and read the notification with id 1 and the scheduled alarms in trigger
 * order. prepareSession fills the active session the app holds, and startSession confirms that
 * session, so the confirmation screen starts from whatever the session object already has. Each
 * test then checks the screens against the stored database rows, the alarms and the notification.
 */
package nl.selsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import stubserver.StubServer;

/**
 * Starting a session, the active session, the session alarms and the checks of the goal and
 * stop screens, run as a user runs them against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Stopped in tearDown, so each test runs against its own stub server.
     */
    private StubServer mServer;
    private SelsaTo mApp;
    private ACEDBHelper mDb;
    private ACEMember mMember;

    @Before
    public void setUp() throws Exception {
        mServer = AppHarness.startServer(3600);
        mApp = (SelsaTo) RuntimeEnvironment.getApplication();
        // Grants the runtime notification permission so that notifications the app posts are
        // recorded on API levels that require it.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The logged-on member's id is used later to look up that member's active session row.
        mMember = AppHarness.logOn("sam@example.com");
        mDb = new ACEDBHelper(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A finger moving across the view from fromX to toX; the same x is a tap. */
    static void gesture(View view, float fromX, float toX) {
        // All three events share t as their down time, and their event times step 50 ms apart, so
        // the move and up read as one gesture; the move sits halfway, so 300 to 20 passes through
        // 160.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 5, 0));
        // Runs the work the gesture queued on the main looper, so a caller can read the next
        // screen right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tap is a gesture that starts and ends at x 5, y 5, near the view's top-left corner.
     */
    static void tap(View view) {
        gesture(view, 5, 5);
    }

    /** The texts under a view, one a line. */
    static String texts(View view) {
        // EditText and Button are TextViews too, so their text is collected here and the recursion
        // stops.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited depth first in index order, so the output follows the layout; any
        // other view adds an empty string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Taps the grid's item that shows the text. */
    private static void tapItem(GridView grid, String text) {
        // The grid creates its children only after layout, so the search first waits through
        // AppHarness.until for at least one child.
        AppHarness.until(() -> grid.getChildCount() > 0);
        // Only the children the grid currently holds are searched, and index i is passed as the
        // adapter position, which matches while the grid shows its items from position 0.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test when no visible item contains the text.
        throw new AssertionError("no item " + text);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText() {
        // Only the notification with id 1 is read; null means none is posted under that id, which
        // the tests use to check that it was removed.
        Notification notification = shadowOf(notifications()).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private List<ScheduledAlarm> scheduledAlarms() {
        // Sorted on a copy by trigger time, so index 0 is always the earliest alarm, whatever
        // order the shadow keeps.
        List<ScheduledAlarm> scheduled = new ArrayList<>(alarms().getScheduledAlarms());
        scheduled.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        return scheduled;
    }

    /** Sets up the first assignment with its first strategy and the estimate, as the setup steps leave them. */
    private ACESession prepareSession(int minutes) {
        // The values are set on the session the app returns as active, which the screens launched
        // afterwards read from the app.
        ACESession session = mApp.getActiveSession();
        // The first assignment and its first strategy, both ordered ascending by the sort column,
        // match the first grid items a user would pick.
        session.setAssignmentRowID(mDb.mDBAssignment.getFirstAssignment("sort", "asc").getRowID());
        session.setStrategyRowID(mDb.mDBStrategy.getFirstStrategy(session.getAssignment().getID(), "sort", "asc").getRowID());
        session.setGoal("Summary of chapter 3");
        // The estimate is kept both as total minutes and split for the pickers; 75 gives 1 hour
        // and 15 minutes.
        session.setEstimatedTime(minutes);
        session.setEstimatedTimeHours(minutes / 60);
        session.setEstimatedTimeMinutes(minutes % 60);
        return session;
    }

    /** Confirms a prepared session and returns the active session screen. */
    private Activity startSession(int minutes) {
        prepareSession(minutes);
        // Opens the confirmation screen directly, skipping the assignment, strategy and goal
        // screens, which is why prepareSession must run first.
        Activity confirm = AppHarness.launch(new Intent(mApp, SessionStartConfirmActivity.class));
        confirm.findViewById(R.id.session_start_confirm_start_session).performClick();
        // The next started activity is the active session screen that the start button opens.
        return AppHarness.next();
    }

    // Start a session
    @Test
    public void startSessionThroughItsSteps() {
        Activity main = AppHarness.launch(new Intent(mApp, MainActivity.class));
        main.findViewById(R.id.study_main_start_session).performClick();
        Activity assignments = AppHarness.next();
        tapItem(assignments.findViewById(R.id.session_start_assignment_grid), "Prepare for a test");

        Activity strategies = AppHarness.next();
        tapItem(strategies.findViewById(R.id.session_start_strategy_grid), "Retrieval practice");
        Activity detail = AppHarness.next();
        assertTrue(AppHarness.texts(detail).contains("https://en.wikipedia.org/wiki/Testing_effect"));
        detail.findViewById(R.id.session_start_strategy_detail_select).performClick();

        Activity goal = AppHarness.next();
        ((EditText) goal.findViewById(R.id.session_start_goal_goal)).setText("Practise test questions");
        ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_hours)).setValue(1);
        ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_minutes)).setValue(15);
        // Swiping from x 300 to x 20 moves forward to the confirmation screen.
        gesture(goal.findViewById(R.id.session_start_goal_container), 300, 20);

        // Back from the confirmation to the goal, which keeps what was entered, and on again
        Activity confirm = AppHarness.next();
        // Going back must bring back the goal text and the picker values that were entered.
        tap(confirm.findViewById(R.id.session_start_confirm_previous_container));
        goal = AppHarness.next();
        assertEquals("Practise test questions", ((EditText) goal.findViewById(R.id.session_start_goal_goal)).getText().toString());
        assertEquals(15, ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_minutes)).getValue());
        tap(goal.findViewById(R.id.session_start_goal_next_container));
        confirm = AppHarness.next();
        confirm.findViewById(R.id.session_start_confirm_start_session).performClick();
        assertEquals(SessionActiveActivity.class, AppHarness.next().getClass());

        // The row is found through the member's active session id, so this also checks that the
        // session is recorded as active for that member.
        ACESession stored = mDb.mDBSession.getSession(mDb.mDBSession.getActiveSessionID(mMember.getID()));
        assertEquals("active", stored.getStatus());
        assertEquals("Prepare for a test", stored.getAssignment().getName());
        assertEquals("Retrieval practice", stored.getStrategy().getName());
        assertEquals("Practise test questions", stored.getGoal());
        // 1 hour and 15 minutes from the pickers give 75.
        assertEquals(75, stored.getEstimatedTime());
        assertEquals(mApp.getString(R.string.txt_active_session_notification_active_session), notificationText());
        // halfway (37.5 min), estimated time (75 min) and the settings' maximum session time (120 min)
        List<ScheduledAlarm> scheduled = scheduledAlarms();
        assertEquals(3, scheduled.size());
        // Only differences are checked, since absolute trigger times depend on the start; halfway
        // at 37.5 minutes to the estimate at 75 is 37.5 minutes, 2,250,000 ms.
        assertEquals(2250000, scheduled.get(1).triggerAtTime - scheduled.get(0).triggerAtTime);
        // From the estimate at 75 minutes to the maximum at 120 minutes is 45 minutes, 2,700,000
        // ms.
        assertEquals(2700000, scheduled.get(2).triggerAtTime - scheduled.get(1).triggerAtTime);
    }

    // Active session
    @Test
    public void activeSessionRunsAndStopsIntoTheLog() {
        // An estimate of one minute makes the later countdown run past the estimate.
        Activity active = startSession(1);
        // a second timer screen, closed again: its timer stops
        ActivityController<SessionActiveActivity> closed = Robolectric.buildActivity(SessionActiveActivity.class).setup();
        TextView closedTime = closed.get().findViewById(R.id.session_active_elapsed_time);
        // Destroying the second screen must stop its timer, so the text captured next should no
        // longer change.
        closed.pause().stop().destroy();
        String shownWhenClosed = closedTime.getText().toString();
        // the session started 90 seconds ago
        mApp.getActiveSession().setTsStart(new Date(System.currentTimeMillis() - 90000));
        // One second of looper time lets the running screen's timer tick from the new start: 90
        // seconds plus about one shows as 0:01:3x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) active.findViewById(R.id.session_active_elapsed_time)).getText().toString().startsWith("0:01:3"));
        assertEquals(shownWhenClosed, closedTime.getText().toString());
        // The sign stays hidden while the timer counts up.
        assertEquals(View.GONE, active.findViewById(R.id.session_active_elapsed_time_sign).getVisibility());

        // countdown: 30 seconds over the estimate of one minute
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_timer_type", "countdown").commit();
        active = AppHarness.launch(new Intent(mApp, SessionActiveActivity.class));
        // In countdown mode, 90 seconds elapsed minus the 60-second estimate leaves 30 seconds
        // over, shown as 0:00:3x with the sign visible.
        assertTrue(((TextView) active.findViewById(R.id.session_active_elapsed_time)).getText().toString().startsWith("0:00:3"));
        assertEquals(View.VISIBLE, active.findViewById(R.id.session_active_elapsed_time_sign).getVisibility());

        // The prepared session holds the first assignment and its first strategy, whose texts are
        // checked below.
        tap(active.findViewById(R.id.session_active_view_session_details_container));
        Activity details = AppHarness.next();
        String shown = AppHarness.texts(details);
        assertTrue(shown, shown.contains("Summary of chapter 3\n") && shown.contains("Read a chapter\n")
                && shown.contains("Spaced practice\n") && shown.contains("https://en.wikipedia.org/wiki/Spaced_repetition\n")
                && shown.contains("Videos (2)\n"));
        ImageView contentImage = details.findViewById(R.id.session_active_detail_strategy_content_image);
        // The content image arrives later than the texts, so the test waits for a drawable instead
        // of checking at once.
        AppHarness.until(() -> contentImage.getDrawable() != null);

        // The stop screen is opened from the earlier active screen, which still lies beneath the
        // details.
        tap(active.findViewById(R.id.session_active_stop_session_container));
        Activity stop = AppHarness.next();
        stop.findViewById(R.id.strategy_rating_smiley_4).performClick();
        stop.findViewById(R.id.satisfaction_with_learning_5).performClick();
        // studied_how_1 is the choice that the log later shows as Alone.
        stop.findViewById(R.id.studied_how_1).performClick();
        // The row id is read before stopping, because afterwards the app's active session is
        // inactive.
        long rowID = mApp.getActiveSession().getRowID();
        tap(stop.findViewById(R.id.session_stop_confirm_next_container));

        Activity log = AppHarness.next();
        shown = AppHarness.texts(log);
        assertTrue(shown, shown.contains("Summary of chapter 3\n") && shown.contains("Alone\n"));
        ACESession stored = mDb.mDBSession.getSession(rowID);
        assertEquals("done", stored.getStatus());
        // A positive id means the server stored the finished session.
        assertTrue(stored.getID() > 0);
        assertEquals(4, stored.getStrategyRatingSmiley());
        assertEquals("inactive", mApp.getActiveSession().getStatus());
        // Stopping cancels every scheduled session alarm and removes the notification.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(notificationText());
    }

    // Session alarms
    @Test
    public void alarmsPostTheirNotificationsWhileTheSessionIsActive() throws Exception {
        // With a 30-minute estimate, the three sorted alarms fall at 15 minutes, at 30 minutes and
        // at the maximum session time.
        startSession(30);
        List<ScheduledAlarm> scheduled = scheduledAlarms();
        int[] texts = {R.string.txt_active_session_notification_halfway_estimated_session_time,
                R.string.txt_active_session_notification_estimated_session_time_elapsed,
                R.string.txt_active_session_notification_max_session_time_elapsed};
        // Each fired alarm replaces the text of notification 1, so after each firing the text must
        // match that alarm's own message.
        for (int i = 0; i < 3; i++) {
            alarms().fireAlarm(scheduled.get(i));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mApp.getString(texts[i]), notificationText());
        }

        // an alarm that comes in once the session is no longer active posts nothing
        ACESession session = mApp.getActiveSession();
        // Marked done and written through syncWithDb without going through the stop screen.
        session.setStatus("done");
        session.syncWithDb();
        // Removes the notification, so a null text afterwards proves that the late alarm posted
        // nothing.
        mApp.dismissActiveSessionNotification(mApp, 1);
        // Sends the maximum-time alarm's PendingIntent directly, as if it arrived after the
        // session ended.
        scheduled.get(2).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notificationText());
    }

    // Rules: the goal screen's estimate checks and the stop screen's required ratings
    @Test
    public void checksKeepTheUserOnTheScreen() {
        // An estimate of 0, which is the first thing the goal screen must refuse.
        prepareSession(0);
        // With 3600 as the maximum, the checks below accept 1:00 and refuse 1:01.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_max_session_time", "3600").commit();
        Activity goal = AppHarness.launch(new Intent(mApp, SessionStartGoalActivity.class));
        View next = goal.findViewById(R.id.session_start_goal_next_container);
        tap(next);
        assertEquals(mApp.getString(R.string.error_estimated_time_obligatory), ShadowToast.getTextOfLatestToast());
        ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_hours)).setValue(1);
        ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_minutes)).setValue(1);
        tap(next);
        assertEquals(mApp.getString(R.string.error_estimated_time_max_session_time), ShadowToast.getTextOfLatestToast());
        // Neither refusal started a screen.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // exactly the maximum session time is allowed
        ((NumberPicker) goal.findViewById(R.id.session_start_estimated_time_minutes)).setValue(0);
        tap(next);
        // getNextStartedActivity consumes the intent; the confirmation screen being next shows
        // that an estimate equal to the maximum passes.
        assertEquals(SessionStartConfirmActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        Activity active = startSession(30);
        tap(active.findViewById(R.id.session_active_stop_session_container));
        Activity stop = AppHarness.next();
        next = stop.findViewById(R.id.session_stop_confirm_next_container);
        // Each tap reports only the first missing choice, in the order strategy rating, learning
        // rating, then how the user studied.
        tap(next);
        assertEquals(mApp.getString(R.string.error_strategy_rating), ShadowToast.getTextOfLatestToast());
        stop.findViewById(R.id.strategy_rating_smiley_2).performClick();
        tap(next);
        assertEquals(mApp.getString(R.string.error_learned_rating), ShadowToast.getTextOfLatestToast());
        stop.findViewById(R.id.satisfaction_with_learning_3).performClick();
        tap(next);
        assertEquals(mApp.getString(R.string.error_studied_how), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // A refused stop leaves the stored session active.
        assertEquals("active", mDb.mDBSession.getSession(mApp.getActiveSession().getRowID()).getStatus());
    }
}
