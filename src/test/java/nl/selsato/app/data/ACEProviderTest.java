/*
 * Uses ACEProvider through the app's ContentResolver to fix how each URI form selects rows.
 * Collection URIs return all rows. Assignment and strategy item URIs select by server id; link and
 * session URIs select by rowid; an assignment's strategies URI lists them in sort order. The tests
 * also check that update and delete add the caller's selection to the URI's key, and that unknown
 * URIs and inserts on item URIs throw UnsupportedOperationException. bulkInsert stores all
 * assignments or none, and stores nothing for members.
 */
package nl.selsato.app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.selsato.app.data.ACEContract.AssignmentEntry;
import nl.selsato.app.data.ACEContract.AssignmentStrategyEntry;
import nl.selsato.app.data.ACEContract.MemberEntry;
import nl.selsato.app.data.ACEContract.SessionEntry;
import nl.selsato.app.data.ACEContract.StrategyEntry;

/**
 * ACEProvider's URI forms, an unknown URI and bulkInsert, through the app's content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ACEProviderTest {

    /**
     * Calls go through the resolver, so the provider's URI matching is exercised just as in the
     * app's own calls.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A content row with the given id and sort and a text in every other required column. */
    private static ContentValues row(String columns, long id, long sort) {
        // Every listed column gets the text "x" so that no required column is left NULL;
        // bulkInsertStoresAllRowsOrNone shows that a missing name makes the insert fail.
        ContentValues values = new ContentValues();
        for (String column : columns.split(" ")) {
            values.put(column, "x");
        }
        values.put("id", id);
        values.put("sort", sort);
        // Status "active" is the value that the update test selects on.
        values.put("status", "active");
        values.put("removed", "no");
        return values;
    }

    private static ContentValues assignment(long id, long sort) {
        return row("name img_name img_type img_size img_url", id, sort);
    }

    private static ContentValues strategy(long id, long sort) {
        return row("name description img_name img_type img_size img_url content_img_name content_img_type "
                + "content_img_size content_img_url content_img_modified content_url", id, sort);
    }

    /** The column of every row behind the uri. */
    private long[] column(Uri uri, String column) {
        // The cursor's row count sizes the array before the loop fills it.
        try (Cursor cursor = mResolver.query(uri, new String[] {column}, null, null, null)) {
            long[] values = new long[cursor.getCount()];
            // moveToNext starts before the first row, so the loop visits every row once.
            for (int i = 0; cursor.moveToNext(); i++) {
                values[i] = cursor.getLong(cursor.getColumnIndexOrThrow(column));
            }
            return values;
        }
    }

    @Test
    public void contentRowsByIdAndOwnRowsByRowid() {
        // Assignment 42 goes in first, so its rowid is lower; the expected {7, 42} below shows
        // that the collection is not returned in insertion order.
        mResolver.insert(AssignmentEntry.CONTENT_URI, assignment(42, 2));
        mResolver.insert(AssignmentEntry.CONTENT_URI, assignment(7, 1));
        // Pairs of server id and sort: strategy 5 has sort 2, strategy 3 sort 1 and strategy 9
        // sort 3. Rowids follow insertion, so rowid 1 holds id 5.
        long[] strategies = {5, 2, 3, 1, 9, 3};
        for (int i = 0; i < strategies.length; i += 2) {
            mResolver.insert(StrategyEntry.CONTENT_URI, strategy(strategies[i], strategies[i + 1]));
        }
        // Pairs of assignment and strategy: 42 gets 5 and 3, and 7 gets 9; lastLink is the URI of
        // the 7 to 9 link.
        long[] links = {42, 5, 42, 3, 7, 9};
        Uri lastLink = null;
        for (int i = 0; i < links.length; i += 2) {
            ContentValues link = new ContentValues();
            link.put("fk_assignment", links[i]);
            link.put("fk_strategy", links[i + 1]);
            lastLink = mResolver.insert(AssignmentStrategyEntry.CONTENT_URI, link);
        }

        // collections in their default order; assignments, strategies and challenges by their id
        assertArrayEquals(new long[] {7, 42}, column(AssignmentEntry.CONTENT_URI, "id"));
        assertArrayEquals(new long[] {42}, column(AssignmentEntry.buildAssignmentUri(42), "id"));
        // Rowid 1 exists and holds id 42, but this URI selects by id, and no assignment has id 1.
        assertArrayEquals(new long[] {}, column(AssignmentEntry.buildAssignmentUri(1), "id"));
        // the strategies of one assignment (by its id), in their sort order
        assertArrayEquals(new long[] {3, 5}, column(AssignmentStrategyEntry.buildAssignmentStrategiesUri(42), "id"));
        // links and sessions by their rowid
        assertArrayEquals(new long[] {9}, column(lastLink, "fk_strategy"));
        ContentValues session = new ContentValues();
        // The id and every numeric column are set to 500, so id 500 differs from the rowid the
        // insert assigns.
        for (String column : "id estimated_time strategy_rating learned_rating satisfaction_with_progress fk_strategy fk_assignment fk_member".split(" ")) {
            session.put(column, 500);
        }
        session.put("status", "done");
        session.put("goal", "g");
        session.put("studied_how", "alone");
        Uri sessionUri = mResolver.insert(SessionEntry.CONTENT_URI, session);
        // The URI that insert returns carries the new rowid, which finds the row whose id is 500.
        assertArrayEquals(new long[] {500}, column(sessionUri, "id"));
        // A session URI takes its number as a rowid, and no session has rowid 500, so nothing
        // comes back.
        assertArrayEquals(new long[] {}, column(SessionEntry.buildSessionUri(500), "id"));

        // update and delete take the same keys, the caller's selection added to them
        ContentValues removed = new ContentValues();
        removed.put("removed", "yes");
        // Strategy 5 is active, so the key id 5 together with status inactive matches no row.
        assertEquals(0, mResolver.update(StrategyEntry.buildStrategyUri(5), removed, "status=?", new String[] {"inactive"}));
        assertEquals(1, mResolver.update(StrategyEntry.buildStrategyUri(5), removed, "status=?", new String[] {"active"}));
        // The same rowid rule applies to delete: rowid 500 does not exist, so nothing is deleted.
        assertEquals(0, mResolver.delete(SessionEntry.buildSessionUri(500), null, null));
        // strategy rowid 1 holds id 5, and no strategy has id 1
        assertEquals(0, mResolver.delete(StrategyEntry.buildStrategyUri(1), null, null));
        // Strategy id 9 is found by id, even though only rowids 1 to 3 exist.
        assertEquals(1, mResolver.delete(StrategyEntry.buildStrategyUri(9), null, null));
        assertEquals(1, mResolver.delete(sessionUri, null, null));
        // Strategy 5 was marked removed but still appears, so the collection URI does not filter
        // on removed; the order 3, 5 follows their sort values 1 and 2.
        assertArrayEquals(new long[] {3, 5}, column(StrategyEntry.CONTENT_URI, "id"));
    }

    @Test
    public void unknownUriIsRefused() {
        // The authority is the provider's own, but no URI pattern matches the path.
        Uri unknown = Uri.parse("content://nl.selsato.app/nothing");
        ContentValues values = assignment(1, 1);
        assertThrows(UnsupportedOperationException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.insert(unknown, values));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.update(unknown, values, null, null));
        assertThrows(UnsupportedOperationException.class, () -> mResolver.delete(unknown, null, null));
        // rows are inserted through a collection only
        assertThrows(UnsupportedOperationException.class, () -> mResolver.insert(AssignmentEntry.buildAssignmentUri(1), values));
    }

    @Test
    public void bulkInsertStoresAllRowsOrNone() {
        ContentValues broken = assignment(2, 2);
        // Without a name, the second row fails its insert with an SQLException.
        broken.remove("name");
        assertThrows(SQLException.class, () -> mResolver.bulkInsert(AssignmentEntry.CONTENT_URI,
                new ContentValues[] {assignment(1, 1), broken, assignment(3, 3)}));
        // The first row was inserted before the failing one, yet the table is empty, so the bulk
        // insert runs in one transaction that is rolled back as a whole.
        assertArrayEquals(new long[] {}, column(AssignmentEntry.CONTENT_URI, "id"));

        // The return value is the number of rows stored.
        assertEquals(2, mResolver.bulkInsert(AssignmentEntry.CONTENT_URI, new ContentValues[] {assignment(1, 1), assignment(3, 3)}));
        assertArrayEquals(new long[] {1, 3}, column(AssignmentEntry.CONTENT_URI, "id"));

        // members have no bulk path: nothing is stored
        assertEquals(0, mResolver.bulkInsert(MemberEntry.CONTENT_URI, new ContentValues[] {new ContentValues()}));
        // The member table is read by rowid because the empty row has no id; it stays empty,
        // matching the 0 that bulkInsert returned.
        assertArrayEquals(new long[] {}, column(MemberEntry.CONTENT_URI, "rowid"));
    }
}
