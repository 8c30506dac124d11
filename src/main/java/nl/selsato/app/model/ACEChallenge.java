/*
 * Represents one challenge and decides whether the active member has passed it. The constructor
 * stores the row values and then runs evaluate. Evaluate reads that member's sessions through the
 * database helper and sets the passed flag. It also fills two copies of the description with the
 * [param1] and [param2] placeholders replaced; one copy also gets a statistic in brackets. The
 * getters only return these stored results, so they reflect the database as it was at the last
 * evaluate call.
 */
package nl.selsato.app.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.selsato.app.SelsaTo;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.util.Utility;

public class ACEChallenge implements Cloneable {

    private final String LOG_TAG = ACEChallenge.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;

    private Long mRowID;
    private Long mID;
    /**
     * Selects the rule applied in evaluate; a value matching no case leaves the raw description
     * and a not-passed result.
     */
    private String mType;
    private String mName;
    private String mDescription;
    /**
     * mParam1 and mParam2 hold thresholds or record ids whose meaning depends on mType, as noted
     * at each case in evaluate.
     */
    private int mParam1;
    private int mParam2;
    private int mParam3;
    private String mImgName;
    private String mImgType;
    private int mImgSize;
    private String mImgURL;
    private String mStatus;
    private String mRemoved;
    private Long mSort;

    /**
     * Filled by evaluate: the description with placeholders replaced, and the same text with a
     * bracketed statistic appended.
     */
    private String mDescriptionEvaluated;
    private String mDescriptionEvaluatedWithStats;
    private Boolean mPassed;

    public ACEChallenge(
            Context context, ACEDBHelper dbhelper,
            Long rowid, Long id, String type, String name, String description, int param1, int param2, int param3, String imgname, String imgtype, int imgsize, String imgurl, String status, String removed, long sort) {

        mContext = context;
        mDbHelper = dbhelper;

        mRowID = rowid;
        mID = id;
        mType = type;
        mName = name;
        mDescription = description;
        mParam1 = param1;
        mParam2 = param2;
        mParam3 = param3;
        mImgName = imgname;
        mImgType = imgtype;
        mImgSize = imgsize;
        mImgURL = imgurl;
        mStatus = status;
        mRemoved = removed;
        mSort = sort;
        // Runs last because evaluate reads mType, mDescription and the parameters set above; since
        // it queries the database, the helper and an active member must be ready before
        // construction.
        this.evaluate();
    }

    public long getRowID () { return mRowID; }

    public long getID () {
        return mID;
    }

    public String getType () {
        return mType;
    }

    public String getName () {
        return mName;
    }

    public String getDescription () {
        return mDescription;
    }

    /**
     * Returns text from the last evaluate call; a null argument throws a NullPointerException when
     * unboxed.
     */
    public String getDescriptionEvaluated (Boolean withStats) {
        return ( withStats ? mDescriptionEvaluatedWithStats : mDescriptionEvaluated );
    }

    public int getParam1() {
        return mParam1;
    }

    public int getParam2() {
        return mParam2;
    }

    public int getParam3() {
        return mParam3;
    }

    public String getImgName() {
        return mImgName;
    }

    public String getImgType() {
        return mImgType;
    }

    public int getImgSize() {
        return mImgSize;
    }

    public String getImgURL() {
        return mImgURL;
    }

    /**
     * Example: id 3 and image name "badge.png" give "challenge_3_img_badge.png".
     */
    public String getImgFileName() { return "challenge_" + mID + "_img_" + mImgName; }

    public String getStatus () { return mStatus; }

    public String getRemoved () { return mRemoved; }

    public long getSort () { return mSort; }

    /**
     * Evaluate sets this to false before any case runs, and the constructor calls evaluate, so it
     * is not null once the object exists.
     */
    public Boolean getPassed() { return mPassed; }

