/*
 * Holds a member's account data and keeps it in step with the member table through the app's
 * ContentResolver. Login, logout and changeType change fields and write only the affected columns,
 * and only when a row for mRowID already exists. SyncWithDb inserts the whole record, or updates
 * part of it, and on insert takes the new row id. RemoveFromDb deletes the row. The plain setters
 * change memory only.
 */
package nl.selsato.app.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.Date;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEContract.MemberEntry;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.util.Utility;

public class ACEMember implements Cloneable {

    private final String LOG_TAG = ACEMember.class.getSimpleName();

    private Context mContext;
    private ACEDBHelper mDbHelper;

    /**
     * Built once from the id and token passed to the constructor; setID and setToken do not
     * rebuild it.
     */
    private ACEApi mApi;

    private long mRowID;
    private long mMemberID;
    private int mType;
    private String mGender;
    private int mYearOfBirth;
    private String mEmail;
    private String mToken;
    /**
     * mLoggedOn and mChangePasswordOnLogin are text flags; loggedOn and changePasswordOnLogin
     * treat only the exact text "yes" as true.
     */
    private String mLoggedOn;
    private String mChangePasswordOnLogin;
    private Date mTsCreated;
    private Date mTsModified;

    public ACEMember(Context context, ACEDBHelper dbhelper,
                     long rowid, long id, int type, String gender, int yob, String email, String token, String loggedon, String changepassword, Date tscreated, Date tsmodified) {

        mContext = context;
        mDbHelper = dbhelper;

        mApi = new ACEApi(mContext, id, token);

        mRowID = rowid;
        mMemberID = id;
        mType = type;
        mGender = gender;
        mYearOfBirth = yob;
        mEmail = email;
        mToken = token;
        mLoggedOn = loggedon;
        mChangePasswordOnLogin = changepassword;
        mTsCreated = tscreated;
        mTsModified = tsmodified;
    }

    public void login(String token, String changepassword, int type) {
        // With no row for mRowID, neither the fields nor the database change.
        if (mDbHelper.recordExists(MemberEntry.buildMemberUri(mRowID))) {
            mLoggedOn = "yes";
            mToken = token;
            mChangePasswordOnLogin = changepassword;
            mType = type;

            ContentValues cvs = new ContentValues();
            cvs.put("logged_on", mLoggedOn);
            cvs.put("change_password_on_login", mChangePasswordOnLogin);
            cvs.put("token", mToken);
            cvs.put("type", mType);
            // Only these four columns are written; the other columns and ts_modified keep their
            // stored values.
            mContext.getContentResolver().update(MemberEntry.buildMemberUri(mRowID), cvs, null, new String[]{ });
        }
    }

    public void logout() {
        if (mDbHelper.recordExists(MemberEntry.buildMemberUri(mRowID))) {
            mLoggedOn = "no";

            ContentValues cvs = new ContentValues();
            cvs.put("logged_on", mLoggedOn);
            mContext.getContentResolver().update(MemberEntry.buildMemberUri(mRowID), cvs, null, new String[]{ });
        }
    }

    /**
     *
     * @param type
     * db enum member.type
     */
    public void changeType(int type) {
        // Skips the write when the type is unchanged, and also when no row exists.
        if (mDbHelper.recordExists(MemberEntry.buildMemberUri(mRowID)) && (type != mType)) {
            mType = type;

            ContentValues cvs = new ContentValues();
            cvs.put("type", mType);
            mContext.getContentResolver().update(MemberEntry.buildMemberUri(mRowID), cvs, null, new String[]{ });
        }
    }

    public boolean loggedOn() {
        // String.matches needs the whole text to match, so only exactly "yes" counts; a null field
        // makes this throw a NullPointerException.
        return ( mLoggedOn.matches("yes") );
    }

    public boolean changePasswordOnLogin() {
        return ( mChangePasswordOnLogin.matches("yes") );
    }

    public void syncWithDb() {
        boolean exists = mDbHelper.recordExists(MemberEntry.buildMemberUri(mRowID));
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());

        if (!exists) {
            // insert
            ContentValues cvPrimary = new ContentValues();

            cvPrimary.put("id", mMemberID);
            cvPrimary.put("type", mType);
            cvPrimary.put("gender", mGender);
            cvPrimary.put("year_of_birth", mYearOfBirth);
            cvPrimary.put("email", mEmail);
            cvPrimary.put("token", mToken);
            cvPrimary.put("logged_on", mLoggedOn);
            cvPrimary.put("change_password_on_login", mChangePasswordOnLogin);
            // Both timestamps are the current time from Utility.getDateTime; mTsCreated and
            // mTsModified in memory keep their constructor values.
            cvPrimary.put("ts_created", Utility.getDateTime());
            cvPrimary.put("ts_modified", Utility.getDateTime());

            // The new row id is the last path segment of the URI that insert returns, so later
            // calls address the inserted row.
            mRowID = Long.parseLong(mContext.getContentResolver().insert(MemberEntry.CONTENT_URI, cvPrimary).getLastPathSegment());
        }
        else {
            // update
            ContentValues cvPrimary = new ContentValues();

            // The update writes neither id, email nor token, so changes made through setID,
            // setEmail or setToken are not stored by this branch.
            cvPrimary.put("type" , mType);
            cvPrimary.put("gender" , mGender);
            cvPrimary.put("year_of_birth" , mYearOfBirth);
            cvPrimary.put("logged_on", mLoggedOn);
            cvPrimary.put("change_password_on_login", mChangePasswordOnLogin);
            cvPrimary.put("ts_modified", Utility.getDateTime());

            mContext.getContentResolver().update(MemberEntry.buildMemberUri(mRowID), cvPrimary, null , new String[] { });
        }
    }

    public void removeFromDb() {
        if (mDbHelper.recordExists(MemberEntry.buildMemberUri(mRowID))) {
            // mRowID keeps its old value after the delete, so a later syncWithDb finds no row and
            // inserts a new one.
            mContext.getContentResolver().delete(MemberEntry.buildMemberUri(mRowID), null, new String[] { });
        }
    }


    public long getRowID () { return mRowID; }

    public long getID () {
        return mMemberID;
    }

    public int getType () {
        return mType;
    }

    public String getGender () { return mGender; }

    public int getYearOfBirth () {
        return mYearOfBirth;
    }

    public String getEmail () { return mEmail; }

    public String getToken () { return mToken; }

    public Date getTsCreated () { return mTsCreated; }

    public Date getTsModified () { return mTsModified; }

    public void setID (long id) { mMemberID = id; }

    public void setType (int type) { mType = type; }

    public void setGender (String gender) { mGender = gender; }

    public void setYearOfBirth (int yob) { mYearOfBirth = yob; }

    public void setEmail (String email) { mEmail = email; }

    public void setToken (String token) { mToken = token; }

    public void setChangePasswordOnLogin (String changepassword) { mChangePasswordOnLogin = changepassword; }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies one level deep, so the copy shares the context, helper, mApi and
        // Date objects with the original.
        return super.clone();
    }

}
