/*
 * Exposes the app's SQLite tables to other components through Android's ContentProvider calls.
 * Each operation classifies the incoming Uri with one shared static UriMatcher into one of
 * thirteen codes. It then picks a table and, for Uris ending in a number, adds a filter on that
 * number before calling the database obtained from the helper built in onCreate. query() registers
 * its cursor for change notifications on the request Uri, and the writing methods call
 * notifyChange on the Uri they were given. One pattern runs a hand-written join that returns the
 * strategies linked to an assignment.
 */
package nl.selsato.app.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content Provider for the ACE Your Self Study Database
 * a {@link ContentProvider} content provider for the app
 *
 * Maps the content Uri's of the app onto the member, session, assignment, strategy,
 * assignment strategy and challenge tables of the database.
 */
public class ACEProvider extends ContentProvider {

        // The URI Matcher used by this content provider.
        private static final UriMatcher sUriMatcher = getUriMatcher();

        // Store a tag for the class
        private final String LOG_TAG = "ACEProvider";

    // Codes of the known URIs (used switch in query() insert() update() delete() )
        private static final int MEMBER = 1;
        /**
         * The codes are compile-time constants, so the static sUriMatcher initializer above can
         * use them even though it is declared first. Each code must stay distinct because the
         * switch statements below use them as case labels.
         */
        private static final int MEMBER_ID = 2;
        private static final int SESSION = 3;
        private static final int SESSION_ID = 4;
        private static final int ASSIGNMENT = 5;
        private static final int ASSIGNMENT_ID = 6;
        private static final int STRATEGY = 7;
        private static final int STRATEGY_ID = 8;
        private static final int ASSIGNMENT_STRATEGY = 9;
        private static final int ASSIGNMENT_STRATEGY_ID = 10;
        /**
         * Only query() handles this code. insert, delete and update send it to their default
         * branch and throw, and bulkInsert inserts nothing for it.
         */
        private static final int ASSIGNMENT_STRATEGIES = 11;
        private static final int CHALLENGE = 12;
        private static final int CHALLENGE_ID = 13;

        // The helper is created in onCreate.
        private ACEDBHelper mACEDBHelper = null;

        /*
            Maps the Uri paths below the authority nl.selsato.app onto the codes above.
        */
        private static UriMatcher getUriMatcher() {
            // NO_MATCH is what match() returns for any Uri not registered below, and every switch
            // in this class sends that to its default branch.
            UriMatcher urimatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // Member Table
            urimatcher.addURI("nl.selsato.app", "member", MEMBER);
            // The "#" wildcard matches only a run of digits, so ".../member/12" yields MEMBER_ID
            // while ".../member/abc" yields NO_MATCH.
            urimatcher.addURI("nl.selsato.app", "member/#", MEMBER_ID);
            // Session Table
            urimatcher.addURI("nl.selsato.app", "session", SESSION);
            urimatcher.addURI("nl.selsato.app", "session/#", SESSION_ID);
            // Assignment Table
            urimatcher.addURI("nl.selsato.app", "assignment", ASSIGNMENT);
            // Because "#" needs digits, the literal path "assignment/strategy" registered below is
            // never taken for an assignment id.
            urimatcher.addURI("nl.selsato.app", "assignment/#", ASSIGNMENT_ID);
            // Strategy Table
            urimatcher.addURI("nl.selsato.app", "strategy", STRATEGY);
            urimatcher.addURI("nl.selsato.app", "strategy/#", STRATEGY_ID);
            // Assignment Strategy Table
            urimatcher.addURI("nl.selsato.app", "assignment/strategy", ASSIGNMENT_STRATEGY);
            // For example ".../assignment/strategy/3" yields ASSIGNMENT_STRATEGY_ID, while
            // ".../assignment/strategies/3" yields the join code registered next.
            urimatcher.addURI("nl.selsato.app", "assignment/strategy/#", ASSIGNMENT_STRATEGY_ID);
            // Strategies of one assignment
            urimatcher.addURI("nl.selsato.app", "assignment/strategies/#", ASSIGNMENT_STRATEGIES);
            // Challenge table
            urimatcher.addURI("nl.selsato.app", "challenge", CHALLENGE);
            urimatcher.addURI("nl.selsato.app", "challenge/#", CHALLENGE_ID);
            // Built once when the class loads and shared by every instance; after that it is only
            // read.
            return urimatcher;
        }