    public void evaluate() {
        String sql;
        int val, l;
        long fk_member;

        // The application context must be SelsaTo with an active member.
        fk_member = ((SelsaTo) mContext.getApplicationContext()).getActiveMember().getID();

        // Defaults set before the switch, so an unknown type keeps the raw description and stays
        // not passed; a null mType makes the switch throw a NullPointerException.
        mDescriptionEvaluated = mDescription;
        mDescriptionEvaluatedWithStats = mDescription;
        mPassed = false;

        //noinspection Convert2Diamond
        switch (mType) {

            case "streak":
                // Longest run of consecutive study days must reach [param1]; the run still going at the last session counts too.
                sql = "SELECT ts_end FROM ACESession WHERE fk_member=" + fk_member + " ORDER BY ts_end ASC";
                // One end timestamp per session, oldest first, as text in the format that sdf
                // parses.
                String[] arrTs = mDbHelper.getCol(sql);
                l = arrTs.length;
                // Maps each run length of two or more days to how many runs of that length
                // occurred.
                Map<Integer, Integer> stks = new HashMap<Integer, Integer>();
                // The 1970 start value is far more than 48 hours before any session, so the first
                // session always takes the else branch and opens a run of 1 without storing
                // anything.
                String ts, ts_prv = "1970-01-01 00:00:00";
                int streak = 1, streaks = 0;
                int day_prv, day;
                boolean y_or_t, d_or_dp1, sm, lg;
                Calendar cal_prv = Calendar.getInstance(Locale.getDefault());
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                long diff;
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                for (int i = 0; i < l; i++) {
                    ts = arrTs[i];
                    try {
                        cal_prv.setTime(sdf.parse(ts_prv));
                        cal.setTime(sdf.parse(arrTs[i]));
                    } catch (Exception e) {
                        // On a parse failure the calendars keep their earlier values and the loop
                        // continues.
                        Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
                    }
                    day_prv = cal_prv.get(Calendar.DAY_OF_MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    // Consecutive means the day of month is equal or one higher (or the first after
                    // the last day of a month) and the sessions are under 48 hours apart. Example:
                    // 10:00 on day 5 then 20:00 on day 6 is 34 hours, which counts.
                    d_or_dp1 = (day == day_prv || day == day_prv + 1 ||
                            (day == 1 && day_prv == cal_prv.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    diff = (cal.getTimeInMillis() / 1000) - (cal_prv.getTimeInMillis() / 1000);
                    // The 48-hour limit rejects day numbers that match across months: 5 January
                    // then 5 February have equal day numbers but lie far more than 48 hours apart,
                    // so the run breaks.
                    sm = ((d_or_dp1) && diff < (2 * 24 * 60 * 60)); // same or next day -

                    // Sessions under 24 hours apart are on the same or the next day.
                    lg = (diff < (24 * 60 * 60)); // less than 24 hours apart - be forgiving!
                    y_or_t = sm || lg;
                    if (y_or_t) {
                        if (day != day_prv) {
                            // only a new calendar day extends the streak
                            streak++;
                        }
                    } else {
                        // A one-day run is never recorded, so stks holds only runs of two days or
                        // more.
                        if (streak > 1) {
                            if (stks.containsKey(streak)) {
                                stks.put(streak, stks.get(streak) + 1);
                            } else {
                                stks.put(streak, 1);
                            }
                        }
                        streak = 1;
                    }
                    ts_prv = ts;
                }
                // The last run is stored as well, even though no later session has broken it.
                if (streak > 1) {
                    stks.put(streak, stks.containsKey(streak) ? stks.get(streak) + 1 : 1);
                }
                ArrayList<String> arrStreaks = new ArrayList<String>();
                // Example: sessions on day 5 at 10:00, day 6 at 20:00 and day 8 at 09:00. The
                // second session is 34 hours and one day later, so the run becomes 2. The third is
                // 37 hours later on day 8, so the run breaks and {2=1} is stored. The final run of
                // 1 is not stored, and bigstreak ends as 2.
                int thisstreak, bigstreak = 0;
                for (Map.Entry entry : stks.entrySet()) {
                    streaks = (Integer) entry.getValue();
                    thisstreak = (Integer) entry.getKey();
                    // Each entry reads like "1 time 2 days" for one run length and its count.
                    arrStreaks.add(streaks + " time" + (streaks == 1 ? "" : "s") + " " + thisstreak + " day" + (thisstreak == 1 ? "" : "s"));
                    bigstreak = Math.max(bigstreak, thisstreak);
                }
                String stats = "";
                if (bigstreak > 0) {
                    stats = " (" + bigstreak + " day" + (bigstreak == 1 ? "" : "s") + " in a row)";
                }
                // With no run of two days bigstreak stays 0, so the challenge passes only if
                // param1 is 0 or less.
                mPassed = (bigstreak >= mParam1);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", String.valueOf(mParam1));
                // Built from the already replaced text, so the statistic follows the filled-in
                // description.
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + stats;
                break;

            case "are_you_pondering_what_im_pondering":
                // Sessions studied together using strategy [param1], at least [param2] times.
                sql = "SELECT COUNT(1) FROM ACESession WHERE fk_member=" + fk_member + " AND fk_strategy=" + mDbHelper.getOneInt("SELECT rowid FROM ACEStrategy WHERE id=" + mParam1) + " AND studied_how='together'";
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam2);
                // The placeholder shows the strategy's name, not its id.
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", mDbHelper.getOne("SELECT name FROM ACEStrategy WHERE id=" + mParam1));
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param2]", String.valueOf(mParam2));
                // Example: val 1 gives " (1 time)" and val 4 gives " (4 times)".
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " time" + (val == 1 ? "" : "s") + ")";
                break;

            case "know_it_all":
                // Total study time in seconds, compared against [param1].
                sql = "SELECT SUM(((julianday(ts_end) - julianday(ts_start)) * 86400.0)) FROM ACESession WHERE fk_member=" + fk_member;
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam1);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", String.valueOf(mParam1));
                // val / 60 is integer division, so 5459 seconds become 90 minutes before they are
                // passed to minutesToString.
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + Utility.minutesToString(Math.round(val / 60)) + " hours)";
                break;

            case "making_it_stick":
                // At least [param1] different strategies used on assignment [param2].
                sql = "SELECT COUNT(DISTINCT(fk_strategy)) FROM ACESession WHERE fk_member=" + fk_member + " AND fk_assignment=" + (mDbHelper.getOneInt("SELECT rowid FROM ACEAssignment WHERE id=" + mParam2));
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam1);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", String.valueOf(mParam1));
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param2]", mDbHelper.getOne("SELECT name FROM ACEAssignment WHERE id=" + mParam2));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " used)";
                break;

            case "lucky_number":
                // At least [param1] different strategies used.
                sql = "SELECT COUNT(DISTINCT(fk_strategy)) FROM ACESession WHERE fk_member=" + fk_member;
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam1);
                // Starts from mDescription, which still equals mDescriptionEvaluated at this
                // point.
                mDescriptionEvaluated = mDescription.replace("[param1]", String.valueOf(mParam1));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " used)";
                break;

            case "rock_star":
                // At least [param2] strategies each used in [param1] or more sessions.
                sql = "SELECT COUNT(1) FROM (SELECT DISTINCT(fk_strategy) AS fk_strategy, COUNT(1) AS c FROM ACESession WHERE fk_member=" + fk_member + " GROUP BY fk_strategy HAVING COUNT(1) >= " + mParam1 + ") t1";
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam2);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", String.valueOf(mParam1));
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param2]", String.valueOf(mParam2));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " time" + (val == 1 ? "" : "s") + ")";
                break;

            case "time_trial":
                // At least one session lasting longer than [param1] hours.
                sql = "SELECT COUNT(1) FROM ACESession WHERE fk_member=" + fk_member + " AND ROUND(((JULIANDAY(ts_end) - JULIANDAY(ts_start)) * 86400.0)) > " + (mParam1 * 3600);
                val = mDbHelper.getOneInt(sql);
                // A single qualifying session is enough; param2 plays no part in this case.
                mPassed = (val > 0);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", String.valueOf(mParam1));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " time" + (val == 1 ? "" : "s") + ")";
                break;

            case "drawn_together":
                // Sessions using strategy [param1], at least [param2] times.
                sql = "SELECT COUNT(1) FROM ACESession WHERE fk_member=" + fk_member + " AND fk_strategy=" + (mDbHelper.getOneInt("SELECT rowid FROM ACEStrategy WHERE id=" + mParam1));
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam2);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", mDbHelper.getOne("SELECT name FROM ACEStrategy WHERE id=" + mParam1));
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param2]", String.valueOf(mParam2));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " time" + (val == 1 ? "" : "s") + ")";
                break;

            case "bookworm":
                // Sessions on assignment [param1], at least [param2] times.
                sql = "SELECT COUNT(1) FROM ACESession WHERE fk_member=" + fk_member + " AND fk_assignment=" + (mDbHelper.getOneInt("SELECT rowid FROM ACEAssignment WHERE id=" + mParam1));
                val = mDbHelper.getOneInt(sql);
                mPassed = (val >= mParam2);
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param1]", mDbHelper.getOne("SELECT name FROM ACEAssignment WHERE id=" + mParam1));
                mDescriptionEvaluated = mDescriptionEvaluated.replace("[param2]", String.valueOf(mParam2));
                mDescriptionEvaluatedWithStats = mDescriptionEvaluated + " (" + val + " time" + (val == 1 ? "" : "s") + ")";
                break;
        } // END switch (mType)
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one level deep, so the copy keeps the evaluated texts and
        // passed flag as they are and shares the context and helper.
        return super.clone();
    }
}
