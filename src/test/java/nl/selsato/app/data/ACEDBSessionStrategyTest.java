/*
 * Checks the session and strategy queries that the study log and strategy screens use, against
 * strategies synchronised from a local stub server. Each test starts its own server, opens a
 * database helper and logs on one member whose sessions must never show up in another member's
 * results. Sessions are added through StudyLogTest.addSession with a strategy id, start time,
 * minutes and a rating. Strategy row ids are looked up by server id because the queries return row
 * ids. Neighbour lookups are probed around rows that share the value they are ordered by.
 */
package nl.selsato.app.data;

import static nl.selsato.app.StudyLogTest.addSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.selsato.app.AppHarness;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import stubserver.StubServer;

/**
 * The rules that the study log and the strategy screens rest on: a member's session statistics,
 * the previous and next session or strategy in their order (with ties), and the first by order.
 */
@RunWith(RobolectricTestRunner.class)
public class ACEDBSessionStrategyTest {

    /**
     * Each test starts and stops its own server.
     */
    private StubServer mServer;
    private ACEDBHelper mDb;
    /**
     * This member owns sessions that lie between the tested member's sessions in time or that add
     * to their totals; they must be ignored.
     */
    private ACEMember mOther;

    @Before
    public void setUp() throws Exception {
        // The server must run before logOn, whose synchronisation fills the strategy table that
        // strategyRows reads.
        mServer = AppHarness.startServer(3600);
        mDb = new ACEDBHelper(RuntimeEnvironment.getApplication());
        mOther = AppHarness.logOn("other@example.com");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Row ids of the synchronised strategies, by server id. */
    private long[] strategyRows() {
        // Indexed by server id, so ids 1 to 5 fit and slot 0 stays unused; a synchronised id of 6
        // or more would overflow the array.
        long[] rows = new long[6];
        for (ACEStrategy strategy : mDb.mDBStrategy.getStrategies(0)) {
            rows[(int) strategy.getID()] = strategy.getRowID();
        }
        return rows;
    }

    @Test
    public void statisticsSumUpOnlyTheMembersSessions() throws Exception {
        // The other member's two 120-minute sessions must not add to any total below.
        addSession(mDb, mOther.getID(), 4, "2024-03-01 08:00", 120, 1);
        addSession(mDb, mOther.getID(), 4, "2024-03-02 08:00", 120, 1);
        // A fresh member with no sessions gets a total of 0 and an empty list of top strategies,
        // not null.
        long member = AppHarness.logOn("sam@example.com").getID();
        Map<String, Object> stats = mDb.mDBSession.getSessionStats(member);
        assertEquals(0L, stats.get("total"));
        assertTrue(((List<?>) stats.get("topStrategies")).isEmpty());

        // strategy 1 three times, 2 twice, 3 and 5 once: 180 minutes, satisfaction 23 + 3
        addSession(mDb, member, 1, "2024-03-01 10:00", 30, 4);
        addSession(mDb, member, 1, "2024-03-02 10:00", 45, 2);
        addSession(mDb, member, 1, "2024-03-03 10:00", 15, 5);
        // Only this session also sets satisfaction with progress, to 3. Added to the 4+2+5+3+3+3+3
        // = 23 from the last arguments, that gives the 26 checked below.
        ACESession session = addSession(mDb, member, 2, "2024-03-04 10:00", 20, 3);
        session.setSatisfactionWithProgress(3);
        // Without syncWithDb the extra rating stays in memory, and the average would come out as
        // 23/7.
        session.syncWithDb();
        addSession(mDb, member, 2, "2024-03-05 10:00", 40, 3);
        addSession(mDb, member, 3, "2024-03-06 10:00", 10, 3);
        addSession(mDb, member, 5, "2024-03-07 10:00", 20, 3);
        stats = mDb.mDBSession.getSessionStats(member);
        assertEquals(7L, stats.get("total"));
        // The 180 minutes are 30+45+15+20+40+10+20; times 60 that is 10800, so the total is kept
        // in seconds.
        assertEquals(10800L, stats.get("total_study_time"));
        assertEquals(10800 / 7.0, (Double) stats.get("average_study_time"), 0.01);
        assertEquals(26 / 7.0, (Double) stats.get("average_satisfaction"), 0.001);
        @SuppressWarnings("unchecked")
        List<HashMap<String, Long>> top = (List<HashMap<String, Long>>) stats.get("topStrategies");
        long[] rows = strategyRows();
        // Four strategies were used but only three come back, most used first; strategies 3 and 5
        // tie at one use each, so only the count of the third entry is checked.
        assertEquals(3, top.size());
        assertEquals(rows[1], (long) top.get(0).get("id"));
        assertEquals(3L, (long) top.get(0).get("count"));
        assertEquals(rows[2], (long) top.get(1).get("id"));
        assertEquals(1L, (long) top.get(2).get("count"));
    }

    @Test
    public void sessionNeighboursFollowTheStartTimeOfTheMembersSessions() throws Exception {
        // At 10:30 this session falls between the tested member's 10:00 and 11:00 sessions, so a
        // lookup that ignored the member would return it.
        addSession(mDb, mOther.getID(), 1, "2024-03-01 10:30", 30, 3);
        long member = AppHarness.logOn("sam@example.com").getID();
        // Sessions are inserted out of time order, so their row ids (a, d, b, c) differ from their
        // start order (a, then b and c tied at 10:00, then d).
        long a = addSession(mDb, member, 1, "2024-03-01 09:00", 30, 3).getRowID();
        long d = addSession(mDb, member, 1, "2024-03-01 11:00", 30, 3).getRowID();
        long b = addSession(mDb, member, 1, "2024-03-01 10:00", 30, 3).getRowID();
        long c = addSession(mDb, member, 2, "2024-03-01 10:00", 30, 3).getRowID();
        ACEDBSession sessions = mDb.mDBSession;

        // -1 means there is no session before or after.
        assertEquals(-1, sessions.getPreviousSessionRowID(member, a, "ts_start", "asc"));
        long afterA = sessions.getNextSessionRowID(member, a, "ts_start", "asc");
        // The order between the tied b and c is not fixed, so either may follow a.
        assertTrue(afterA == b || afterA == c);
        // sessions that start at the same time lead on to their neighbours, never to themselves
        for (long tie : new long[]{b, c}) {
            // A tied session skips its twin in both directions, so previous and next only reach
            // rows that start strictly earlier or later.
            assertEquals(a, sessions.getPreviousSessionRowID(member, tie, "ts_start", "asc"));
            assertEquals(d, sessions.getNextSessionRowID(member, tie, "ts_start", "asc"));
        }
        assertEquals(-1, sessions.getNextSessionRowID(member, d, "ts_start", "asc"));
        // getFirstSession takes the first row in the given direction, so descending by start gives
        // the latest session, d.
        assertEquals(d, sessions.getFirstSession(member, "ts_start", "desc").getRowID());
        assertEquals(a, sessions.getFirstSession(member, "ts_start", "asc").getRowID());
    }

    @Test
    public void strategyNeighboursAndFirstFollowTheSortOfTheActiveStrategies() throws Exception {
        long[] rows = strategyRows();
        ACEDBStrategy strategies = mDb.mDBStrategy;
        // the first of an assignment's strategies (assignment 1 has 1, 3, 5; assignment 3 has 3, 5)
        assertEquals(rows[3], strategies.getFirstStrategy(3, "sort", "asc").getRowID());
        // Ascending on assignment 3 gives strategy 3, and descending on assignment 1 gives
        // strategy 5, so among these the synchronised sort values rise with the ids.
        assertEquals(rows[5], strategies.getFirstStrategy(1, "sort", "desc").getRowID());

        // strategy 4 gets the sort of strategy 2, strategy 3 is removed
        ContentValues values = new ContentValues();
        values.put("sort", 2);
        // The update goes straight to the table; strategy 4 now shares its sort value with
        // strategy 2.
        mDb.getWritableDatabase().update("ACEStrategy", values, "id=?", new String[]{"4"});
        values = new ContentValues();
        values.put("removed", "yes");
        // Marking strategy 3 as removed takes it out of the first-of and neighbour lookups below.
        mDb.getWritableDatabase().update("ACEStrategy", values, "id=?", new String[]{"3"});
        // With strategy 3 removed, strategy 5 is the only active one left for assignment 3.
        assertEquals(rows[5], strategies.getFirstStrategy(3, "sort", "asc").getRowID());

        // The active order is now 1, then 2 and 4 tied, then 5, so strategy 1 has no previous
        // strategy.
        assertEquals(-1, strategies.getPreviousStrategyRowID(rows[1], 0, "sort", "asc"));
        long afterFirst = strategies.getNextStrategyRowID(rows[1], 0, "sort", "asc");
        assertTrue(afterFirst == rows[2] || afterFirst == rows[4]);
        for (int tie : new int[]{2, 4}) {
            assertEquals(rows[1], strategies.getPreviousStrategyRowID(rows[tie], 0, "sort", "asc"));
            // Both tied strategies skip each other and reach strategy 5, as tied sessions do.
            assertEquals(rows[5], strategies.getNextStrategyRowID(rows[tie], 0, "sort", "asc"));
        }
        assertEquals(-1, strategies.getNextStrategyRowID(rows[5], 0, "sort", "asc"));
    }
}
