package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nl.selsato.app.model.ACESession;

/**
 * Reads and navigates ACESession rows for one member or for all members. Whole rows come through
 * the content resolver. Navigation, stats and the token lookup use raw SQL on the helper's
 * readable database.
 */
public class ACEDBSession {
    private final String LOG_TAG = "ACEDBSession";

    private Context mContext;
    private ACEDBHelper mDBHelper;

    public ACEDBSession(ACEDBHelper dbhelper, Context ctx)
    {
        mDBHelper = dbhelper;
        mContext = ctx;
    }

    /**
     * Get all the sessions for the specified member, ordered by rowid (insertion date)
     *
     * @param fk_member The member for which to retrieve sessions, can be 0 for all
     * @param what Use "all" for all sessions or "not_synchronized" for the NOT-synced ones
     * @return  ArrayList<ACESession>
     */
    public ArrayList<ACESession> getSessions(long fk_member, String what)
    {
        SimpleDateFormat format_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat format_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Starting from "1=1" lets each optional filter be appended as " AND ..." without checking
        // whether a clause already exists. With fk_member 0 and any what other than
        // "not_synchronized", every session is returned.
        String whereClause = "1=1";
        if (fk_member != 0)
        {
            whereClause += " AND fk_member=" + fk_member;
        }
        // what must not be null, since equals is called on it. Any value other than
        // "not_synchronized" applies no status filter.
        if (what.equals("not_synchronized"))
        {
            // Only finished sessions whose id is still 0 count as unsynchronized. An active
            // session is left out even when its id is 0.
            whereClause += " AND (id = 0 AND status='done') ";
        }

        // Now execute the query
        Cursor sessionData = mContext.getContentResolver().query(ACEContract.SessionEntry.CONTENT_URI, new String[]{}, whereClause, new String[]{}, "rowid");

        // Easy way to convert a Cursor to an ArrayList
        ArrayList<ACESession> sessions = new ArrayList<>(sessionData.getCount());
        try {
            ACESession item;
            while(sessionData.moveToNext())
            {
                try {
                    // estimated_time is passed whole and also split by 60 into quotient and
                    // remainder, e.g. 135 gives 2 and 15. ts_start and ts_end must match
                    // "yyyy-MM-dd HH:mm:ss", or parse throws and the row fails.
                    item = new ACESession(mContext, mDBHelper,
                            sessionData.getLong(sessionData.getColumnIndex("rowid")),
                            sessionData.getLong(sessionData.getColumnIndex("id")),
                            sessionData.getInt(sessionData.getColumnIndex("type")),
                            sessionData.getString(sessionData.getColumnIndex("status")),
                            sessionData.getInt(sessionData.getColumnIndex("estimated_time")),
                            sessionData.getInt(sessionData.getColumnIndex("estimated_time")) / 60,
                            sessionData.getInt(sessionData.getColumnIndex("estimated_time")) % 60,
                            sessionData.getString(sessionData.getColumnIndex("goal")),
                            sessionData.getString(sessionData.getColumnIndex("notifications")),
                            format_datetime.parse(sessionData.getString(sessionData.getColumnIndex("ts_start"))),
                            format_datetime.parse(sessionData.getString(sessionData.getColumnIndex("ts_end"))),
                            sessionData.getInt(sessionData.getColumnIndex("strategy_rating")),
                            sessionData.getInt(sessionData.getColumnIndex("learned_rating")),
                            sessionData.getInt(sessionData.getColumnIndex("satisfaction_with_progress")),
                            sessionData.getInt(sessionData.getColumnIndex("strategy_rating_smiley")),
                            sessionData.getInt(sessionData.getColumnIndex("satisfaction_with_learning")),
                            sessionData.getString(sessionData.getColumnIndex("studied_how")),
                            sessionData.getLong(sessionData.getColumnIndex("fk_assignment")),
                            sessionData.getLong(sessionData.getColumnIndex("fk_strategy")),
                            sessionData.getLong(sessionData.getColumnIndex("fk_member"))
                    );
                } catch (Exception e) { Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage()); item = null; }
                // A row that failed to build is still added as null. The list therefore has one
                // entry per cursor row, and callers must expect null elements.
                sessions.add(item);
            }
        } finally {
            sessionData.close();
        }
        return sessions;
    }


    /**
     * Get the rowID of the active session for a member
     * @param fk_member The member to look up
     * @return The rowID of the active session, or 0 if there is none
     */
    public long getActiveSessionID(long fk_member)
    {
        // Set default return value and initialize the query
        long session_id = 0;
        try
        {
            // Query the db for the active session
            Cursor sessionData = mContext.getContentResolver().query(ACEContract.SessionEntry.CONTENT_URI,
                    new String[]{"rowid"},
                    "fk_member = " + fk_member + " AND status='active'",
                    null, null);

            // If the member has more than one active session, the first row the query returns is
            // used. The query gives no order.
            if (sessionData.moveToFirst())
            {
                session_id = sessionData.getLong(0);
            }
            sessionData.close();
        } catch (SQLiteException e) { Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage()); }

        // A result of 0 means either no active session or a logged SQLiteException. Callers cannot
        // tell the two apart.
        return session_id;
    }


    /**
     * Get the session for the specified rowID
     * @param rowID
     * @return  ACESession
     */
    public ACESession getSession(long rowID)
    {
        SimpleDateFormat format_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        ACESession session = null;

        // Now execute the query
        Cursor sessionData = mContext.getContentResolver().query(ACEContract.SessionEntry.CONTENT_URI, new String[]{}, "rowid=" + rowID, null, null);

        try {
            // When no row matches, the reads below throw, the inner catch logs it, and the method
            // returns null.
            sessionData.moveToFirst(); // Because getSession should return only one record

            try {
                session = new ACESession(mContext, mDBHelper,
                        sessionData.getLong(sessionData.getColumnIndex("rowid")),
                        sessionData.getLong(sessionData.getColumnIndex("id")),
                        sessionData.getInt(sessionData.getColumnIndex("type")),
                        sessionData.getString(sessionData.getColumnIndex("status")),
                        sessionData.getInt(sessionData.getColumnIndex("estimated_time")),
                        sessionData.getInt(sessionData.getColumnIndex("estimated_time")) / 60,
                        sessionData.getInt(sessionData.getColumnIndex("estimated_time")) % 60,
                        sessionData.getString(sessionData.getColumnIndex("goal")),
                        sessionData.getString(sessionData.getColumnIndex("notifications")),
                        format_datetime.parse(sessionData.getString(sessionData.getColumnIndex("ts_start"))),
                        format_datetime.parse(sessionData.getString(sessionData.getColumnIndex("ts_end"))),
                        sessionData.getInt(sessionData.getColumnIndex("strategy_rating")),
                        sessionData.getInt(sessionData.getColumnIndex("learned_rating")),
                        sessionData.getInt(sessionData.getColumnIndex("satisfaction_with_progress")),
                        sessionData.getInt(sessionData.getColumnIndex("strategy_rating_smiley")),
                        sessionData.getInt(sessionData.getColumnIndex("satisfaction_with_learning")),
                        sessionData.getString(sessionData.getColumnIndex("studied_how")),
                        sessionData.getLong(sessionData.getColumnIndex("fk_assignment")),
                        sessionData.getLong(sessionData.getColumnIndex("fk_strategy")),
                        sessionData.getLong(sessionData.getColumnIndex("fk_member"))
                );
            } catch (Exception e) { Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage()); session = null; }
        } finally {
            sessionData.close();
        }
        return session;
    }

    /**
     * Returns the member's session that sorts first by order_by in order_dir. Both strings are
     * inserted into the SQL as given, so order_by must be a column of ACESession and order_dir a
     * sort direction.
     */
    public ACESession getFirstSession(long fk_member, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long firstRowID = 0;

        try {
            // @todo table is hardcoded here. Can't it be replaced by a constant?
            Cursor c = db.rawQuery("SELECT rowid FROM ACESession WHERE fk_member=" + fk_member + " ORDER BY " + order_by + " " + order_dir + " LIMIT 1", null);

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                firstRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getFirstSession() ERROR: " + e.getMessage(), e);
            // Unlike getActiveSessionID, errors here are logged and then rethrown to the caller.
            throw (e);
        }

        // With no sessions, firstRowID stays 0. getSession(0) finds no row unless a rowid of 0 was
        // stored, so null is returned.
        return getSession(firstRowID);
    }

    /**
     * Returns the rowid of the neighbour before rowID in the given order, or -1 when there is
     * none. With "asc" it takes the largest smaller value. Any other order_dir is treated as
     * descending and takes the smallest larger value.
     */
    public long getPreviousSessionRowID(long fk_member, long rowID, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long previousRowID = -1;
        try {
            // First get the value of the field we want to order by
            String sql = "SELECT " + order_by + " FROM ACESession WHERE rowid=" + rowID;
            // The current row's order value is fetched first and then bound as a query argument
            // rather than inlined.
            String orderFieldValue = mDBHelper.getOne(sql);

            // The comparison is strict, so rows sharing the current value are skipped. With
            // ts_start values 09:00, 10:00 and 10:00 ascending, the previous row of either 10:00
            // row is the 09:00 row, and neither 10:00 row reaches the other.
            sql = "SELECT rowid " +
                    "FROM ACESession " +
                    "WHERE fk_member=" + fk_member +
                    " AND " +
                    order_by + (order_dir.equals("asc")?" < ":" > ") + "?" +
                    " ORDER BY " + order_by + " " + (order_dir.equals("asc")?"desc":"asc") +
                    " LIMIT 1";
            Cursor c = db.rawQuery(sql, new String[]{orderFieldValue});

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                previousRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getPreviousSessionRowID() ERROR: " + e.getMessage(), e);
            throw (e);
        }
        return previousRowID;
    }


    /**
     * Mirror of getPreviousSessionRowID. With "asc" it takes the smallest larger value, otherwise
     * the largest smaller one. It returns -1 when there is none and skips ties the same way.
     */
    public long getNextSessionRowID(long fk_member, long rowID, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long nextRowID = -1;
        try {
            // First get the value of the field we want to order by
            String sql = "SELECT " + order_by + " FROM ACESession WHERE rowid=" + rowID;
            String orderFieldValue = mDBHelper.getOne(sql);

            sql = "SELECT rowid " +
                    "FROM ACESession " +
                    "WHERE fk_member=" + fk_member +
                    " AND " +
                    order_by + (order_dir.equals("asc")?" > ":" < ") + "?" +
                    " ORDER BY " + order_by + " " + order_dir +
                    " LIMIT 1";
            Cursor c = db.rawQuery(sql, new String[]{orderFieldValue});

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                nextRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getNextSessionRowID() ERROR: " + e.getMessage(), e);
            throw (e);
        }

        return nextRowID;
    }



    /**
     * Returns total, total_study_time, average_study_time, the satisfaction totals and
     * average_satisfaction for the member. It also returns topStrategies as a list of id/count
     * maps.
     */
    public HashMap<String, Object> getSessionStats(long fk_member)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        HashMap<String, Object> retVal = new HashMap<String, Object>();

        try {
            // Get the session stats first
            String sql = "SELECT COUNT(1) AS total," +
                    "SUM(((julianday(ts_end) - julianday(ts_start)) * 86400.0)) AS total_study_time," +
                    "AVG(((julianday(ts_end) - julianday(ts_start)) * 86400.0)) AS average_study_time," +
                    "SUM(CAST(satisfaction_with_progress AS REAL)) AS total_satisfaction_with_progress, " +
                    "SUM(CAST(satisfaction_with_learning AS REAL)) AS total_satisfaction_with_learning, " +
                    "SUM(CAST(satisfaction_with_progress AS REAL)) + SUM(CAST(satisfaction_with_learning AS REAL)) AS total_satisfaction " +
                    "FROM ACESession " +
                    "WHERE fk_member=" + fk_member;

            // Study time is the julianday difference in days times 86400. For example, 10:00:00 to
            // 10:30:00 is 0.0208333 days, which is 1800 seconds. total_study_time is read with
            // getLong, so its fraction is dropped.
            Cursor c = db.rawQuery(sql, null);

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                // the total number of sessions
                retVal.put("total", c.getLong(0));
                // The total study time in seconds
                retVal.put("total_study_time", c.getLong(1));
                // The average study time in seconds
                retVal.put("average_study_time", c.getDouble(2));
                // TODO: we nu kijken hoe jezelf hebt beoordeeld WAS qua tevredenheid over strategie NU wel over eigen voortgang en leren
                retVal.put("total_satisfaction_with_progress", c.getLong(3));
                retVal.put("total_satisfaction_with_learning", c.getLong(4));
                retVal.put("total_satisfaction", c.getLong(5));
                // average_satisfaction is the per-session sum of both ratings. Progress 4 and 3
                // plus learning 5 and 2 over 2 sessions gives 14 / 2 = 7. With no sessions the
                // divisor is 0, and double division yields NaN or infinity instead of throwing.
                retVal.put("average_satisfaction", (double)c.getLong(5) / (double)c.getLong(0));
            }
            // Close the cursor
            c.close();

            // Get the top(3) used strategies
            sql = "SELECT DISTINCT(fk_strategy),COUNT(1)" +
                    "FROM ACESession " +
                    "WHERE fk_member="+fk_member+" " +
                    "GROUP BY fk_strategy " +
                    "ORDER BY COUNT(1) DESC " +
                    "LIMIT 3";
            // Fewer than three strategies gives fewer entries. Strategies with equal counts come
            // back in no defined order.
            c = db.rawQuery(sql, null);

            // Add them to a temporary ArrayList and when done, add it to retval
            ArrayList<HashMap<String,Long>> tmp = new ArrayList<HashMap<String,Long>>();
            // Loop through all found rows
            while (c.moveToNext()) {
                HashMap<String,Long> record = new HashMap<String,Long>();
                record.put("id", c.getLong(0));
                record.put("count", c.getLong(1));
                tmp.add(record);
            }
            c.close();
            // topStrategies is always put, as an empty list when the member has no sessions.
            retVal.put("topStrategies", tmp);

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getSessionStats() ERROR: " + e.getMessage(), e);
            throw (e);
        }

        return retVal;
    }

    public String getSessionMemberToken(long fkSession)
    {
        String token = "";
        // The session is matched by its rowid, but its fk_member is compared with the member's id
        // column, not the member's rowid.
        String sql = "SELECT m.token FROM ACESession ses, ACEMember m WHERE ses.fk_member = m.id AND ses.rowid = "+fkSession;
        token = mDBHelper.getOne(sql);

        return token;
    }
}