        /**
         * Returns a dir MIME type for table Uris and an item type for Uris ending in a number,
         * each built from the authority and path. An unmatched Uri yields the empty string rather
         * than null or an exception.
         */
        @Override
        public String getType(Uri uri) {

            // Use the Uri Matcher to determine what kind of URI this is.
            switch (sUriMatcher.match(uri)) {
                case MEMBER:
                    return "vnd.android.cursor.dir/nl.selsato.app/member";
                case MEMBER_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/member";
                case SESSION:
                    return "vnd.android.cursor.dir/nl.selsato.app/session";
                case SESSION_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/session";
                case ASSIGNMENT:
                    return "vnd.android.cursor.dir/nl.selsato.app/assignment";
                case ASSIGNMENT_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/assignment";
                case STRATEGY:
                    return "vnd.android.cursor.dir/nl.selsato.app/strategy";
                case STRATEGY_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/strategy";
                case ASSIGNMENT_STRATEGY:
                    return "vnd.android.cursor.dir/nl.selsato.app/assignment/strategy";
                case ASSIGNMENT_STRATEGY_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/assignment/strategy";
                case ASSIGNMENT_STRATEGIES:
                    return "vnd.android.cursor.item/nl.selsato.app/assignment/strategies";
                case CHALLENGE:
                    return "vnd.android.cursor.dir/nl.selsato.app/challenge";
                case CHALLENGE_ID:
                    return "vnd.android.cursor.item/nl.selsato.app/challenge";

                default:
                    return "";
            }
        }

        /**
         * Only constructs the helper and opens no database. Each operation below asks the helper
         * for a readable or writable database when it runs, so all of them rely on this having run
         * first. Returning true reports a successful start.
         */
        @Override
        public boolean onCreate() {
            mACEDBHelper = new ACEDBHelper(getContext());
            return true;
        }

