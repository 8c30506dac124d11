/*
 * Reads assignments and their strategies and turns each cursor row into an ACEAssignment that
 * carries a ready-built list of ACEStrategy objects. Most queries go through the context's
 * ContentResolver, using the assignment URI for assignment rows and a URI built from an
 * assignment's id column for its strategies. getFirstAssignment is the exception: it runs raw SQL
 * on the helper's readable database only to pick one rowid, then hands that rowid to getAssignment
 * for the full load. The helper and context given to the constructor are shared state, passed on
 * to every model object built here.
 */
package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import nl.selsato.app.data.ACEContract.AssignmentEntry;
import nl.selsato.app.data.ACEContract.AssignmentStrategyEntry;
import nl.selsato.app.model.ACEAssignment;
import nl.selsato.app.model.ACEStrategy;

/**
 * Provides quick access to the "ACEAssignment" database data
 *
 */
public class ACEDBAssignment {

    /**
     * Tag for the error lines written just before an SQLiteException is rethrown.
     */
    private final String LOG_TAG = "ACEDBAssignment";

    /**
     * Handed to every ACEAssignment and ACEStrategy built here, and also the source of the
     * readable database that getFirstAssignment queries directly.
     */
    private ACEDBHelper mDBHelper;
    /**
     * Supplies the ContentResolver for every provider query and is passed on to each model object.
     */
    private Context mContext;

    /**
     * Constructor
     * @param dbHelper Instance of our ACEDBHelper to have read/write access to our database
     */
    public ACEDBAssignment (ACEDBHelper dbHelper, Context context) {
        this.mDBHelper = dbHelper;
        this.mContext = context;
    }

    /**
     * Counts the rows whose id column equals the given id and reports true only when the count is
     * exactly one, so a count of zero and a count of two from duplicated ids both give false. The
     * id is concatenated into the selection, so id 7 becomes the selection id=7.
     */
    public boolean assignmentExists (int id) {
        boolean exists;

        try {
            // try to retrieve the assignment with the passed id
            Cursor cursor = mContext.getContentResolver().query(
                    AssignmentEntry.CONTENT_URI,
                    new String[] {"count(1) AS count"},
                    "id=" + id,
                    null,
                    null
            );

            int numRows;

            // A count query normally returns one row; an empty cursor is treated as a count of
            // zero.
            if (cursor.moveToFirst()) {
                numRows = cursor.getInt(0);
            } else {
                numRows = 0;
            }

            // close the cursor
            cursor.close();

            // if we have one row, the assignment exists
            exists = (numRows == 1);
        } catch (SQLiteException ex) {
            // Logs with the id for context, then rethrows, so callers still receive the
            // SQLiteException rather than a false result.
            Log.e(LOG_TAG, "assignmentExists(" + id + ") ERROR: " + ex.getMessage(), ex);
            throw ex;
        }

        return exists;
    }

