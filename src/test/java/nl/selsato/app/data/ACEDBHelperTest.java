/*
 * Checks that ACEDBHelper gives one schema whether it creates the database fresh or upgrades a
 * version 1 or version 2 file that the test builds by hand, and that upgraded rows keep their
 * values. The test first reads the fresh schema and checks it against every COLUMN_ constant of
 * each ACEContract nested class. Then, for each old version, it deletes the "selsato" database,
 * rebuilds the old tables, adds seed rows and stamps the version. It reopens the file through the
 * helper and compares both the schema and the row values.
 */
package nl.selsato.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ACEDBHelper: a new database and one upgraded from version 1 or 2 get the same, current schema,
 * and upgraded rows keep their data.
 */
@RunWith(RobolectricTestRunner.class)
public class ACEDBHelperTest {

    /**
     * The upgrade loop writes the old file under the name "selsato" through this context and
     * expects ACEDBHelper to open that same file.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The version 1 tables: onCreate's tables before its upgrade steps. */
    private static final String[][] VERSION_1 = {
            {"ACEMember", "id gender year_of_birth email token logged_on change_password_on_login ts_created ts_modified"},
            {"ACESession", "id status estimated_time goal ts_start ts_end strategy_rating learned_rating "
                    + "satisfaction_with_progress studied_how fk_strategy fk_assignment fk_member"},
            {"ACEAssignment", "id name img_name img_type img_size img_url status removed ts_created ts_modified sort"},
            {"ACEStrategy", "id name description img_name img_type img_size img_url content_img_name content_img_type "
                    + "content_img_size content_img_url content_img_modified content_url status removed ts_created ts_modified sort"},
            {"ACEAssignmentStrategy", "fk_strategy fk_assignment"}};

    /** The columns version 2 added. */
    private static final String[][] VERSION_2 = {
            {"ACEStrategy", "content_url_video1 content_url_video2 content_url_video3"},
            {"ACESession", "type notifications strategy_rating_smiley satisfaction_with_learning"}};

    /** Each table's columns, in order. */
    private static Map<String, List<String>> schema(SQLiteDatabase db) {
        Map<String, List<String>> schema = new TreeMap<>();
        // The LIKE filter keeps out SQLite's and Android's own tables, such as sqlite_sequence,
        // which AUTOINCREMENT creates.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'ACE%'", null)) {
            while (tables.moveToNext()) {
                List<String> columns = new ArrayList<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(info.getColumnIndex("name")));
                    }
                }
                schema.put(tables.getString(0), columns);
            }
        }
        return schema;
    }

    /**
     * Returns the first column of the first row; every caller passes a query that yields at least
     * one row.
     */
    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void newAndUpgradedDatabasesHaveTheCurrentSchema() throws Exception {
        ACEDBHelper helper = new ACEDBHelper(mContext);
        // This fresh schema is the reference that each upgraded database must match exactly.
        Map<String, List<String>> current = schema(helper.getWritableDatabase());
        // The helper is closed before the loop deletes and rebuilds the file underneath it.
        helper.close();
        // every table and column that the contract names
        for (Class<?> entry : ACEContract.class.getClasses()) {
            // Each public nested class of the contract must have a static TABLE_NAME naming an
            // existing table; otherwise getField throws or columns is null, and the test fails.
            List<String> columns = current.get((String) entry.getField("TABLE_NAME").get(null));
            for (Field field : entry.getFields()) {
                if (field.getName().startsWith("COLUMN_")) {
                    assertTrue(entry.getSimpleName() + "." + field.get(null), columns.contains((String) field.get(null)));
                }
            }
        }

        for (int version = 1; version <= 2; version++) {
            // Deleting first means the helper cannot find the fresh database, so it must run its
            // upgrade steps on the hand-built file.
            mContext.deleteDatabase("selsato");
            SQLiteDatabase old = mContext.openOrCreateDatabase("selsato", Context.MODE_PRIVATE, null);
            for (String[] table : VERSION_1) {
                // Each table gets an explicit rowid key, then its space-separated names become
                // untyped columns, e.g. "fk_strategy fk_assignment" becomes "fk_strategy,
                // fk_assignment".
                old.execSQL("CREATE TABLE " + table[0] + " (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + table[1].replace(" ", ", ") + ")");
            }
            // The version == 2 test in the loop condition skips this for version 1; for version 2
            // each ALTER appends its column after the version 1 columns.
            for (int i = 0; version == 2 && i < VERSION_2.length; i++) {
                for (String column : VERSION_2[i][1].split(" ")) {
                    old.execSQL("ALTER TABLE " + VERSION_2[i][0] + " ADD " + column);
                }
            }
            // Only the id and one text column are set, so every other column starts as NULL.
            old.execSQL("INSERT INTO ACEMember (id, email) VALUES (7, 'old@example.org')");
            old.execSQL("INSERT INTO ACEStrategy (id, name) VALUES (3, 'Old')");
            old.execSQL("INSERT INTO ACESession (id, goal) VALUES (9, 'Old goal')");
            // setVersion writes SQLite's user_version, which SQLiteOpenHelper reads as the old
            // version passed to onUpgrade.
            old.setVersion(version);
            old.close();

            helper = new ACEDBHelper(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals("from version " + version, current, schema(db));
            // Concatenation with || yields NULL if any part is NULL, so this match also proves
            // that the upgrade gives the old member a non-NULL type, here 1.
            assertEquals("7 old@example.org 1", one(db, "SELECT id || ' ' || email || ' ' || type FROM ACEMember"));
            // The challenge table is in neither old version, so the upgrade must create it, empty.
            assertEquals("0", one(db, "SELECT COUNT(1) FROM ACEChallenge"));
            // Only from version 1, where the upgrade itself adds the version 2 columns; from
            // version 2 the test added them with no default, so they stay NULL and the
            // concatenation would be NULL. The trailing space in "3 Old " shows that
            // content_url_video1 defaults to an empty text, not NULL.
            if (version == 1) {
                // the columns version 2 added get their defaults in existing rows
                assertEquals("3 Old ", one(db, "SELECT id || ' ' || name || ' ' || content_url_video1 FROM ACEStrategy"));
                // The tail "1 yes 0 0" traces the defaults for type, notifications,
                // strategy_rating_smiley and satisfaction_with_learning in that order.
                assertEquals("9 Old goal 1 yes 0 0", one(db, "SELECT id || ' ' || goal || ' ' || type || ' ' || notifications"
                        + " || ' ' || strategy_rating_smiley || ' ' || satisfaction_with_learning FROM ACESession"));
            }
            // The helper is closed so the next iteration can delete the file.
            helper.close();
        }
    }
}