        /**
         * Each case either returns early (the join) or sets the table, an optional row filter and
         * a default sort order on the builder. One shared call after the switch then runs the
         * query with the caller's projection, selection and arguments.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
           SQLiteDatabase db = mACEDBHelper.getReadableDatabase();
            // A fresh builder is made per call, so the tables and where fragments set for one
            // query never carry over into another.
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            String sql;
            Cursor retCursor;
            switch (sUriMatcher.match(uri)) {

                // The join returns the listed strategy columns of each ACEStrategy row that is
                // linked through ACEAssignmentStrategy to the assignment given by the last path
                // segment, ordered by the strategy sort column. The caller's projection,
                // selection, selectionArgs and sortOrder are not used.
                case ASSIGNMENT_STRATEGIES:
                    // Get strategies for current assignment
                    sql = "SELECT s.rowid, s.id"
                            + ", s.name"
                            + ", s.description"
                            + ", s.img_name"
                            + ", s.img_type"
                            + ", s.img_size"
                            + ", s.img_url"
                            + ", s.content_img_name"
                            + ", s.content_img_type"
                            + ", s.content_img_size"
                            + ", s.content_img_url"
                            + ", s.content_img_modified"
                            + ", s.content_url"
                            + ", s.content_url_video1"
                            + ", s.content_url_video2"
                            + ", s.content_url_video3"
                            + ", s.status"
                            + ", s.removed"
                            + ", s.ts_created"
                            + ", s.ts_modified"
                            + ", s.sort"
                            + " FROM ACEStrategy s, "
                            + "ACEAssignmentStrategy a_s WHERE a_s."
                            + "fk_strategy"
                            + " = s."
                            + "id AND a_s."
                            + "fk_assignment"
                            + " = ? ORDER BY s.sort ASC";

                    // The segment is bound to the single "?" parameter. For
                    // ".../assignment/strategies/7" the rows returned are those where
                    // a_s.fk_assignment equals 7 and a_s.fk_strategy equals s.id.
                    retCursor =  db.rawQuery(sql, new String[]{uri.getLastPathSegment()});
                    // Tell the Cursor what URI to watch, so it knows when its source data changes
                    retCursor.setNotificationUri(getContext().getContentResolver(), uri);
                    // Returning here skips the shared builder query after the switch.
                    return retCursor;

                case MEMBER:
                    // SQLiteQueryBuilder: The main class to create SQL queries. As in "SELECT x FROM ..."
                    qb.setTables("ACEMember");
                    // A sort order supplied by the caller wins. Only a null or empty one falls
                    // back to the newest-created members first.
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        sortOrder = "ts_created desc";
                    }
                    break;

                case MEMBER_ID:
                    // Limit query to one row at most:
                    qb.setTables("ACEMember");
                    // SQLiteQueryBuilder ANDs this fragment with the caller's selection. For
                    // example ".../member/5" with selection "status = ?" gives WHERE (rowid = 5)
                    // AND (status = ?). Item cases set no default sort.
                    qb.appendWhere("rowid = " + uri.getLastPathSegment());
                    break;

                case SESSION:
                    // SQLiteQueryBuilder: The main class to create SQL queries. As in SELECT x FROM ...
                    qb.setTables("ACESession");
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        // Sessions default to the latest start time first.
                        sortOrder = "ts_start desc";
                    }
                    break;

                case SESSION_ID:
                    // Limit query to one row at most:
                    qb.setTables("ACESession");
                    qb.appendWhere("rowid = " + uri.getLastPathSegment());
                    break;

                case ASSIGNMENT:
                    qb.setTables("ACEAssignment");
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        sortOrder = "sort asc";
                    }
                    break;

                case ASSIGNMENT_ID:
                    qb.setTables("ACEAssignment");
                    // Assignment, strategy and challenge item Uris filter on the id column.
                    // Member, session and assignment-strategy item Uris filter on rowid.
                    qb.appendWhere("id = " + uri.getLastPathSegment());
                    break;

                case STRATEGY:
                    qb.setTables("ACEStrategy");
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        sortOrder = "sort asc";
                    }
                    break;

                case STRATEGY_ID:
                    qb.setTables("ACEStrategy");
                    qb.appendWhere("id = " + uri.getLastPathSegment());
                    break;

                case ASSIGNMENT_STRATEGY:
                    // SQLiteQueryBuilder: The main class to create SQL queries. As in SELECT x FROM ...
                    qb.setTables("ACEAssignmentStrategy");
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        // Link rows default to ascending assignment key, so the links of one
                        // assignment come back together.
                        sortOrder = "fk_assignment asc";
                    }
                    break;

                case ASSIGNMENT_STRATEGY_ID:
                    // Limit query to one row at most:
                    qb.setTables("ACEAssignmentStrategy");
                    qb.appendWhere("rowid = " + uri.getLastPathSegment());
                    break;

                case CHALLENGE:
                    // SQLiteQueryBuilder: The main class to create SQL queries. As in SELECT x FROM ...
                    qb.setTables("ACEChallenge");
                    if (TextUtils.isEmpty(sortOrder)) { // Default sort order
                        sortOrder = "sort asc";
                    }
                    break;

                case CHALLENGE_ID:
                    // Limit query to one row at most:
                    qb.setTables("ACEChallenge");
                    qb.appendWhere("id = " + uri.getLastPathSegment());
                    break;

                default:
                    // Any unregistered Uri fails here before the database is queried.
                    throw new UnsupportedOperationException("Unsupported URI: " + uri);
            }

            // The two nulls are the GROUP BY and HAVING clauses, and no row limit is applied.
            retCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Tell the Cursor what URI to watch, so it knows when its source data changes
            retCursor.setNotificationUri(getContext().getContentResolver(), uri);
            return retCursor;
        }

    /**
     * Only the six table codes are accepted; item Uris and the join Uri reach the default branch
     * and throw. The row id returned by SQLiteDatabase.insert is turned into a Uri by the matching
     * ACEContract entry.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri returnUri;

        SQLiteDatabase db = mACEDBHelper.getWritableDatabase();
        long _id;

        switch (sUriMatcher.match(uri)) {

            case MEMBER:
                _id = db.insert("ACEMember", null, values);
                // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so
                // this check turns that into an SQLException. A returned id of 0 is also treated
                // as failure.
                if ( _id > 0 )
                    returnUri = ACEContract.MemberEntry.buildMemberUri(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case SESSION:
                _id = db.insert("ACESession", null, values);
                if ( _id > 0 )
                    returnUri = ACEContract.SessionEntry.buildSessionUri(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

            case ASSIGNMENT:
                _id = db.insert("ACEAssignment", null, values);
                if ( _id > 0 )
                    returnUri = ACEContract.AssignmentEntry.buildAssignmentUri(_id);
                else
                    throw new android.database.SQLException("Failed to insert row into " + uri);
                break;

                    case STRATEGY:
                        _id = db.insert("ACEStrategy", null, values);
                        if ( _id > 0 )
                            returnUri = ACEContract.StrategyEntry.buildStrategyUri(_id);
                        else
                            throw new android.database.SQLException("Failed to insert row into " + uri);
                        break;

                    case ASSIGNMENT_STRATEGY:
                        _id = db.insert("ACEAssignmentStrategy", null, values);
                        if ( _id > 0 )
                            returnUri = ACEContract.AssignmentStrategyEntry.buildAssignmentStrategyUri(_id);
                        else
                            throw new android.database.SQLException("Failed to insert row into " + uri);
                        break;

                    case CHALLENGE:
                        _id = db.insert("ACEChallenge", null, values);
                        if ( _id > 0 )
                            returnUri = ACEContract.ChallengeEntry.buildChallengeUri(_id);
                        else
                            throw new android.database.SQLException("Failed to insert row into " + uri);
                        break;

                    default:
                        throw new UnsupportedOperationException("Unsupported URI: " + uri);
                }
                // Reached only after a successful insert, because every failure branch throws
                // first. The notification names the table Uri the caller passed.
                getContext().getContentResolver().notifyChange(uri, null);
                return returnUri;
            }

        /**
         * Supports only the session, assignment, strategy and challenge tables. Any other Uri,
         * including member and the assignment-strategy table, leaves the table name empty, inserts
         * nothing and returns 0.
         */
        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {

            final SQLiteDatabase db = mACEDBHelper.getWritableDatabase();
            int returnValue = 0;
            // The empty string marks that no supported table was matched. The matches("") test
            // below is true only for that empty value.
            String L_Table = "";

            switch (sUriMatcher.match(uri)) {

                case SESSION:
                    L_Table = "ACESession";
                    break;

                case ASSIGNMENT:
                    L_Table = "ACEAssignment";
                    break;

                case STRATEGY:
                    L_Table = "ACEStrategy";
                    break;

                case CHALLENGE:
                    L_Table = "ACEChallenge";
                    break;
            }

            // Unsupported URIs insert nothing
            if (!L_Table.matches("")) {
                // All rows go into one transaction. If any insert throws, setTransactionSuccessful
                // is never reached, endTransaction in the finally block rolls every row back, and
                // the exception reaches the caller.
                db.beginTransaction();
                try {
                    // Each ContentValues becomes one row, inserted in array order.
                    for (ContentValues value : values) {
                        // insertOrThrow raises an SQLException on failure instead of returning -1.
                        // The check below also rejects a returned id of 0 or less.
                        long _id = db.insertOrThrow(L_Table, null, value);
                        if (_id <= 0) {
                            throw new SQLException("Failed to insert row into " + uri);
                        }
                    }
                    db.setTransactionSuccessful();
                    // The count is the number of ContentValues given. An empty array commits an
                    // empty transaction and returns 0.
                    returnValue = values.length;
                } finally {
                    // Ends the transaction on every path, committing only if
                    // setTransactionSuccessful was reached.
                    db.endTransaction();
                }
            }
        // Sent whenever no exception escaped, including when nothing was inserted.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnValue;

    }

