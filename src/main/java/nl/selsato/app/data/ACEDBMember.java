package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import nl.selsato.app.model.ACEMember;

/**
 * Member queries for ACEMember. Most go through the content provider, and session ids go through
 * the parent helper's SQL.
 */
public class ACEDBMember {
	private final String LOG_TAG = "ACEDBMember";

	/**
	 * Parent *ACEDBHelper*.
	 */
	private ACEDBHelper mDBHelper;

	/**
	 * Context object.
	 */
	private Context mContext;

	public ACEDBMember(ACEDBHelper dbHelper, Context context) {
		mDBHelper = dbHelper;
		mContext  = context;
	}

	/**
	 * True only when exactly one row has this id. Duplicates, no match or an SQLiteException give
	 * false.
	 */
	public boolean memberExists(long intMemberID) {
		boolean blnExists = false;

		int intResult = 0;
		try {
			// count the members with this id.
			Cursor data = mContext.getContentResolver().query(
				ACEContract.MemberEntry.CONTENT_URI,
				new String[] { "count(1) AS count" }, // count member entries (SELECT COUNT(1) AS count FROM [table]).
				"id=" + intMemberID, // filter on member id.
				null, // no selection arguments.
				null // no sort argument. content provider will decide semantics.
			);

			if (data.moveToFirst()) {
				intResult = data.getInt(0);
			}
			data.close();
		} catch (SQLiteException exception) {
			Log.e(LOG_TAG, "memberExists(memberID=" + intMemberID + ")");
		}

		if (intResult == 1) {
			blnExists = true;
		}

		return blnExists;
	}

	/**
	 * Maps an id to the local rowid. The result is 0 when there is no match or the query fails.
	 * With several matches, the first row in provider order wins because no sort is given.
	 */
	public long getLocalMemberRowID(long intMemberID) {
		long rowID = 0;
		try {
			Cursor data = mContext.getContentResolver().query(
				ACEContract.MemberEntry.CONTENT_URI,
				new String[] { "rowid" }, // rowID.
				"id=" + intMemberID, // filter on member id.
				null, // no selection arguments.
				null // no sort argument. content provider will decide semantics.
			);

			if (data.moveToFirst()) {
				rowID = data.getLong(0);
			}
			data.close();
		} catch (SQLiteException exception) {
			Log.e(LOG_TAG, "getLocalMemberRowID(memberID=" + intMemberID + ")");
		}

		return rowID;
	}

	/**
	 * 0 means no member has logged_on 'yes', or the query failed. With several such members the
	 * first in provider order is returned.
	 */
	public long getActiveMemberRowID() {
		long rowID = 0;
		try {
			Cursor data = mContext.getContentResolver().query(
					ACEContract.MemberEntry.CONTENT_URI,
					new String[] { "rowid" }, // rowID.
					"logged_on='yes'", // filter on the logged on member.
					null, // no selection arguments.
					null // no sort argument. content provider will decide semantics.
			);

			if (data.moveToFirst()) {
				rowID = data.getLong(0);
			}
			data.close();
		} catch (SQLiteException exception) {
			Log.e(LOG_TAG, exception.getClass() + ":" + exception.getMessage());
		}

		return rowID;
	}

	/**
	 * Gets all members in the *ACEMember* database.
	 *
	 * @return      arraylist containing the members
	 */
	public ArrayList<ACEMember> getMembers() {
		// Only the date part is parsed, and parse ignores trailing text. A value shaped yyyy-MM-dd
		// HH:mm:ss becomes that day at midnight in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		// get all fields from the Member table. null filter => all.
		Cursor data = mContext.getContentResolver().query(
			ACEContract.MemberEntry.CONTENT_URI,
			new String[] {}, // empty projection: return all fields.
			null, // no selection. content provider will decide semantics.
			null, // no selection arguments.
			null // no sort argument. content provider will decide semantics.
		);

		// allocate for number of members.
		ArrayList<ACEMember> members = new ArrayList<ACEMember>(data.getCount());

		// store member(s) in array.
		try {
			while (data.moveToNext()) {
				try {
					ACEMember member = new ACEMember(
						mContext,
						mDBHelper,
						data.getLong(data.getColumnIndex("rowid")),
						data.getLong(data.getColumnIndex("id")),
						data.getInt(data.getColumnIndex("type")),
						data.getString(data.getColumnIndex("gender")),
						data.getInt(data.getColumnIndex("year_of_birth")),
						data.getString(data.getColumnIndex("email")),
						data.getString(data.getColumnIndex("token")),
						data.getString(data.getColumnIndex("logged_on")),
						data.getString(data.getColumnIndex("change_password_on_login")),
						sdf.parse(data.getString(data.getColumnIndex("ts_created"))),
						sdf.parse(data.getString(data.getColumnIndex("ts_modified")))
					);

					members.add(member);
				} catch (Exception exception) {
					Log.e(LOG_TAG, exception.getClass() + ":" + exception.getMessage());
				}
			}
		} finally {
			// close cursor handle.
			data.close();
		}

		return members;
	}

	/**
	 * Gets the member with the given local row id.
	 *
	 * @param       localMemberID  local row id of the member
	 * @return      the member, or null when it could not be read
	 */
	public ACEMember getMember(long localMemberID) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		// get the member.
		Cursor data = mContext.getContentResolver().query(
			ACEContract.MemberEntry.CONTENT_URI,
			new String[] {}, // empty projection: return all fields.
			"rowid=" + localMemberID, // local rowID.
			null, // no selection arguments.
			null // no sort argument. content provider will decide semantics.
		);

        ACEMember member = null;
        // When no row matches, reading the cursor throws inside the inner try, and null is
        // returned.
        try {
            data.moveToFirst();

            try {
                member = new ACEMember(
                    mContext,
					mDBHelper,
					data.getLong(data.getColumnIndex("rowid")),
                    data.getLong(data.getColumnIndex("id")),
					data.getInt(data.getColumnIndex("type")),
                    data.getString(data.getColumnIndex("gender")),
                    data.getInt(data.getColumnIndex("year_of_birth")),
                    data.getString(data.getColumnIndex("email")),
                    data.getString(data.getColumnIndex("token")),
					data.getString(data.getColumnIndex("logged_on")),
                    data.getString(data.getColumnIndex("change_password_on_login")),
					sdf.parse(data.getString(data.getColumnIndex("ts_created"))),
					sdf.parse(data.getString(data.getColumnIndex("ts_modified")))
                );
            } catch (Exception exception) {
                Log.e(LOG_TAG, exception.getClass() + ":" + exception.getMessage());
            }
        } finally {
            // close cursor handle.
            data.close();
        }

		return member;
	}

	/**
	 * Returns the id column (not rowid) of the sessions whose fk_member equals the given value, or
	 * an empty array when there are none.
	 */
	public String[] getMemberSessionIDs(long localMemberID) {
		String sql = "SELECT "
			+ "ses.id "
			+ "FROM ACESession ses "
			+ " WHERE fk_member = " + localMemberID;
		return mDBHelper.getCol(sql);
	}
}