    /**
     * Return a list of all active, not removed assignments
     * @return ArrayList [ACEAssignment]
     */
    public ArrayList<ACEAssignment> getAssignments () {

        // get all available assignments
        Cursor assignmentsCursor = mContext.getContentResolver().query(
                AssignmentEntry.CONTENT_URI,
                new String[] {},
                "removed='no' AND " +
                "status='active'",
                null,
                null
        );

        // Capacity is taken from the assignment row count; when no rows match, the method returns
        // an empty list, not null.
        ArrayList<ACEAssignment> assignments = new ArrayList<ACEAssignment>(
                assignmentsCursor.getCount()
        );

        try {
            // No sort order is passed to the query, so assignments come back in the provider's
            // order. Each assignment row triggers one more query for its strategies, so N
            // assignments cost N+1 provider queries. Strategies are looked up by the assignment's
            // id column, not by its rowid.
            while (assignmentsCursor.moveToNext()) {

                // get all strategies for the current assignment
                Cursor strategiesCursor = mContext.getContentResolver().query(
                        AssignmentStrategyEntry.buildAssignmentStrategiesUri(assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("id"))),
                        new String[] {},
                        null,
                        null,
                        null
                );

                // create a list for all strategies
                ArrayList<ACEStrategy> strategies = new ArrayList<ACEStrategy>(
                        strategiesCursor.getCount()
                );

                // The strategies cursor has its own finally so it is closed even if building a
                // strategy throws; the outer finally then closes the assignment cursor as the
                // exception leaves the loop.
                try {
                    // add all strategies to the list
                    while (strategiesCursor.moveToNext()) {
                        // Each strategy row maps column by column onto the ACEStrategy
                        // constructor, with every column looked up by name, so the provider must
                        // return all of these columns under exactly these names.
                        strategies.add(
                                new ACEStrategy(
                                        mContext,
                                        mDBHelper,
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("rowid")),
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("id")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("description")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_type")),
                                        strategiesCursor.getInt(strategiesCursor.getColumnIndex("img_size")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_type")),
                                        strategiesCursor.getInt(strategiesCursor.getColumnIndex("content_img_size")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_modified")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video1")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video2")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video3")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("status")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("removed")),
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("sort"))
                                )
                        );
                    }
                } finally {
                    strategiesCursor.close();
                }

                // The assignment is created only after its strategy list is complete, and that
                // list is handed to it. Both rowid and id are read: getAssignment selects by
                // rowid, while strategies are linked through id.
                assignments.add(
                        new ACEAssignment(
                                mContext,
                                mDBHelper,
                                assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("rowid")),
                                assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("id")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("name")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_name")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_type")),
                                assignmentsCursor.getInt(assignmentsCursor.getColumnIndex("img_size")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_url")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("status")),
                                assignmentsCursor.getString(assignmentsCursor.getColumnIndex("removed")),
                                assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("sort")),
                                strategies
                        )
                );
            }
        } finally {
            // Runs on both normal exit and exceptions, so the assignment cursor is released either
            // way.
            assignmentsCursor.close();
        }

        return assignments;
    }

    /**
     * Return one specific assignment and all its strategies
     * @param entryId Row id of the assignment (single)
     * @return ACEAssignment
     */
    public ACEAssignment getAssignment (long entryId) {

        // Stays null when no row has the given rowid, so callers must handle a null result.
        ACEAssignment assignment = null;

        // get the specific assignment
        Cursor assignmentsCursor = mContext.getContentResolver().query(
                AssignmentEntry.CONTENT_URI,
                new String[] {},
                "rowid=" + entryId,
                null,
                null
        );

        try {
            // Unlike getAssignments, the selection does not filter on removed or status, so an
            // inactive or removed assignment is still returned. A rowid matches at most one row,
            // so the loop body normally runs once; if it ran more than once, the last row would
            // overwrite the earlier ones.
            while (assignmentsCursor.moveToNext()) {

                // get all strategies for the current assignment
                Cursor strategiesCursor = mContext.getContentResolver().query(
                        AssignmentStrategyEntry.buildAssignmentStrategiesUri(assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("id"))),
                        new String[] {},
                        null,
                        null,
                        null
                );

                // create a list for all strategies
                ArrayList<ACEStrategy> strategies = new ArrayList<ACEStrategy>(
                        strategiesCursor.getCount()
                );

                // Closed in finally for the same reason as in getAssignments, before the outer
                // cursor is closed.
                try {
                    // add all strategies to the list
                    while (strategiesCursor.moveToNext()) {

                        strategies.add(
                                new ACEStrategy (
                                        mContext,
                                        mDBHelper,
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("rowid")),
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("id")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("description")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_type")),
                                        strategiesCursor.getInt(strategiesCursor.getColumnIndex("img_size")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("img_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_name")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_type")),
                                        strategiesCursor.getInt(strategiesCursor.getColumnIndex("content_img_size")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_img_modified")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video1")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video2")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("content_url_video3")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("status")),
                                        strategiesCursor.getString(strategiesCursor.getColumnIndex("removed")),
                                        strategiesCursor.getLong(strategiesCursor.getColumnIndex("sort"))
                                )
                        );
                    }
                } finally {
                    strategiesCursor.close();
                }

                // The matched row plus the strategies fetched through its id column become the
                // single returned assignment.
                assignment = new ACEAssignment(
                        mContext,
                        mDBHelper,
                        assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("rowid")),
                        assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("id")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("name")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_name")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_type")),
                        assignmentsCursor.getInt(assignmentsCursor.getColumnIndex("img_size")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("img_url")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("status")),
                        assignmentsCursor.getString(assignmentsCursor.getColumnIndex("removed")),
                        assignmentsCursor.getLong(assignmentsCursor.getColumnIndex("sort")),
                        strategies
                );
            }
        } finally {
            assignmentsCursor.close();
        }

        return assignment;
    }

    /**
     * Get the first assignment according to the given sort column and order
     * @param sortColumn Column to sort on
     * @param sortOrder  ASC or DESC
     * @return ACEAssignment The first row according to the sort
     */
    public ACEAssignment getFirstAssignment (String sortColumn, String sortOrder) {

        // default the rowEntryId
        long rowEntryId = 0;

        // open the database readable
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        // sortColumn and sortOrder are inserted into the SQL text unquoted, so sortColumn must
        // name a column of ACEAssignment and sortOrder must be ASC or DESC. For example, ("sort",
        // "ASC") produces ORDER BY a.sort ASC LIMIT 1 and picks the active, not removed row with
        // the smallest sort value. If nothing matches, rowEntryId stays 0 and getAssignment(0)
        // looks for rowid 0, which normally yields null because SQLite assigns rowids from 1.
        try {
            // do a rawQuery so we can sort on the given column
            Cursor cursor = db.rawQuery(
                    "SELECT a.rowid" +
                            " FROM ACEAssignment a " +
                            " WHERE removed = 'no'" +
                            " AND status = 'active'" +
                            "  ORDER BY a." + sortColumn + " " + sortOrder +
                            " LIMIT 1",
                    null
            );

            // get the first row entry id
            if (cursor.moveToFirst()) {
                // Only the rowid is read here; the full row and its strategies are loaded
                // afterwards by getAssignment through the content URIs.
                rowEntryId = cursor.getLong(0);
            }

            // close the cursor
            cursor.close();
        } catch (SQLiteException ex) {
            // Logs and rethrows, so an SQL error here never falls back to the default rowid 0.
            Log.e(LOG_TAG, "getFirstAssignment() ERROR: " + ex.getMessage(), ex);
            throw ex;
        }

        // return the assignment
        return getAssignment(rowEntryId);
    }

}
