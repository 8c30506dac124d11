/*
 * Represents one study session row in memory and moves it to and from the session table through
 * the app's content provider. The constructor takes every column value, then loads the linked
 * assignment and strategy objects through the database helper. It also mirrors both timestamps
 * into Calendar objects, which the timestamp setters keep in step. Most setters change memory
 * only. setID writes to the provider at once, and syncWithDb either inserts the whole session or
 * updates its evaluation fields, depending on whether a row for mRowID already exists.
 */
package nl.selsato.app.model;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.selsato.app.data.ACEContract;
import nl.selsato.app.data.ACEDBHelper;

public class ACESession implements Cloneable {
    private final String LOG_TAG = "ACESession";
    private Context mContext;
    private ACEDBHelper mDbHelper;

    /**
     * Local row key used to build the session URI; syncWithDb replaces it with the key of a
     * freshly inserted row.
     */
    private long mRowID;
    /**
     * Value of the id column, kept apart from mRowID; a new insert writes 0 here and setID stores
     * a later value.
     */
    private long mSessionID;
    private int mType;
    private String mStatus;
    /**
     * Total estimate, held separately from the hours and minutes fields below; nothing in this
     * class derives one from the others, and syncWithDb persists only this total.
     */
    private int mEstimatedTime;
    private int mEstimatedTimeHours;
    private int mEstimatedTimeMinutes;
    private String mGoal;
    private String mNotifications;
    private Date mTsStart;
    private Date mTsEnd;
    private int mStrategyRating;
    private int mLearnedRating;
    private int mSatisfactionWithProgress;
    private int mStrategyRatingSmiley;
    private int mSatisfactionWithLearning;
    private String mStudiedHow;
    private long mAssignmentRowID;
    private long mStrategyRowID;
    private long mMemberID;


    /**
     * Objects loaded from mAssignmentRowID and mStrategyRowID, null when the matching row ID is 0;
     * the two row ID setters reload them so they stay matched to their IDs.
     */
    private ACEAssignment mAssignment;
    private ACEStrategy mStrategy;
    /**
     * Calendars carrying the same instants as mTsStart and mTsEnd, kept in step by setTsStart and
     * setTsEnd.
     */
    private Calendar mTsStartCalendar;
    private Calendar mTsEndCalendar;

    public ACESession(Context context, ACEDBHelper dbHelper, long rowID, long sessionID, int type, String status, int estimatedTime, int estimatedTimeHours, int estimatedTimeMinutes, String goal, String notifications, Date tsStart, Date tsEnd, int strategyRating, int learnedRating, int satisfactionWithProgress, int strategyRatingSmiley, int satisfactionWithLearning, String studiedHow, long assignmentRowID, long strategyRowID, long memberID) {
        this.mContext = context;
        this.mDbHelper = dbHelper;

        this.mRowID = rowID;
        this.mSessionID = sessionID;
        this.mType = type;
        this.mStatus = status;
        this.mEstimatedTime = estimatedTime;
        this.mEstimatedTimeHours = estimatedTimeHours;
        this.mEstimatedTimeMinutes = estimatedTimeMinutes;
        this.mGoal = goal;
        this.mNotifications = notifications;
        this.mTsStart = tsStart;
        this.mTsEnd = tsEnd;
        this.mStrategyRating = strategyRating;
        this.mLearnedRating = learnedRating;
        this.mSatisfactionWithProgress = satisfactionWithProgress;
        this.mStrategyRatingSmiley = strategyRatingSmiley;
        this.mSatisfactionWithLearning = satisfactionWithLearning;
        this.mStudiedHow = studiedHow;
        this.mAssignmentRowID = assignmentRowID;
        this.mStrategyRowID = strategyRowID;
        this.mMemberID = memberID;

        // A row ID of 0 means no link, so the lookup is skipped and the object stays null.
        this.mAssignment = this.mAssignmentRowID != 0 ? this.mDbHelper.mDBAssignment.getAssignment(this.mAssignmentRowID) : null;
        this.mStrategy = this.mStrategyRowID != 0 ? this.mDbHelper.mDBStrategy.getStrategy(this.mStrategyRowID) : null;
        // tsStart and tsEnd must not be null here, since Calendar.setTime reads the Date's time
        // value.
        this.mTsStartCalendar = Calendar.getInstance(Locale.getDefault());
        this.mTsStartCalendar.setTime(this.mTsStart);
        this.mTsEndCalendar = Calendar.getInstance(Locale.getDefault());
        this.mTsEndCalendar.setTime(this.mTsEnd);
    }


