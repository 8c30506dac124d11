package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

/**
 * Reads ACEStrategy rows and moves between them in a chosen order. It can be limited to strategies
 * linked to an assignment through ACEAssignmentStrategy.
 */
public class ACEDBStrategy {
    private final String LOG_TAG = ACEDBStrategy.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDBHelper;


    /**
     * Constructor to make a new object
     * @param dbhelper
     * @param ctx
     */
    public ACEDBStrategy(ACEDBHelper dbhelper, Context ctx)
    {
        mDBHelper = dbhelper;
        mContext = ctx;
    }

    /**
     * Check if a strategy exists
     * @param id
     * @return
     */
    public boolean strategyExists(int id)
    {
        int cnt = 0;

        try {
            Cursor c = mContext.getContentResolver().query(
                    ACEContract.StrategyEntry.CONTENT_URI,
                    new String[]{"count(1) AS count"},
                    "id=" + id,
                    null, null);

            if (c.moveToFirst())
            {
                cnt = c.getInt(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG,"strategyExists("+id+") ERROR: " + e.getMessage(), e);
            throw (e);
        }

        // True only when exactly one row has this id. No row and duplicate ids both give false.
        return cnt == 1;
    }

    /**
     * Get all the strategy objects in an ArrayList
     * @param assignment_id If not 0 it will only return the strategies for this assignment ID
     * @return
     */
    public ArrayList<ACEStrategy> getStrategies(long assignment_id)
    {
        // Both branches keep only strategies with removed 'no' and status 'active'. The assignment
        // branch applies that filter during the id lookup and then loads the full rows by id.
        Cursor strategyData;
        // If the assignment_id==0 we will return all strategies
        if (assignment_id == 0) {
            strategyData = mContext.getContentResolver().query(
                    ACEContract.StrategyEntry.CONTENT_URI,
                    new String[]{},
                    "removed='no' AND " +
                            "status='active'",
                    null, null);
        } else {
            String sql = "SELECT " +
                    " strategy.id " +
                    "FROM " +
                    "ACEStrategy strategy, " +
                    "ACEAssignmentStrategy link " +
                    "WHERE " +
                    " link.fk_strategy=strategy.id AND " +
                    " link.fk_assignment=" + assignment_id + " AND " +
                    " strategy.removed='no' AND " +
                    " strategy.status='active' " +
                    "";
            String[] strategy_ids = mDBHelper.getCol(sql);
            // An empty link set becomes "id IN (-1)" instead of an empty list. The result is then
            // empty unless a strategy has id -1.
            sql = "id IN (" + ((strategy_ids.length>0)?Utility.implode(",", strategy_ids):"-1") + ")";
            strategyData = mContext.getContentResolver().query(
                    ACEContract.StrategyEntry.CONTENT_URI,
                    new String[] {},
                    sql,
                    null, null);
        }

        // Easy way to convert a Cursor to an ArrayList
        ArrayList<ACEStrategy> strategies = new ArrayList<ACEStrategy>(strategyData.getCount());
        try {
            while(strategyData.moveToNext()) {
                // There is no per-row catch here, unlike getSessions. A failing row aborts the
                // whole call, and the finally still closes the cursor.
                ACEStrategy item = new ACEStrategy(
                        this.mContext,
                        this.mDBHelper,
                        strategyData.getLong(strategyData.getColumnIndex("rowid")),
                        strategyData.getLong(strategyData.getColumnIndex("id")),
                        strategyData.getString(strategyData.getColumnIndex("name")),
                        strategyData.getString(strategyData.getColumnIndex("description")),
                        strategyData.getString(strategyData.getColumnIndex("img_name")),
                        strategyData.getString(strategyData.getColumnIndex("img_type")),
                        strategyData.getInt(strategyData.getColumnIndex("img_size")),
                        strategyData.getString(strategyData.getColumnIndex("img_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_name")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_type")),
                        strategyData.getInt(strategyData.getColumnIndex("content_img_size")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_modified")),
                        strategyData.getString(strategyData.getColumnIndex("content_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video1")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video2")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video3")),
                        strategyData.getString(strategyData.getColumnIndex("status")),
                        strategyData.getString(strategyData.getColumnIndex("removed")),
                        strategyData.getLong(strategyData.getColumnIndex("sort"))
                );
                strategies.add(item);
            }
        } finally {
            strategyData.close();
        }

        return strategies;
    }

    /**
     * Get the strategy for the specified rowID
     * @param rowID
     * @return  ACEStrategy
     */
    public ACEStrategy getStrategy(long rowID)
    {
        ACEStrategy strategy = null;
        Cursor strategyData = mContext.getContentResolver().query(ACEContract.StrategyEntry.CONTENT_URI,
                new String[]{}, "rowid=" + rowID,
                null, null
        );

        try {
            // rowid is unique, so at most one row is read. null is returned when rowID does not
            // exist.
            while(strategyData.moveToNext()) {
                strategy = new ACEStrategy(
                        this.mContext,
                        this.mDBHelper,
                        strategyData.getLong(strategyData.getColumnIndex("rowid")),
                        strategyData.getLong(strategyData.getColumnIndex("id")),
                        strategyData.getString(strategyData.getColumnIndex("name")),
                        strategyData.getString(strategyData.getColumnIndex("description")),
                        strategyData.getString(strategyData.getColumnIndex("img_name")),
                        strategyData.getString(strategyData.getColumnIndex("img_type")),
                        strategyData.getInt(strategyData.getColumnIndex("img_size")),
                        strategyData.getString(strategyData.getColumnIndex("img_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_name")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_type")),
                        strategyData.getInt(strategyData.getColumnIndex("content_img_size")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_img_modified")),
                        strategyData.getString(strategyData.getColumnIndex("content_url")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video1")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video2")),
                        strategyData.getString(strategyData.getColumnIndex("content_url_video3")),
                        strategyData.getString(strategyData.getColumnIndex("status")),
                        strategyData.getString(strategyData.getColumnIndex("removed")),
                        strategyData.getLong(strategyData.getColumnIndex("sort"))
                );
            }
        } finally {
            strategyData.close();
        }
        return strategy;
    }



    /**
     * Returns the strategy that sorts first by order_by in order_dir, or null when none qualifies.
     * Both strings go into the SQL as given, and order_by is prefixed with the s alias.
     */
    public ACEStrategy getFirstStrategy(long assignment_id, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long firstRowID = 0;

        try {
            String sql = "";
            // If the assignment_id==0 we will return all strategies
            if (assignment_id == 0) {
                sql = " WHERE removed='no' AND status='active'";
            } else {
                // First we need to retrieve all strategy ids
                String[] strategy_ids = mDBHelper.getCol("SELECT fk_strategy FROM ACEAssignmentStrategy WHERE fk_assignment=" + assignment_id);
                // Link rows hold strategy ids, so they are matched against s.id, not s.rowid. "-1"
                // stands in for an assignment with no links, so nothing matches.
                sql = " WHERE removed='no' AND status='active' AND s.id IN (" + ((strategy_ids.length>0)?Utility.implode(",", strategy_ids):"-1") + ")";
            }

            sql = "SELECT s.rowid " +
                    "FROM ACEStrategy s " +
                    // the where clause
                    sql +
                    // the order by clause
                    " ORDER BY s." + order_by + " " + order_dir +
                    // finally the limit to one result
                    " LIMIT 1";

            Cursor c = db.rawQuery(sql, null);

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                firstRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getFirstStrategy() ERROR: " + e.getMessage(), e);
            throw (e);
        }

        // With no match, firstRowID stays 0 and getStrategy(0) normally returns null.
        return getStrategy(firstRowID);
    }

    /**
     * Returns the rowid of the neighbour before rowID among active, not-removed strategies,
     * optionally limited to the assignment's links. It returns -1 when there is none.
     */
    public long getPreviousStrategyRowID(long rowID, long assignment_id, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long previousRowID = -1;
        try {
            // First get the value of the field we want to order by
            String sql = "SELECT " + order_by + " FROM ACEStrategy WHERE rowid=" + rowID;
            // Unlike the session version, the order value is read as an int and inlined, so
            // order_by must name a numeric column. The value is read from rowID even if that
            // strategy is removed or inactive; only the candidates are filtered.
            int orderFieldValue = mDBHelper.getOneInt(sql);

            // The direction inside the AND part depends on the order dir
            sql = " WHERE removed='no' AND status='active' AND " + order_by + (order_dir.equals("asc")?" < ":" > ") + orderFieldValue;

            // If the assignment_id==0 we will return all strategies
            if (assignment_id != 0) {
                // First we need to retrieve all strategy ids
                String[] strategy_ids = mDBHelper.getCol("SELECT fk_strategy FROM ACEAssignmentStrategy WHERE fk_assignment=" + assignment_id);
                // We should also have an assignment filter
                sql += " AND id IN (" + ((strategy_ids.length>0)?Utility.implode(",", strategy_ids):"-1") + ")";
            }
            // Now build the final query
            sql = "SELECT rowid FROM ACEStrategy" +
                    sql +
                    // the order by clause
                    " ORDER BY " + order_by + " " + (order_dir.equals("asc")?"desc":"asc") +
                    // finally the limit to one result
                    " LIMIT 1";

            Cursor c = db.rawQuery(sql, null);

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                previousRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getPreviousStrategyRowID() ERROR: " + e.getMessage(), e);
            throw (e);
        }
        return previousRowID;
    }


    /**
     * Mirror of getPreviousStrategyRowID. With "asc" it takes the smallest larger value, otherwise
     * the largest smaller one. It returns -1 when there is none.
     */
    public long getNextStrategyRowID(long rowID, long assignment_id, String order_by, String order_dir)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        long nextRowID = -1;
        try {
            // First get the value of the field we want to order by
            String sql = "SELECT " + order_by + " FROM ACEStrategy WHERE rowid=" + rowID;
            // As in getPreviousStrategyRowID, the value is read as an int and inlined, and equal
            // values are skipped.
            int orderFieldValue = mDBHelper.getOneInt(sql);

            // The direction inside the AND part depends on the order dir
            sql = " WHERE removed='no' AND status='active' AND " + order_by + (order_dir.equals("asc")?" > ":" < ") + orderFieldValue;

            // If the assignment_id==0 we will return all strategies
            if (assignment_id != 0) {
                // First we need to retrieve all strategy ids
                String[] strategy_ids = mDBHelper.getCol("SELECT fk_strategy FROM ACEAssignmentStrategy WHERE fk_assignment=" + assignment_id);
                // We should also have an assignment filter
                sql += " AND id IN (" + ((strategy_ids.length>0)?Utility.implode(",", strategy_ids):"-1") + ")";
            }
            // Now build the final query
            sql = "SELECT rowid" +
                    " FROM ACEStrategy" +
                    sql +
                    // the order by clause
                    " ORDER BY " + order_by + " " + order_dir +
                    // finally the limit to one result
                    " LIMIT 1";
            Cursor c = db.rawQuery(sql, null);

            // If my query returned a row, take the first value
            if (c.moveToFirst()) {
                nextRowID = c.getLong(0);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getNextStrategyRowID() ERROR: " + e.getMessage(), e);
            throw (e);
        }

        return nextRowID;
    }

}
