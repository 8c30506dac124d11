package nl.selsato.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.selsato.app.AppHarness;
import nl.selsato.app.data.ACEContract.SessionEntry;
import nl.selsato.app.data.ACEDBHelper;
import stubserver.StubServer;

/**
 * ACEChallenge.evaluate: each challenge type against the active member's sessions, passed and not
 * passed, with the stand-in's content.
 */
@RunWith(RobolectricTestRunner.class)
public class ACEChallengeTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHarness.startServer(3600);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Stores a finished session that is not sent yet, on the assignment and strategy with the given
     * server ids, and returns its rowid.
     */
    public static long addSession(long memberID, String start, String end, long assignmentID, long strategyID, String how) {
        Context context = RuntimeEnvironment.getApplication();
        ACEDBHelper helper = new ACEDBHelper(context);
        String[] fields = {"id", "0", "status", "done", "estimated_time", "60", "goal", "Read", "ts_start", start,
                "ts_end", end, "strategy_rating", "3", "learned_rating", "3", "satisfaction_with_progress", "3",
                "studied_how", how, "fk_member", String.valueOf(memberID),
                "fk_assignment", helper.getOne("SELECT rowid FROM ACEAssignment WHERE id=" + assignmentID),
                "fk_strategy", helper.getOne("SELECT rowid FROM ACEStrategy WHERE id=" + strategyID)};
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        return ContentUris.parseId(context.getContentResolver().insert(SessionEntry.CONTENT_URI, values));
    }

    @Test
    public void eachTypePassedAndNotPassed() throws Exception {
        long member = AppHarness.logOn("challenger@example.org").getID();
        // two days in a row, a gap, then three days in a row still going at the last session
        addSession(member, "2024-03-01 10:00:00", "2024-03-01 11:00:00", 1, 1, "together");
        addSession(member, "2024-03-02 10:00:00", "2024-03-02 10:30:00", 2, 2, "alone");
        addSession(member, "2024-03-05 09:00:00", "2024-03-05 11:30:00", 1, 1, "together");
        addSession(member, "2024-03-06 09:00:00", "2024-03-06 09:30:00", 1, 3, "alone");
        addSession(member, "2024-03-07 20:00:00", "2024-03-07 20:30:00", 1, 1, "alone");
        // another member's session counts for nobody else
        addSession(member + 1, "2024-03-03 10:00:00", "2024-03-03 15:00:00", 3, 4, "together");

        Object[][] cases = {
                {"streak", 3, 0, true}, {"streak", 4, 0, false},
                {"lucky_number", 3, 0, true}, {"lucky_number", 4, 0, false},
                // 5 hours in seconds
                {"know_it_all", 18000, 0, true}, {"know_it_all", 18001, 0, false},
                // strategies used for assignment 1
                {"making_it_stick", 2, 1, true}, {"making_it_stick", 3, 1, false},
                // strategies used at least 3 times
                {"rock_star", 3, 1, true}, {"rock_star", 3, 2, false},
                // a session longer than 2 hours
                {"time_trial", 2, 0, true}, {"time_trial", 3, 0, false},
                // strategy 1 used
                {"drawn_together", 1, 3, true}, {"drawn_together", 1, 4, false},
                // assignment 1 studied
                {"bookworm", 1, 4, true}, {"bookworm", 1, 5, false},
                // strategy 1 used together
                {"are_you_pondering_what_im_pondering", 1, 2, true}, {"are_you_pondering_what_im_pondering", 1, 3, false}};
        Context context = RuntimeEnvironment.getApplication();
        ACEDBHelper helper = new ACEDBHelper(context);
        for (Object[] c : cases) {
            ACEChallenge challenge = new ACEChallenge(context, helper, 1L, 1L, (String) c[0], "Name", "[param1]/[param2]",
                    (Integer) c[1], (Integer) c[2], 0, "", "", 0, "", "active", "no", 1);
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], challenge.getPassed());
            if (c[0].equals("streak") && (Boolean) c[3]) {
                assertEquals("3/[param2] (3 days in a row)", challenge.getDescriptionEvaluated(true));
            } else if (c[0].equals("bookworm") && (Boolean) c[3]) {
                assertEquals("Read a chapter/4 (4 times)", challenge.getDescriptionEvaluated(true));
            }
        }
    }

    @Test
    public void streakGoesOnOverTheEndOfAMonth() throws Exception {
        long member = AppHarness.logOn("months@example.org").getID();
        // the last day of February, then the first of March, 36 hours apart
        addSession(member, "2024-02-29 08:00:00", "2024-02-29 08:30:00", 1, 1, "alone");
        addSession(member, "2024-03-01 20:00:00", "2024-03-01 20:30:00", 1, 1, "alone");
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ACEChallenge(context, new ACEDBHelper(context), 1L, 1L, "streak", "Name", "[param1]",
                2, 0, 0, "", "", 0, "", "active", "no", 1).getPassed());
    }
}