    //getters
    public long getRowID() {
        return this.mRowID;
    }

    public long getID() {
        return this.mSessionID;
    }

    public int getType() {
        return this.mType;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public int getEstimatedTime() {
        return this.mEstimatedTime;
    }

    public int getEstimatedTimeHours() {
        return this.mEstimatedTimeHours;
    }

    public int getEstimatedTimeMinutes() {
        return this.mEstimatedTimeMinutes;
    }

    /**
     * Whole elapsed time between start and end, only for a session whose status is exactly "done";
     * every other status gives 0. Any unit other than "minutes" yields seconds, and both
     * conversions truncate: start 10:00:00 and end 10:01:30 give 90000 ms, so 1 minute or 90
     * seconds.
     */
    public int getActualTime(String timeUnit) {
        if (this.mStatus.equals("done")) {
            long tmpTime = this.mTsEnd.getTime() - this.mTsStart.getTime();
            if(timeUnit.equals("minutes")) {
                return (int) TimeUnit.MILLISECONDS.toMinutes(tmpTime);
            } else {
                return (int) TimeUnit.MILLISECONDS.toSeconds(tmpTime);
            }
        } else {
            return 0;
        }
    }

    public String getGoal() {
        return this.mGoal;
    }

    public String getNotifications() {
        return this.mNotifications;
    }

    public Date getTsStart() {
        return this.mTsStart;
    }

    public Calendar getTsStartCalendar() {
        return this.mTsStartCalendar;
    }

    public Date getTsEnd() {
        return this.mTsEnd;
    }

    public Calendar getTsEndCalendar() {
        return this.mTsEndCalendar;
    }

    public int getStrategyRating() {
        return this.mStrategyRating;
    }

    public int getLearnedRating() {
        return this.mLearnedRating;
    }

    public int getSatisfactionWithProgress() {
        return this.mSatisfactionWithProgress;
    }

    public int getStrategyRatingSmiley() {
        return this.mStrategyRatingSmiley;
    }

    public int getSatisfactionWithLearning() {
        return this.mSatisfactionWithLearning;
    }

    public String getStudiedHow() {
        return this.mStudiedHow;
    }

    public long getAssignmentRowID() {
        return this.mAssignmentRowID;
    }

    public ACEAssignment getAssignment() {
        return this.mAssignment;
    }

    public ACEStrategy getStrategy() {
        return this.mStrategy;
    }

    public long getStrategyRowID() {
        return this.mStrategyRowID;
    }

    public long getMemberID() {
        return this.mMemberID;
    }

    //setters
    public void setID(long id) {
        // Unlike the other setters, this writes the id column straight to the session row
        // addressed by mRowID, so that row must already exist.
        this.mSessionID = id;
        ContentValues tmpValues = new ContentValues();
        tmpValues.put("id", this.mSessionID);
        this.mContext.getContentResolver().update(ACEContract.SessionEntry.buildSessionUri(this.mRowID), tmpValues, null, new String[]{});
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public void setEstimatedTime(int estimatedTime) {
        this.mEstimatedTime = estimatedTime;
    }

    public void setEstimatedTimeHours(int estimatedTimeHours) {
        this.mEstimatedTimeHours = estimatedTimeHours;
    }

    public void setEstimatedTimeMinutes(int estimatedTimeMinutes) {
        this.mEstimatedTimeMinutes = estimatedTimeMinutes;
    }

    public void setGoal(String goal) {
        this.mGoal = goal;
    }

    public void setNotifications(String notifications) {
        this.mNotifications = notifications;
    }

    /**
     * setTime copies the instant into the existing Calendar, which any clone also holds.
     */
    public void setTsStart(Date tsStart) {
        this.mTsStart = tsStart;
        this.mTsStartCalendar.setTime(this.mTsStart);
    }

    public void setTsEnd(Date tsEnd) {
        this.mTsEnd = tsEnd;
        this.mTsEndCalendar.setTime(this.mTsEnd);
    }

    public void setStrategyRating(int strategyRating) {
        this.mStrategyRating = strategyRating;
    }

    public void setLearnedRating(int learnedRating) {
        this.mLearnedRating = learnedRating;
    }

    public void setSatisfactionWithProgress(int satisfactionWithProgress) {
        this.mSatisfactionWithProgress = satisfactionWithProgress;
    }

    public void setStrategyRatingSmiley(int strategyRatingSmiley) {
        this.mStrategyRatingSmiley = strategyRatingSmiley;
    }

    public void setSatisfactionWithLearning(int satisfactionWithLearning) {
        this.mSatisfactionWithLearning = satisfactionWithLearning;
    }

    public void setStudiedHow(String studiedHow) {
        this.mStudiedHow = studiedHow;
    }

    /**
     * Setting 0 clears the loaded assignment; any other value triggers a fresh database lookup.
     */
    public void setAssignmentRowID(long assignmentRowID) {
        this.mAssignmentRowID = assignmentRowID;
        this.mAssignment = this.mAssignmentRowID != 0 ? this.mDbHelper.mDBAssignment.getAssignment(this.mAssignmentRowID) : null;
    }

    public void setStrategyRowID(long strategyRowID) {
        this.mStrategyRowID = strategyRowID;
        this.mStrategy = this.mStrategyRowID != 0 ? this.mDbHelper.mDBStrategy.getStrategy(this.mStrategyRowID) : null;
    }

    public void setMemberID(long memberID) {
        this.mMemberID = memberID;
    }


    /**
     * Object.clone makes a shallow copy, so the copy shares the Calendars, the linked assignment
     * and strategy, the context and the helper with this instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Checks for an existing row at mRowID, then either inserts a complete row or updates only the
     * fields that change when a session is finished and rated. Type, goal, notifications,
     * estimate, start time and links set after the first insert are not rewritten by the update
     * branch.
     */
    public void syncWithDb() {
        boolean recordPresent = this.mDbHelper.recordExists(ACEContract.SessionEntry.buildSessionUri(this.mRowID));
        // Both branches format timestamps as local-time text in this pattern.
        SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        if (!recordPresent) {
            ContentValues tmpValues = new ContentValues();
            // A new row starts with id 0 and the fixed zero end timestamp below instead of mTsEnd;
            // the end time is written by a later sync through the update branch.
            tmpValues.put("id", 0L);
            tmpValues.put("type", this.mType);
            tmpValues.put("status", this.mStatus);
            tmpValues.put("estimated_time", this.mEstimatedTime);
            tmpValues.put("goal", this.mGoal);
            tmpValues.put("notifications", this.mNotifications);
            tmpValues.put("ts_start", sdft.format(this.mTsStart));
            tmpValues.put("ts_end", "0000-00-00 00:00:00");
            tmpValues.put("strategy_rating", this.mStrategyRating);
            tmpValues.put("learned_rating", this.mLearnedRating);
            tmpValues.put("satisfaction_with_progress", this.mSatisfactionWithProgress);
            tmpValues.put("strategy_rating_smiley", this.mStrategyRatingSmiley);
            tmpValues.put("satisfaction_with_learning", this.mSatisfactionWithLearning);
            tmpValues.put("studied_how", this.mStudiedHow);
            // Both links are read through the loaded objects, so mAssignment and mStrategy must be
            // non-null, that is, both row IDs nonzero, before the first sync.
            tmpValues.put("fk_assignment", this.mAssignment.getRowID());
            tmpValues.put("fk_strategy", this.mStrategy.getRowID());
            tmpValues.put("fk_member", this.mMemberID);

            final android.net.Uri sessionURI = this.mContext.getContentResolver().insert(ACEContract.SessionEntry.CONTENT_URI, tmpValues);

            // The provider returns the new row's URI; its last segment is the row key, stored so
            // later syncs and setID target this row.
            this.mRowID = Long.parseLong(sessionURI.getLastPathSegment());

        } else {
            ContentValues tmpValues = new ContentValues();
            tmpValues.put("status", this.mStatus);
            tmpValues.put("ts_end", sdft.format(this.mTsEnd));
            tmpValues.put("strategy_rating", this.mStrategyRating);
            tmpValues.put("learned_rating", this.mLearnedRating);
            tmpValues.put("satisfaction_with_progress", this.mSatisfactionWithProgress);
            tmpValues.put("strategy_rating_smiley", this.mStrategyRatingSmiley);
            tmpValues.put("satisfaction_with_learning", this.mSatisfactionWithLearning);
            tmpValues.put("studied_how", this.mStudiedHow);

            this.mContext.getContentResolver().update(ACEContract.SessionEntry.buildSessionUri(this.mRowID), tmpValues, null, new String[]{});
        }
    }
}
