/*
 * Fills the database with finished sessions and checks the study log tab of the main screen, both
 * its summary and the per-session view with its arrows and swipes. addSession builds a finished
 * session for a member and for a strategy given by its server id, then stores it. openLog launches
 * the main screen and taps the log tab in the bottom bar that matches the member type, and shown
 * finds the fragment that the log tab currently displays. Colour checks compare a star or arrow
 * image's filter with a multiply filter of the expected colour.
 */
package nl.selsato.app;

import static nl.selsato.app.SessionTest.gesture;
import static nl.selsato.app.SessionTest.tap;
import static nl.selsato.app.SessionTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.fragment.SessionContainerFragment;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import stubserver.StubServer;

/**
 * The study log's overview statistics and each session with previous and next, in
 * MainActivity's log tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyLogTest {

    private StubServer mServer;
    private Context mContext;
    private ACEDBHelper mDb;

    @Before
    public void setUp() throws Exception {
        mServer = AppHarness.startServer(3600);
        mContext = RuntimeEnvironment.getApplication();
        mDb = new ACEDBHelper(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Stores a finished session of the member with the strategy of the given server id, as the stop
     * screen leaves it: goal "Goal START", studied alone, satisfaction with learning as given.
     */
    public static ACESession addSession(ACEDBHelper db, long memberID, long strategyID, String start, int minutes, int satisfaction) throws Exception {
        // Parsed with the pattern yyyy-MM-dd HH:mm; a start in any other form throws
        // ParseException.
        Date tsStart = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(start);
        // Stays 0 when no strategy has the given server id; when several match, the last one wins.
        long strategyRowID = 0;
        for (ACEStrategy strategy : db.mDBStrategy.getStrategies(0)) {
            strategyRowID = strategy.getID() == strategyID ? strategy.getRowID() : strategyRowID;
        }
        // The end is the start plus the minutes, computed in long milliseconds through 60000L; 90
        // minutes split into 1 hour and 30 minutes.
        ACESession session = new ACESession(RuntimeEnvironment.getApplication(), db, 0, 0, 2, "done", minutes,
                minutes / 60, minutes % 60, "Goal " + start, "yes", tsStart, new Date(tsStart.getTime() + minutes * 60000L),
                5, 5, 0, 3, satisfaction, "solo", db.mDBAssignment.getFirstAssignment("sort", "asc").getRowID(),
                strategyRowID, memberID);
        // the first sync inserts the row, the second stores the end time as stopping does
        session.syncWithDb();
        session.syncWithDb();
        return session;
    }

    private MainActivity openLog(ACEMember member) {
        MainActivity main = (MainActivity) AppHarness.launch(new Intent(mContext, MainActivity.class));
        // Members of type 2 get the gamified bottom bar, so the tab is looked up in that bar.
        View bar = main.findViewById(member.getType() == 2 ? R.id.bottomBarGamified : R.id.bottomBar);
        bar.findViewById(R.id.tab_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The view of the fragment that the log tab shows. */
    private static View shown(MainActivity main) {
        // Idling first lets pending fragment transactions finish, so the fragment found is the
        // current one.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SessionContainerFragment) {
                // The log content is a child fragment of the container fragment, so each call
                // returns whichever child now fills session_container_content.
                return fragment.getChildFragmentManager().findFragmentById(R.id.session_container_content).getView();
            }
        }
        throw new AssertionError("no log tab");
    }

    private PorterDuffColorFilter filter(int colorID) {
        // The assertions compare this with the image's filter by equality, so the mode must match
        // as well as the colour.
        return new PorterDuffColorFilter(ContextCompat.getColor(mContext, colorID), PorterDuff.Mode.MULTIPLY);
    }

    private Object colorFilter(View view, int id) {
        return ((ImageView) view.findViewById(id)).getColorFilter();
    }

    @Test
    public void overviewSumsUpTheSessionsWithStarsForTheGamifiedType() throws Exception {
        // Two members log on; the second is the one checked and expected to be of type 2.
        AppHarness.logOn("first@example.com");
        ACEMember member = AppHarness.logOn("second@example.com");
        assertEquals(2, member.getType());
        // Spaced practice 4 times, Retrieval practice twice, Concrete examples once; 30 minutes each
        long[] strategies = {1, 1, 1, 1, 2, 2, 5};
        for (int i = 0; i < strategies.length; i++) {
            // The start dates are one day apart, each session lasting 30 minutes with satisfaction
            // 4; seven sessions total 210 minutes, shown as 3:30, and average 0:30.
            addSession(mDb, member.getID(), strategies[i], "2024-03-0" + (i + 1) + " 10:00", 30, 4);
        }
        View overview = shown(openLog(member));
        String shown = texts(overview);
        assertTrue(shown, shown.contains("7 sessions\n") && shown.contains("3:30\n") && shown.contains("0:30\n")
                && shown.contains("Spaced practice\n4\n") && shown.contains("Retrieval practice\n2\n")
                && shown.contains("Concrete examples\n1\n"));
        // An average satisfaction of 4 is shown with the littlehappy drawable.
        assertEquals(R.drawable.littlehappy, shadowOf(((ImageView) overview.findViewById(R.id.session_overview_average_satisfaction)).getDrawable()).getCreatedFromResId());
        // 4 sessions: one silver star; 2 sessions: two bronze stars
        assertEquals(filter(R.color.colorStarSilver), colorFilter(overview, R.id.session_overview_top_strategy1_image_star1));
        assertEquals(filter(R.color.colorInactive), colorFilter(overview, R.id.session_overview_top_strategy1_image_star2));
        assertEquals(filter(R.color.colorStarBronze), colorFilter(overview, R.id.session_overview_top_strategy2_image_star2));
        assertEquals(filter(R.color.colorInactive), colorFilter(overview, R.id.session_overview_top_strategy2_image_star3));

        // the standard type: the count beside the name, no stars
        member = AppHarness.logOn("third@example.com");
        // A single 45-minute session gives a total and an average of 0:45 and the singular label.
        addSession(mDb, member.getID(), 3, "2024-03-01 09:00", 45, 2);
        overview = shown(openLog(member));
        shown = texts(overview);
        assertTrue(shown, shown.contains("1 session\n") && shown.contains("Elaboration (1)\n") && shown.contains("0:45\n"));
        // The standard type hides the star container.
        assertEquals(View.GONE, overview.findViewById(R.id.session_overview_top_strategy1_star_container).getVisibility());
    }

    @Test
    public void perSessionViewStepsFromTheLatestSessionToTheOthers() throws Exception {
        ACEMember member = AppHarness.logOn("sam@example.com");
        // Three sessions one day apart, lasting 30, 60 and 90 minutes; the latest is shown first.
        addSession(mDb, member.getID(), 1, "2024-03-01 09:00", 30, 4);
        addSession(mDb, member.getID(), 2, "2024-03-02 09:00", 60, 2);
        addSession(mDb, member.getID(), 3, "2024-03-03 09:00", 90, 5);
        MainActivity main = openLog(member);
        shown(main).findViewById(R.id.session_overview_view_per_session).performClick();

        View detail = shown(main);
        String shown = texts(detail);
        // The latest session uses strategy 3 and lasted 90 minutes, shown as 1:30.
        assertTrue(shown, shown.contains("Goal 2024-03-03 09:00\n") && shown.contains("Elaboration\n") && shown.contains("Alone\n") && shown.contains("1:30\n"));
        // the latest session has no next one
        assertEquals(filter(R.color.colorBackground), colorFilter(detail, R.id.session_detail_next));
        tap(detail.findViewById(R.id.session_detail_next_container));
        // Next, tapped at the latest session, leaves the same view in place.
        assertSame(detail, shown(main));

        tap(detail.findViewById(R.id.session_detail_previous_container));
        detail = shown(main);
        assertTrue(texts(detail).contains("Goal 2024-03-02 09:00\n"));
        // Swiping right, from 20 to 300, steps to the previous session, as the previous arrow
        // does.
        gesture(detail.findViewById(R.id.session_detail_content_container), 20, 300);
        detail = shown(main);
        assertTrue(texts(detail).contains("Goal 2024-03-01 09:00\n"));
        assertEquals(filter(R.color.colorBackground), colorFilter(detail, R.id.session_detail_previous));
        // Swiping left, from 300 to 20, steps forward to the next session again.
        gesture(detail.findViewById(R.id.session_detail_content_container), 300, 20);
        assertTrue(texts(shown(main)).contains("Goal 2024-03-02 09:00\n"));

        shown(main).findViewById(R.id.session_detail_view_session_overview).performClick();
        assertTrue(texts(shown(main)).contains("3 sessions\n"));
    }
}
