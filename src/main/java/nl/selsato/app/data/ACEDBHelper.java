package nl.selsato.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import nl.selsato.app.util.Utility;

/**
 * Opens the "selsato" database and creates one child helper per table group. The children
 * receive this helper and the context, and reach the data through the content resolver or back
 * through this helper.
 */
public class ACEDBHelper extends SQLiteOpenHelper {
	private final String LOG_TAG = "ACEDBHelper";

	// database version. **IMPORTANT** increase this every time you make a change to the database schema..
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "selsato";

	// child DB helpers.
	public ACEDBMember mDBMember;
	public ACEDBSession mDBSession;
	public ACEDBAssignment mDBAssignment;
	public ACEDBStrategy mDBStrategy;
	public ACEDBChallenge mDBChallenge;

	// Context.
	private Context mContext;

	public ACEDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// instantiate child DB Helpers.
		mDBAssignment = new ACEDBAssignment(this, mContext);
		mDBStrategy   = new ACEDBStrategy(this, mContext);
		mDBChallenge  = new ACEDBChallenge(this, mContext);
		mDBSession    = new ACEDBSession(this, mContext);
		mDBMember     = new ACEDBMember(this, mContext);
	}

	/**
	 * Creates the version 1 tables and then applies all upgrades; tables added in later versions are created by
	 * the upgrade methods.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String createACEMemberTableQuery =
			"CREATE TABLE ACEMember ("
			+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id INTEGER NOT NULL,"
			+ "gender VARCHAR(50) NOT NULL,"
			+ "year_of_birth INTEGER NOT NULL,"
			+ "email VARCHAR(255) NOT NULL,"
			+ "token VARCHAR(64) NOT NULL,"
			+ "logged_on VARCHAR(10) NOT NULL,"
			+ "change_password_on_login VARCHAR(10) NOT NULL,"
			+ "ts_created DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "ts_modified DATETIME DEFAULT CURRENT_TIMESTAMP" +
		")";

		String createACESessionTableQuery =
			"CREATE TABLE ACESession ("
			+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id INTEGER NOT NULL,"
			+ "status VARCHAR(20) NOT NULL,"
			+ "estimated_time INTEGER NOT NULL,"
			+ "goal VARCHAR(512) NOT NULL,"
			+ "ts_start DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "ts_end DATETIME DEFAULT '0000-00-00 00:00:00',"
			+ "strategy_rating INTEGER NOT NULL,"
			+ "learned_rating INTEGER NOT NULL,"
			+ "satisfaction_with_progress INTEGER NOT NULL,"
			+ "studied_how VARCHAR(20) NOT NULL,"
			+ "fk_strategy INTEGER NOT NULL,"
			+ "fk_assignment INTEGER NOT NULL,"
			+ "fk_member INTEGER NOT NULL" +
		")";

		String createACEAssignmentTableQuery =
			"CREATE TABLE ACEAssignment ("
			+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id INTEGER NOT NULL,"
			+ "name VARCHAR(100) NOT NULL,"
			+ "img_name VARCHAR(255) NOT NULL,"
			+ "img_type VARCHAR(100) NOT NULL,"
			+ "img_size INTEGER NOT NULL,"
			+ "img_url VARCHAR(255) NOT NULL,"
			+ "status VARCHAR(10) NOT NULL,"
			+ "removed VARCHAR(10) NOT NULL,"
			+ "ts_created DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "ts_modified DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "sort INTEGER NOT NULL" +
		")";

		String createACEStrategyTableQuery =
			"CREATE TABLE ACEStrategy ("
			+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id INTEGER NOT NULL,"
			+ "name VARCHAR(100) NOT NULL,"
			+ "description TEXT NOT NULL,"
			+ "img_name VARCHAR(255) NOT NULL,"
			+ "img_type VARCHAR(100) NOT NULL,"
			+ "img_size INTEGER NOT NULL,"
			+ "img_url VARCHAR(255) NOT NULL,"
			+ "content_img_name VARCHAR(255) NOT NULL,"
			+ "content_img_type VARCHAR(100) NOT NULL,"
			+ "content_img_size INTEGER NOT NULL,"
			+ "content_img_url VARCHAR(255) NOT NULL,"
			+ "content_img_modified VARCHAR(10) NOT NULL,"
			+ "content_url VARCHAR(255) NOT NULL,"
			+ "status VARCHAR(10) NOT NULL,"
			+ "removed VARCHAR(10) NOT NULL,"
			+ "ts_created DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "ts_modified DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "sort INTEGER NOT NULL" +
		")";

		String createACEAssignmentStrategyTableQuery =
			"CREATE TABLE ACEAssignmentStrategy ("
			+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "fk_strategy INTEGER NOT NULL,"
			+ "fk_assignment INTEGER NOT NULL" +
		")";

		db.execSQL(createACEMemberTableQuery);
		db.execSQL(createACESessionTableQuery);
		db.execSQL(createACEAssignmentTableQuery);
		db.execSQL(createACEStrategyTableQuery);
		db.execSQL(createACEAssignmentStrategyTableQuery);

		// upgrades.
		upgradeVersion1To2(db);
		upgradeVersion2To3(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative, not exclusive. A version 1 database runs both steps, in this
		// order, because each step expects the schema the previous one left.
		if (oldVersion < 2) {
			upgradeVersion1To2(db);
		}

		if (oldVersion < 3) {
			upgradeVersion2To3(db);
		}
	}

	/**
	 * SQLite refuses ADD COLUMN with NOT NULL unless a non-null DEFAULT is given. The defaults
	 * also fill these columns for rows that already exist.
	 */
	private void upgradeVersion1To2(SQLiteDatabase db) {
		// content_url_video1 - 3 strategy columns w/ default empty string for existing strategies.
		String alterSTRATEGYAddVideoURLsQuery1 = "ALTER TABLE ACEStrategy"
			+ " ADD content_url_video1 VARCHAR(255) NOT NULL DEFAULT ''";
		String alterSTRATEGYAddVideoURLsQuery2 = "ALTER TABLE ACEStrategy"
			+ " ADD content_url_video2 VARCHAR(255) NOT NULL DEFAULT ''";
		String alterSTRATEGYAddVideoURLsQuery3 = "ALTER TABLE ACEStrategy"
			+ " ADD content_url_video3 VARCHAR(255) NOT NULL DEFAULT ''";

		// session columns w/ defaults for existing sessions.
		String alterSESSIONAddTypeQuery = "ALTER TABLE ACESession"
			+ " ADD type INTEGER NOT NULL DEFAULT 1";
		String alterSESSIONAddNotificationsQuery = "ALTER TABLE ACESession"
			+ " ADD notifications VARCHAR(30) NOT NULL DEFAULT 'yes'";
		String alterSESSIONAddStrategyRatingSmileyQuery = "ALTER TABLE ACESession"
			+ " ADD strategy_rating_smiley INTEGER NOT NULL DEFAULT 0";
		String alterSESSIONAddSatisfactionWithLearning = "ALTER TABLE ACESession"
			+ " ADD satisfaction_with_learning INTEGER NOT NULL DEFAULT 0";

		db.execSQL(alterSTRATEGYAddVideoURLsQuery1);
		db.execSQL(alterSTRATEGYAddVideoURLsQuery2);
		db.execSQL(alterSTRATEGYAddVideoURLsQuery3);
		db.execSQL(alterSESSIONAddTypeQuery);
		db.execSQL(alterSESSIONAddNotificationsQuery);
		db.execSQL(alterSESSIONAddStrategyRatingSmileyQuery);
		db.execSQL(alterSESSIONAddSatisfactionWithLearning);
	}

	private void upgradeVersion2To3(SQLiteDatabase db) {
		// member type column.
		String alterMEMBERAddTypeQuery = "ALTER TABLE ACEMember"
			+ " ADD type INTEGER NOT NULL DEFAULT 1";
		db.execSQL(alterMEMBERAddTypeQuery);

		String createACEChallengeTableQuery =
				"CREATE TABLE ACEChallenge ("
				+ "rowid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER NOT NULL,"
				+ "type VARCHAR(100) NOT NULL,"
				+ "name VARCHAR(100) NOT NULL,"
				+ "description TEXT NOT NULL,"
				+ "param1 INTEGER NOT NULL,"
				+ "param2 INTEGER NOT NULL,"
				+ "param3 INTEGER NOT NULL,"
				+ "img_name VARCHAR(255) NOT NULL,"
				+ "img_type VARCHAR(100) NOT NULL,"
				+ "img_size INTEGER NOT NULL,"
				+ "img_url VARCHAR(255) NOT NULL,"
				+ "status VARCHAR(10) NOT NULL,"
				+ "removed VARCHAR(10) NOT NULL,"
				+ "ts_created DATETIME DEFAULT CURRENT_TIMESTAMP,"
				+ "ts_modified DATETIME DEFAULT CURRENT_TIMESTAMP,"
				+ "sort INTEGER NOT NULL" +
			")";

		db.execSQL(createACEChallengeTableQuery);
	}
	/**
	 * Deletes all data from all tables at once.
	 */
	public void resetDB() {
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("DELETE FROM ACEMember");
		db.execSQL("DELETE FROM ACESession");
		db.execSQL("DELETE FROM ACEAssignment");
		db.execSQL("DELETE FROM ACEStrategy");
		db.execSQL("DELETE FROM ACEAssignmentStrategy");
		db.execSQL("DELETE FROM ACEChallenge");
	}

	/**
	 * Drops all tables (not only all data!) and creates them again through onCreate().
	 */
	public void recreateDB() {
		SQLiteDatabase db = getReadableDatabase();

		// IF EXISTS lets this run even when a table is missing, for example ACEChallenge on a
		// database that never reached version 3.
		db.execSQL("DROP TABLE IF EXISTS ACEMember");
		db.execSQL("DROP TABLE IF EXISTS ACESession");
		db.execSQL("DROP TABLE IF EXISTS ACEAssignment");
		db.execSQL("DROP TABLE IF EXISTS ACEStrategy");
		db.execSQL("DROP TABLE IF EXISTS ACEAssignmentStrategy");
		db.execSQL("DROP TABLE IF EXISTS ACEChallenge");

		 // then create them one by one.
		onCreate(db);
	}

    /** Logs the contents of a table as a text table, for debugging purposes. */
	public void showTable(String strTableName) {
		SQLiteDatabase db = getReadableDatabase();

		// get all fields from the table.
		Cursor data = db.rawQuery("SELECT * FROM " + strTableName + " ORDER BY id ASC", null);

		// output variables.
		String strOutputHeader = "";
		String strOutputSeparator = "";
        String strBody = "";

        Character strPadChar = ' ';
        String strDelimiter = "|";
		int columnWidth    = 0; // widest string

		// column delimiter " | ".
		strDelimiter = Utility.strPadLeft(strDelimiter, strDelimiter.length() + 1, strPadChar); 
		strDelimiter = Utility.strPadRight(strDelimiter, strDelimiter.length() + 1, strPadChar); 

		// determine column names and max length.
		String strColumnNames[] = data.getColumnNames();
		int    strColumnWidths[] = new int[strColumnNames.length];

		String strMax = "";
		// Each width is the larger of the header length and the longest stored value. Example:
		// header "email" (5) with a longest value of 17 characters gives 17.
		for (int i=0; i < strColumnNames.length; ++i) {
			columnWidth = strColumnNames[i].length();
			strMax      = "SELECT MAX(LENGTH(" + strColumnNames[i] + ")) FROM " + strTableName;
			columnWidth = Math.max(columnWidth, getOneInt(strMax));
			strColumnWidths[i] = columnWidth;
		}

		// table title.
		String strTitle = String.format("Table %s:\n", strTableName);

		// table header (strOutputHeader) & separator (strOutputSeparator).
		String strPrefix = "";
		for (int i=0; i < strColumnNames.length; ++i) {
			strPrefix = "";
			if (i == 0) {
				strPrefix = "|";
				strPrefix = strPrefix + Utility.strRepeat(" ", 1);
			}	

			strBody = String.format("%s", Utility.strPadRight(strColumnNames[i], strColumnWidths[i], strPadChar));
			strBody = strPrefix + strBody;
			// The first cell opens with "| " and the last closes with "|". Columns id (width 2)
			// and name (width 4) render as "| id | name|".
			strBody = strBody + (i == strColumnNames.length-1 ? Utility.strRepeat(" ", 0) + "|" : strDelimiter);
			strOutputHeader = strOutputHeader + strBody;
			// The separator has one dash per character of each header cell, so it lines up with
			// the rows.
			strOutputSeparator = strOutputSeparator + new String(new char[strBody.length()]).replace("\0", "-");
		}
		strOutputHeader = strOutputHeader + "\n";
		strOutputHeader = strTitle + strOutputSeparator + "\n" + strOutputHeader;
		strOutputHeader = strOutputHeader + strOutputSeparator + "\n";

		// copy header.
		String strOutput = strOutputHeader;

        // table rows.
		while (data.moveToNext()) {
			int i = 0;
			for (String strColumnName: strColumnNames) {
				strPrefix = "";
				if (i == 0) {
					strPrefix = "|";
					strPrefix = strPrefix + Utility.strRepeat(" ", 1);
				}

				strBody = String.format("%s", Utility.strPadRight(data.getString(data.getColumnIndex(strColumnName)), strColumnWidths[i], strPadChar));
				strBody = strPrefix + strBody;
				strBody = strBody + (i == strColumnNames.length-1 ? Utility.strRepeat(" ", 0) + "|" : strDelimiter);
				strOutput = strOutput + strBody;
				++i;
			}
			strOutput = strOutput + "\n";
		}
		data.close();

		// table bottom.
		strOutput = strOutput + strOutputSeparator + "\n";

		Log.d(LOG_TAG, strOutput);
	}

    public void runVoidQuery(String query) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

	/**
	 * Returns 0 when the provider yields no row or throws an SQLiteException, so a failure looks
	 * like an empty set. The count depends on the provider putting the projection into its SELECT.
	 */
	public int getCount(Uri uri) {
		int intResult = 0;
		Cursor data = null;

		try {
			// count the rows behind the uri.
			data = mContext.getContentResolver().query(
				uri,
				new String[] {"count(1) AS count"}, // count entries (SELECT COUNT(1) AS count FROM [table]).
				null, // no selection. content provider will decide semantics.
				null, // no selection arguments.
				null // no sort argument. content provider will decide semantics.
			);
	
			if (data.moveToFirst()) {
				intResult = data.getInt(0);
			}
		} catch (SQLiteException exception) {
			Log.e(LOG_TAG, "getCount(" + uri.toString() + ")");
		} finally {
			// close cursor handle.
			if (data != null) {
				data.close();
			}
		}

		return intResult;
	}

	/**
	 * Returns "" when the query yields no rows, otherwise the first column of the first row. Query
	 * errors are not caught here.
	 */
	public String getOne(String query) {
		SQLiteDatabase db = getReadableDatabase();

		// pre-allocate query result string.
		String ret = "";

		// run query.
		Cursor data = db.rawQuery(query, new String[] {});

		// return one string.
		if (data.getCount() > 0) {
			data.moveToFirst();
			ret = data.getString(0);
		}

		// close cursor handle.
		data.close();

		// return data.
		return ret;
	}

	/**
	 * Returns 0 when the query yields no rows, otherwise the first column of the first row as an
	 * int.
	 */
	public int getOneInt(String query) {
		SQLiteDatabase db = getReadableDatabase();

		// pre-allocate query result.
		int ret = 0;

		// run query.
		Cursor data = db.rawQuery(query, new String[] {});

		// return one integer.
		if (data.getCount() > 0) {
			data.moveToFirst();
			ret = data.getInt(0);
		}

		// close cursor handle.
		data.close();

		// return result.
		return ret;
	}

	/**
	 * Collects the first column of every row. When there are no rows the result is an empty array.
	 */
	public String[] getCol(String query) {
		// run query.
		Cursor data = getReadableDatabase().rawQuery(query, new String[] {});

		// pre-allocate query result list.
		ArrayList<String> result = new ArrayList<String>();

		// one field, so only the first column is read for each row.
		try {
			while (data.moveToNext()) {
				result.add(data.getString(0));
			}
		} finally {
			// close cursor handle.
			data.close();
		}

		// convert to array; when no results, an empty array.
		return result.toArray(new String[0]);
	}

    /**
     * Returns an empty list when there are no rows. Only the first column is read, as a long.
     */
    public ArrayList<Long> getColLong(String query) {
        // run query.
        Cursor data = getReadableDatabase().rawQuery(query, new String[] {});

        // pre-allocate query result list.
        ArrayList<Long> result = new ArrayList<Long>();

        try {
            // one field, so only the first column is read for each row.
            while (data.moveToNext()) {
                result.add(data.getLong(0));
            }
        } finally {
            // close cursor handle.
            data.close();
        }

        return result;
    }

	public boolean recordExists(Uri uri) {
        boolean exists = false;
		int intResult = 0;
		Cursor data = null;

		try {
			// count the rows behind the uri.
			data = mContext.getContentResolver().query(
				uri,
				new String[] {"count(1) AS count"}, // count entries (SELECT COUNT(1) AS count FROM [table]).
				null, // no selection. content provider will decide semantics.
				null, // no selection arguments.
				null // no sort argument. content provider will decide semantics.
			);
	
			if (data.moveToFirst()) {
				intResult = data.getInt(0);
			}
		} catch (SQLiteException exception) {
			Log.e(LOG_TAG, "recordExists(" + uri.toString() + ")");
		} finally {
			// close cursor handle.
			if (data != null) {
				data.close();
			}
		}

		// True only for a count of exactly one. Zero rows, several rows or a failed query all give
		// false.
		if (intResult == 1) {
			exists = true;
		}

        return exists;
	}
}
