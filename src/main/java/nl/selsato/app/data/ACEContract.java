/*
 * Fixed names shared by the app's local data layer: one content authority and base URI, plus one
 * nested entry class for each table. The tables are members, assignments, strategies, challenges,
 * sessions and an assignment-strategy link table. Each entry gives its content URI, SQLite table
 * name, column names, a default sort column and direction, directory and item MIME types, and a
 * helper that appends a numeric id to the URI. Everything is static and final, so code that builds
 * queries and code that routes URIs read the same strings, and renaming a value here renames it
 * everywhere at once.
 */
package nl.selsato.app.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class ACEContract {
    /**
     * Android hands a content URI to the provider that declares this authority, so this string and
     * that declaration have to stay identical.
     */
    public static final String CONTENT_AUTHORITY = "nl.selsato.app";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_MEMBER = "member";
    public static final String PATH_ASSIGNMENT = "assignment";
    public static final String PATH_STRATEGY = "strategy";
    public static final String PATH_CHALLENGE = "challenge";
    public static final String PATH_SESSION = "session";

    /**
     * These two paths contain a slash, so AssignmentStrategyEntry adds them with appendEncodedPath
     * rather than appendPath.
     */
    public static final String PATH_ASSIGNMENT_STRATEGIES = "assignment/strategies";
    public static final String PATH_ASSIGNMENT_STRATEGY = "assignment/strategy";

    /**
     * Implementing BaseColumns also brings in _ID ("_id") and _COUNT ("_count"). The entry's own
     * names use "rowid" and "id" instead.
     */
    public static final class MemberEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEMBER).build();

        //table name
        public static final String TABLE_NAME = "ACEMember";

        //FIELDS
        public static final String COLUMN_ROWID             = "rowid";
        /**
         * A separate column from "rowid". "rowid" matches SQLite's name for the built-in row key,
         * while this one is a declared column.
         */
        public static final String COLUMN_ID                = "id";
        public static final String COLUMN_EMAIL             = "email";
        public static final String COLUMN_GENDER            = "gender";
        public static final String COLUMN_YEAR_OF_BIRTH     = "year_of_birth";
        public static final String COLUMN_TYPE              = "type";
        public static final String COLUMN_TOKEN             = "token";
        public static final String COLUMN_CHANGE_PASSWORD_ON_LOGIN = "change_password_on_login";
        public static final String COLUMN_LOGGED_ON         = "logged_on";

        //crud fields
        public static final String COLUMN_TS_CREATED        = "ts_created";
        public static final String COLUMN_TS_MODIFIED       = "ts_modified";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_TS_CREATED;
        /**
         * Kept apart from the sort column; joined they read "ts_created desc", which lists the
         * most recently created members first when timestamps increase over time.
         */
        public static final String SORT_DIRECTION_DEFAULT   = "desc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_MEMBER;
        /**
         * "dir" marks the type for many rows and "item" for one row. For example:
         * vnd.android.cursor.item/nl.selsato.app/member.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_MEMBER;

        public static Uri buildMemberUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    /**
     * Unlike members, assignments also carry a "removed" flag, a "status" and an explicit "sort"
     * position, and default to that position.
     */
    public static final class AssignmentEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ASSIGNMENT).build();

        //table name
        public static final String TABLE_NAME = "ACEAssignment";

        //FIELDS
        public static final String COLUMN_ROWID           = "rowid";
        public static final String COLUMN_ID              = "id";
        public static final String COLUMN_NAME            = "name";
        public static final String COLUMN_IMG_URL         = "img_url";
        public static final String COLUMN_IMG_NAME        = "img_name";
        public static final String COLUMN_IMG_SIZE        = "img_size";
        public static final String COLUMN_IMG_TYPE        = "img_type";
        public static final String COLUMN_SORT            = "sort";
        public static final String COLUMN_STATUS          = "status";

        //crud fields
        public static final String COLUMN_REMOVED         = "removed";
        public static final String COLUMN_TS_CREATED      = "ts_created";
        public static final String COLUMN_TS_MODIFIED     = "ts_modified";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_SORT;
        /**
         * With SORT_ORDER_DEFAULT this reads "sort asc", so lower sort values come first.
         */
        public static final String SORT_DIRECTION_DEFAULT   = "asc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ASSIGNMENT;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_ASSIGNMENT;

        public static Uri buildAssignmentUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Laid out like AssignmentEntry, plus a description and content columns for a URL, three video
     * URLs and a second image with its own name, size, type and modified value.
     */
    public static final class StrategyEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STRATEGY).build();

        //table name
        public static final String TABLE_NAME = "ACEStrategy";

        //FIELDS
        public static final String COLUMN_ROWID             = "rowid";
        public static final String COLUMN_ID                = "id";
        public static final String COLUMN_NAME              = "name";
        public static final String COLUMN_DESCRIPTION       = "description";
        public static final String COLUMN_IMG_URL           = "img_url";
        public static final String COLUMN_IMG_NAME          = "img_name";
        public static final String COLUMN_IMG_SIZE          = "img_size";
        public static final String COLUMN_IMG_TYPE          = "img_type";
        public static final String COLUMN_CONTENT_URL           = "content_url";
        public static final String COLUMN_CONTENT_URL_VIDEO1    = "content_url_video1";
        public static final String COLUMN_CONTENT_URL_VIDEO2    = "content_url_video2";
        public static final String COLUMN_CONTENT_URL_VIDEO3    = "content_url_video3";
        public static final String COLUMN_CONTENT_IMG_URL       = "content_img_url";
        public static final String COLUMN_CONTENT_IMG_NAME      = "content_img_name";
        public static final String COLUMN_CONTENT_IMG_SIZE      = "content_img_size";
        public static final String COLUMN_CONTENT_IMG_TYPE      = "content_img_type";
        public static final String COLUMN_CONTENT_IMG_MODIFIED  = "content_img_modified";
        public static final String COLUMN_SORT              = "sort";
        public static final String COLUMN_STATUS            = "status";


        //crud fields
        public static final String COLUMN_REMOVED         = "removed";
        public static final String COLUMN_TS_CREATED      = "ts_created";
        public static final String COLUMN_TS_MODIFIED     = "ts_modified";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_SORT;
        public static final String SORT_DIRECTION_DEFAULT   = "asc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_STRATEGY;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_STRATEGY;

        public static Uri buildStrategyUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Same shape as StrategyEntry's basic columns, plus a "type" and three generic columns, param1
     * to param3.
     */
    public static final class ChallengeEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHALLENGE).build();

        //table name
        public static final String TABLE_NAME = "ACEChallenge";

        //FIELDS
        public static final String COLUMN_ROWID             = "rowid";
        public static final String COLUMN_ID                = "id";
        public static final String COLUMN_TYPE              = "type";
        public static final String COLUMN_NAME              = "name";
        public static final String COLUMN_DESCRIPTION       = "description";
        public static final String COLUMN_IMG_URL           = "img_url";
        public static final String COLUMN_IMG_NAME          = "img_name";
        public static final String COLUMN_IMG_SIZE          = "img_size";
        public static final String COLUMN_IMG_TYPE          = "img_type";
        public static final String COLUMN_PARAM1            = "param1";
        public static final String COLUMN_PARAM2            = "param2";
        public static final String COLUMN_PARAM3            = "param3";
        public static final String COLUMN_SORT              = "sort";
        public static final String COLUMN_STATUS            = "status";

        //crud fields
        public static final String COLUMN_REMOVED         = "removed";
        public static final String COLUMN_TS_CREATED      = "ts_created";
        public static final String COLUMN_TS_MODIFIED     = "ts_modified";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_SORT;
        public static final String SORT_DIRECTION_DEFAULT   = "asc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_CHALLENGE;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_CHALLENGE;

        public static Uri buildChallengeUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * The only entry with columns named after other entries (fk_member, fk_assignment,
     * fk_strategy). It has no "removed", "ts_created" or "ts_modified" column and sorts by its
     * start time instead.
     */
    public static final class SessionEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SESSION).build();

        //table name
        public static final String TABLE_NAME = "ACESession";

        //FIELDS
        public static final String COLUMN_ROWID             = "rowid";
        public static final String COLUMN_ID                = "id";
        public static final String COLUMN_TYPE              = "type";
        public static final String COLUMN_FK_MEMBER         = "fk_member";
        public static final String COLUMN_FK_ASSIGNMENT    = "fk_assignment";
        public static final String COLUMN_FK_STRATEGY      = "fk_strategy";
        public static final String COLUMN_GOAL              = "goal";
        public static final String COLUMN_ESTIMATED_TIME    = "estimated_time";
        public static final String COLUMN_TS_START          = "ts_start";
        public static final String COLUMN_TS_END            = "ts_end";
        public static final String COLUMN_STRATEGY_RATING   = "strategy_rating";
        public static final String COLUMN_STRATEGY_RATING_SMILEY = "strategy_rating_smiley";
        public static final String COLUMN_LEARNED_RATING   = "learned_rating";
        public static final String COLUMN_SATISFACTION_WITH_LEARNING   = "satisfaction_with_learning";
        public static final String COLUMN_SATISFACTION_WITH_PROGRESS   = "satisfaction_with_progress";
        public static final String COLUMN_STUDIED_HOW     = "studied_how";
        public static final String COLUMN_NOTIFICATIONS   = "notifications";
        public static final String COLUMN_STATUS            = "status";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_TS_START;
        /**
         * Joined with the sort column this reads "ts_start desc", so the latest start time comes
         * first.
         */
        public static final String SORT_DIRECTION_DEFAULT   = "desc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_SESSION;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_SESSION;

        public static Uri buildSessionUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Link table that holds only pairs of an assignment value and a strategy value, plus "rowid".
     * It has two URIs: one for single links and one for the strategies under an assignment.
     */
    public static final class AssignmentStrategyEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_ASSIGNMENT_STRATEGY).build();
        public static final Uri CONTENT_URI_ASSIGNMENT_STRATEGIES = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_ASSIGNMENT_STRATEGIES).build();

        //table name
        public static final String TABLE_NAME = "ACEAssignmentStrategy";

        //FIELDS
        public static final String COLUMN_ROWID             = "rowid";
        public static final String COLUMN_FK_ASSIGNMENT     = "fk_assignment";
        public static final String COLUMN_FK_STRATEGY       = "fk_strategy";

        //Sorting
        public static final String SORT_ORDER_DEFAULT       = COLUMN_FK_ASSIGNMENT;
        /**
         * Joined with SORT_ORDER_DEFAULT this reads "fk_assignment asc", which groups the links by
         * assignment.
         */
        public static final String SORT_DIRECTION_DEFAULT   = "asc";

        //MIME types for directory and single item
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ASSIGNMENT_STRATEGY;
        /**
         * Both MIME strings here contain the two-segment path, e.g.
         * vnd.android.cursor.item/nl.selsato.app/assignment/strategy.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_ASSIGNMENT_STRATEGY;
        /**
         * Built on the "assignment/strategies" path, so it differs from CONTENT_ITEM_TYPE:
         * vnd.android.cursor.item/nl.selsato.app/assignment/strategies.
         */
        public static final String CONTENT_ITEM_TYPE_ASSIGNMENT = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_ASSIGNMENT_STRATEGIES;

        public static Uri buildAssignmentStrategyUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildAssignmentStrategiesUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI_ASSIGNMENT_STRATEGIES, id);
        }
    }


}
