/*
 * Reads challenges through the challenge content URI and turns cursor rows into ACEChallenge
 * objects, each given the shared context and database helper. challengeExists counts rows by id,
 * getChallenges lists the active, not removed ones, and getChallenge fetches one by rowid without
 * any status filter. Each method runs its own query and closes its own cursor, so calls can be
 * made in any order.
 */
package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import nl.selsato.app.data.ACEContract.ChallengeEntry;
import nl.selsato.app.model.ACEChallenge;

/**
 * Every query goes through the context's ContentResolver; the helper is never queried here and is
 * only passed on to the ACEChallenge objects it builds.
 */
public class ACEDBChallenge {

    private final String LOG_TAG = "ACEDBChallenge";
    private ACEDBHelper mDBHelper;
    private Context mContext;

    /**
     * Neither argument is checked, so a null context only fails at the first query.
     */
    public ACEDBChallenge (ACEDBHelper dbHelper, Context context) {
        this.mDBHelper = dbHelper;
        this.mContext = context;
    }

    /**
     * Check if a certain challenge by given id exists
     * @param id Id of the challenge to check
     * @return boolean
     */
    public boolean challengeExists (int id) {
        // True only when exactly one row has this id; zero rows and duplicated ids both give
        // false.
        boolean exists;

        try {
            // try to retrieve the challenge with the passed id
            Cursor cursor = mContext.getContentResolver().query(
                    ChallengeEntry.CONTENT_URI,
                    new String[]{"count(1) AS count"},
                    "id=" + id,
                    null,
                    null
            );

            int numRows;

            // An empty cursor from the count query is treated as a count of zero.
            if (cursor.moveToFirst()) {
                numRows = cursor.getInt(0);
            } else {
                numRows = 0;
            }

            // close the cursor
            cursor.close();

            // if we have one row, the challenge exists
            exists = (numRows == 1);
        } catch (SQLiteException ex) {
            // The id is logged for context and the exception is rethrown, so a database error is
            // never reported as false.
            Log.e(LOG_TAG, "challengeExists(" + id + ") ERROR: " + ex.getMessage(), ex);
            throw ex;
        }

        return exists;
    }

    /**
     * Return a list of all active, not removed challenges
     * @return ArrayList [ACEChallenge]
     */
    public ArrayList<ACEChallenge> getChallenges () {

        // get all challenges
        Cursor cursor = mContext.getContentResolver().query(
                ChallengeEntry.CONTENT_URI,
                new String[] {},
                "removed='no' AND " +
                "status='active'",
                null,
                null
        );

        // Sized from the row count; no matching rows gives an empty list, not null.
        ArrayList<ACEChallenge> challenges = new ArrayList<ACEChallenge>(
                cursor.getCount()
        );

        try {
            while (cursor.moveToNext()) {
                // Each row becomes one ACEChallenge, with param1 to param3 read as ints. No sort
                // order is passed, so the list follows the provider's order.
                challenges.add(new ACEChallenge(
                        mContext,
                        mDBHelper,
                        cursor.getLong(cursor.getColumnIndex("rowid")),
                        cursor.getLong(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getInt(cursor.getColumnIndex("param1")),
                        cursor.getInt(cursor.getColumnIndex("param2")),
                        cursor.getInt(cursor.getColumnIndex("param3")),
                        cursor.getString(cursor.getColumnIndex("img_name")),
                        cursor.getString(cursor.getColumnIndex("img_type")),
                        cursor.getInt(cursor.getColumnIndex("img_size")),
                        cursor.getString(cursor.getColumnIndex("img_url")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getString(cursor.getColumnIndex("removed")),
                        cursor.getLong(cursor.getColumnIndex("sort"))
                ));
            }
        } finally {
            // Closed in finally so the cursor is released even if building a challenge throws.
            cursor.close();
        }

        return challenges;
    }

    /**
     * Return one specific challenge
     * @param entryId Row id of the challenge (single)
     * @return ACEChallenge
     */
    public ACEChallenge getChallenge (long entryId) {

        // Remains null when no row has the given rowid.
        ACEChallenge challenge = null;

        // get the specific challenge
        Cursor challengeCursor = mContext.getContentResolver().query(
                ChallengeEntry.CONTENT_URI,
                new String[] {},
                "rowid=" + entryId,
                null,
                null
        );

        try {
            // This selection does not filter on removed or status, so inactive or removed
            // challenges are returned too. If several rows matched, the last one would be kept.
            while (challengeCursor.moveToNext()) {
                challenge = new ACEChallenge(
                        mContext,
                        mDBHelper,
                        challengeCursor.getLong(challengeCursor.getColumnIndex("rowid")),
                        challengeCursor.getLong(challengeCursor.getColumnIndex("id")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("type")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("name")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("description")),
                        challengeCursor.getInt(challengeCursor.getColumnIndex("param1")),
                        challengeCursor.getInt(challengeCursor.getColumnIndex("param2")),
                        challengeCursor.getInt(challengeCursor.getColumnIndex("param3")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("img_name")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("img_type")),
                        challengeCursor.getInt(challengeCursor.getColumnIndex("img_size")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("img_url")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("status")),
                        challengeCursor.getString(challengeCursor.getColumnIndex("removed")),
                        challengeCursor.getLong(challengeCursor.getColumnIndex("sort"))
                );
            }
        } finally {
            challengeCursor.close();
        }

        return challenge;
    }
}