    /**
     * Table Uris pass the caller's selection straight through, and a null selection removes every
     * row of that table. Item Uris put a filter on the path number first and join any given
     * selection with AND. For example ".../session/4" with "ts_start < ?" deletes where rowid = 4
     * AND ts_start < ?.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final SQLiteDatabase db = mACEDBHelper.getWritableDatabase();
        int rowsDeleted;

        switch (sUriMatcher.match(uri)) {

                case MEMBER:
                    rowsDeleted = db.delete("ACEMember", selection, selectionArgs);
                    break;

                case MEMBER_ID:
                    // Member rows are addressed by rowid here, the same column query() filters on
                    // for a single member.
                    String rowid = "rowid = " + uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(selection)) {
                        rowid += " AND " + selection;
                    }
                    // The prepended filter adds no "?" marks, so selectionArgs still line up with
                    // the placeholders in the caller's selection.
                    rowsDeleted = db.delete("ACEMember", rowid, selectionArgs);
                    break;

                case SESSION:
                    rowsDeleted = db.delete("ACESession", selection, selectionArgs);
                    break;

                case SESSION_ID:
                    String sessionRowid = "rowid = " + uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(selection)) {
                        sessionRowid += " AND " + selection;
                    }
                    rowsDeleted = db.delete("ACESession", sessionRowid, selectionArgs);
                    break;

                case ASSIGNMENT:
                    rowsDeleted = db.delete("ACEAssignment", selection, selectionArgs);
                    break;

                case ASSIGNMENT_ID:
                    // Assignments are addressed by their id column, matching query() for
                    // ASSIGNMENT_ID.
                    String assignmentId = "id = " + uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(selection)) {
                        assignmentId += " AND " + selection;
                    }
                    rowsDeleted = db.delete("ACEAssignment", assignmentId, selectionArgs);
                    break;

                    case STRATEGY:
                        rowsDeleted = db.delete("ACEStrategy", selection, selectionArgs);
                        break;

                    case STRATEGY_ID:
                        String strategyId = "id = " + uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(selection)) {
                            strategyId += " AND " + selection;
                        }
                        rowsDeleted = db.delete("ACEStrategy", strategyId, selectionArgs);
                        break;

                    case ASSIGNMENT_STRATEGY:
                        rowsDeleted = db.delete("ACEAssignmentStrategy", selection, selectionArgs);
                        break;

                    case ASSIGNMENT_STRATEGY_ID:
                        // Assignment-strategy links are addressed by rowid, as in query().
                        String assignmentStrategyId = "rowid = " + uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(selection)) {
                            assignmentStrategyId += " AND " + selection;
                        }
                        rowsDeleted = db.delete("ACEAssignmentStrategy", assignmentStrategyId, selectionArgs);
                        break;

                    case CHALLENGE:
                        rowsDeleted = db.delete("ACEChallenge", selection, selectionArgs);
                        break;

                    case CHALLENGE_ID:
                        String challengeId = "id = " + uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(selection)) {
                            challengeId += " AND " + selection;
                        }
                        rowsDeleted = db.delete("ACEChallenge", challengeId, selectionArgs);

                        break;

                default:
                    throw new UnsupportedOperationException("Unsupported URI: " + uri);
            }

            // Observers are told only about deletes that removed at least one row.
            if (rowsDeleted > 0)
              getContext().getContentResolver().notifyChange(uri, null);

            // Returns the number of rows SQLite reports as removed.
            return rowsDeleted;
        }

    /**
     * Follows the same Uri-to-table and id-filter pattern as delete(). Table Uris apply values to
     * every row matching the caller's selection, and item Uris narrow that selection to the single
     * row named by the path number.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final SQLiteDatabase db = mACEDBHelper.getWritableDatabase();
        int rowsUpdated;

        switch (sUriMatcher.match(uri)) {

            case MEMBER:
                rowsUpdated = db.update("ACEMember", values, selection, selectionArgs);
                break;

            case MEMBER_ID:
                // The member id is matched against rowid, consistent with query() and delete().
                String memberId = "rowid = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    memberId += " AND " + selection;
                }
                rowsUpdated = db.update("ACEMember", values, memberId, selectionArgs);
                break;

            case SESSION:
                rowsUpdated = db.update("ACESession", values, selection, selectionArgs);
                break;

            case SESSION_ID:
                String sessionRowid = "rowid = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    sessionRowid += " AND " + selection;
                }
                rowsUpdated = db.update("ACESession", values, sessionRowid, selectionArgs);
                break;

            case ASSIGNMENT:
                rowsUpdated = db.update("ACEAssignment", values, selection, selectionArgs);
                break;

            case ASSIGNMENT_ID:
                // Matched against the id column, consistent with query() and delete() for
                // assignments.
                String assignmentId = "id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    assignmentId += " AND " + selection;
                }
                rowsUpdated = db.update("ACEAssignment", values, assignmentId, selectionArgs);
                break;

            case STRATEGY:
                rowsUpdated = db.update("ACEStrategy", values, selection, selectionArgs);
                break;

            case STRATEGY_ID:
                String strategyId = "id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    strategyId += " AND " + selection;
                }
                rowsUpdated = db.update("ACEStrategy", values, strategyId, selectionArgs);
                break;

            case ASSIGNMENT_STRATEGY:
                rowsUpdated = db.update("ACEAssignmentStrategy", values, selection, selectionArgs);
                break;

            case ASSIGNMENT_STRATEGY_ID:
                // Matched against rowid, consistent with the other single-link operations.
                String assignmentStrategyId = "rowid = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    assignmentStrategyId += " AND " + selection;
                }
                rowsUpdated = db.update("ACEAssignmentStrategy", values, assignmentStrategyId, selectionArgs);
                break;

            case CHALLENGE:
                rowsUpdated = db.update("ACEChallenge", values, selection, selectionArgs);
                break;

            case CHALLENGE_ID:
                String challengeId = "id = " + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    challengeId += " AND " + selection;
                }
                rowsUpdated = db.update("ACEChallenge", values, challengeId, selectionArgs);
                break;


            default:
                throw new UnsupportedOperationException("Unsupported URI: " + uri);
        }

        // As with delete, no notification is sent when the selection matched no rows.
        if (rowsUpdated > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows SQLite reports as changed.
        return rowsUpdated;
    }
}
