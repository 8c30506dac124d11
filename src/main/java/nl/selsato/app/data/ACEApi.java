package nl.selsato.app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import nl.selsato.app.R;
import nl.selsato.app.SelsaTo;
import nl.selsato.app.data.ACEContract.AssignmentEntry;
import nl.selsato.app.data.ACEContract.AssignmentStrategyEntry;
import nl.selsato.app.data.ACEContract.ChallengeEntry;
import nl.selsato.app.data.ACEContract.SessionEntry;
import nl.selsato.app.data.ACEContract.StrategyEntry;
import nl.selsato.app.model.ACEAssignment;
import nl.selsato.app.model.ACEChallenge;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

/**
 * Client of the app's server. Requests are form-encoded, the member's token goes in the
 * Authorization header, and every answer is a JSON object with "status" ("ok" or "error") and
 * "msg". The server's address is the string resource server_url, which the default
 * SharedPreferences may override under the key "server_url". Every call blocks, so it must run on
 * a background thread.
 */
public class ACEApi {
    private final String LOG_TAG = ACEApi.class.getSimpleName();

    private static final String PREF_SERVER_URL = "server_url";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    // The server's content fields, named as the columns they are stored in.
    private static final String[] ASSIGNMENT_COLUMNS = {"id", "name", "img_name", "img_type", "img_size", "img_url",
            "status", "removed", "sort"};
    private static final String[] STRATEGY_COLUMNS = {"id", "name", "description", "img_name", "img_type", "img_size",
            "img_url", "content_img_name", "content_img_type", "content_img_size", "content_img_url", "content_url",
            "content_url_video1", "content_url_video2", "content_url_video3", "status", "removed", "sort"};
    private static final String[] CHALLENGE_COLUMNS = {"id", "type", "name", "description", "param1", "param2", "param3",
            "img_name", "img_type", "img_size", "img_url", "status", "removed", "sort"};

    private Context mContext;
    private long mMemberID;
    private String mToken;
    private ACEDBHelper mDbHelper;

    /**
     * @param memberID the member's server id, 0 before log-on
     * @param token the member's token, "" before log-on
     */
    public ACEApi(Context context, long memberID, String token) {
        mContext = context;
        mMemberID = memberID;
        mToken = token;
    }

    public JSONObject register(String gender, String yearOfBirth, String email, String password) throws Exception {
        return request("POST", "register", null,
                "gender", gender, "year_of_birth", yearOfBirth, "email", email, "password", password);
    }

    /**
     * On success "data" holds the member: id, type, gender, year_of_birth, email, token and
     * change_password_on_login ("yes" or "no").
     */
    public JSONObject login(String email, String password) throws Exception {
        return request("POST", "login", null, "email", email, "password", password);
    }

    public JSONObject logout(String email, String token) throws Exception {
        return request("POST", "logout", token, "email", email);
    }

    /**
     * The server sets a temporary password, mails it and asks for a new one at the next log-on.
     */
    public JSONObject resetPassword(String email) throws Exception {
        return request("POST", "reset_password", null, "email", email);
    }

    public JSONObject changePassword(String email, String password) throws Exception {
        return request("POST", "change_password", mToken, "email", email, "password", password);
    }

    /**
     * Sends the stored session. On success "type" is the member's type and "data" holds the
     * session's server "id".
     */
    public JSONObject syncSession(long sessionRowID) throws Exception {
        ACESession session = getDbHelper().mDBSession.getSession(sessionRowID);
        if (session == null) {
            throw new Exception("no session with rowid " + sessionRowID);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return request("POST", "session", mToken,
                "type", String.valueOf(session.getType()),
                "fk_assignment", String.valueOf(session.getAssignment().getID()),
                "fk_strategy", String.valueOf(session.getStrategy().getID()),
                "goal", session.getGoal(),
                "estimated_time", String.valueOf(session.getEstimatedTime()),
                "ts_start", sdf.format(session.getTsStart()),
                "ts_end", sdf.format(session.getTsEnd()),
                "strategy_rating", String.valueOf(session.getStrategyRating()),
                "strategy_rating_smiley", String.valueOf(session.getStrategyRatingSmiley()),
                "learned_rating", String.valueOf(session.getLearnedRating()),
                "satisfaction_with_learning", String.valueOf(session.getSatisfactionWithLearning()),
                "satisfaction_with_progress", String.valueOf(session.getSatisfactionWithProgress()),
                "studied_how", session.getStudiedHow(),
                "notifications", session.getNotifications());
    }

    /**
     * Sends a logged-on member's finished sessions that the server lacks, stores the server's
     * content with its images, applies the member's type and, with emptyPacketsSessions, replaces
     * the member's synchronised sessions by the server's. Where an emptyPackets flag is set, local
     * rows of that kind that the server no longer lists are marked removed. Throws with the
     * server's msg when it refuses the token or the content.
     */
    public void synchronize(boolean emptyPacketsChallenges, boolean emptyPacketsStrategies, boolean emptyPacketsAssignments,
                            boolean emptyPacketsSessions) throws Exception {
        ACEDBHelper dbHelper = getDbHelper();
        // a member without a token is sent too, so that the server answers "missing token"
        boolean loggedOn = mMemberID != 0;

        // finished sessions that have no server id yet
        if (loggedOn) {
            for (ACESession session : dbHelper.mDBSession.getSessions(mMemberID, "not_synchronized")) {
                if (session == null) {
                    continue;
                }
                JSONObject response = syncSession(session.getRowID());
                if (isError(response)) {
                    // a refused token ends the synchronisation; another refusal only skips this session
                    String msg = response.optString("msg");
                    if (msg.equals("missing token") || msg.equals("invalid token") || msg.equals("token expired")) {
                        throw new Exception(msg);
                    }
                    Log.e(LOG_TAG, "synchronize() session " + session.getRowID() + " refused: " + msg);
                } else {
                    session.setID(response.getJSONObject("data").getLong("id"));
                }
            }
        }

        // the content, which the server hands out without a token
        JSONObject response = request("GET", "content", null);
        if (isError(response)) {
            throw new Exception(response.optString("msg"));
        }
        JSONObject content = response.getJSONObject("data");
        storeRows(AssignmentEntry.CONTENT_URI, ASSIGNMENT_COLUMNS, content.getJSONArray("assignments"), emptyPacketsAssignments);
        storeRows(StrategyEntry.CONTENT_URI, STRATEGY_COLUMNS, content.getJSONArray("strategies"), emptyPacketsStrategies);
        storeRows(ChallengeEntry.CONTENT_URI, CHALLENGE_COLUMNS, content.getJSONArray("challenges"), emptyPacketsChallenges);

        // the links between assignments and strategies are replaced
        ContentResolver resolver = mContext.getContentResolver();
        JSONArray links = content.getJSONArray("assignment_strategies");
        resolver.delete(AssignmentStrategyEntry.CONTENT_URI, null, null);
        for (int i = 0; i < links.length(); i++) {
            resolver.insert(AssignmentStrategyEntry.CONTENT_URI, toContentValues(links.getJSONObject(i), "fk_assignment", "fk_strategy"));
        }

        // images to internal storage, where the screens decode them from
        for (ACEAssignment assignment : dbHelper.mDBAssignment.getAssignments()) {
            downloadImage(assignment.getImgURL(), assignment.getImgFileName(), "assignments", assignment.getImgSize());
        }
        for (ACEStrategy strategy : dbHelper.mDBStrategy.getStrategies(0)) {
            downloadImage(strategy.getImgURL(), strategy.getImgFileName(), "strategies", strategy.getImgSize());
        }
        for (ACEChallenge challenge : dbHelper.mDBChallenge.getChallenges()) {
            downloadImage(challenge.getImgURL(), challenge.getImgFileName(), "challenges", challenge.getImgSize());
        }

        // the member's type and sessions; this also checks the token
        if (loggedOn) {
            response = request("GET", "sessions", mToken);
            if (isError(response)) {
                throw new Exception(response.optString("msg"));
            }
            ((SelsaTo) mContext.getApplicationContext()).memberChangeType(response.getInt("type"));
            if (emptyPacketsSessions) {
                replaceSessions(response.getJSONArray("data"));
            }
        }
    }

    /**
     * Inserts each row, or updates it by its id where it exists, so that the local rowids that
     * sessions point at stay. A strategy's content image is flagged modified when it is new or
     * changed, so that the screens download it.
     */
    private void storeRows(Uri contentUri, String[] columns, JSONArray rows, boolean emptyPackets) throws JSONException {
        ContentResolver resolver = mContext.getContentResolver();
        String[] ids = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int id = row.getInt("id");
            ids[i] = String.valueOf(id);
            ContentValues values = toContentValues(row, columns);
            boolean exists = exists(contentUri, id);
            if (contentUri.equals(StrategyEntry.CONTENT_URI) && !(exists && sameContentImage(id, values))) {
                values.put("content_img_modified", "yes");
            }
            if (exists) {
                values.put("ts_modified", Utility.getDateTime());
                resolver.update(ContentUris.withAppendedId(contentUri, id), values, null, null);
            } else {
                resolver.insert(contentUri, values);
            }
        }

        // rows the server no longer lists
        if (emptyPackets) {
            ContentValues removed = new ContentValues();
            removed.put("removed", "yes");
            String[] placeholders = new String[ids.length];
            Arrays.fill(placeholders, "?");
            String where = ids.length == 0 ? null : "id NOT IN (" + TextUtils.join(",", placeholders) + ")";
            resolver.update(contentUri, removed, where, ids.length == 0 ? null : ids);
        }
    }

    private boolean exists(Uri contentUri, int id) {
        ACEDBHelper dbHelper = getDbHelper();
        if (contentUri.equals(AssignmentEntry.CONTENT_URI)) {
            return dbHelper.mDBAssignment.assignmentExists(id);
        } else if (contentUri.equals(StrategyEntry.CONTENT_URI)) {
            return dbHelper.mDBStrategy.strategyExists(id);
        }
        return dbHelper.mDBChallenge.challengeExists(id);
    }

    private boolean sameContentImage(int id, ContentValues values) {
        Cursor cursor = mContext.getContentResolver().query(StrategyEntry.buildStrategyUri(id),
                new String[] {"content_img_url", "content_img_size"}, null, null, null);
        try {
            return cursor.moveToFirst()
                    && cursor.getString(0).equals(values.getAsString("content_img_url"))
                    && cursor.getLong(1) == values.getAsLong("content_img_size");
        } finally {
            cursor.close();
        }
    }

    /**
     * An image is fetched when its file is missing or differs in size from the server's. A failed
     * download is logged; the screens then show no image.
     */
    private void downloadImage(String url, String fileName, String folderName, int size) {
        String path = folderName + "/" + fileName;
        if (TextUtils.isEmpty(url) || (Utility.fileExistsInternalStorage(path, mContext)
                && Utility.fileSizeInternalStorage(path, mContext) == size)) {
            return;
        }
        try {
            Utility.downloadFromUrl(url, fileName, folderName, mContext);
        } catch (Exception e) {
            Log.e(LOG_TAG, "downloadImage(" + url + ") => " + e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Replaces the member's synchronised sessions by the server's, whose assignment and strategy
     * server ids are mapped to the local rowids. A session naming content that is not here is
     * skipped.
     */
    private void replaceSessions(JSONArray sessions) throws Exception {
        ACEDBHelper dbHelper = getDbHelper();
        mContext.getContentResolver().delete(SessionEntry.CONTENT_URI, "fk_member=? AND id<>0",
                new String[] {String.valueOf(mMemberID)});
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            long assignmentRowID = localRowID(AssignmentEntry.buildAssignmentUri(s.getLong("fk_assignment")));
            long strategyRowID = localRowID(StrategyEntry.buildStrategyUri(s.getLong("fk_strategy")));
            if (assignmentRowID == 0 || strategyRowID == 0) {
                Log.e(LOG_TAG, "replaceSessions() session " + s.getLong("id") + " names unknown content");
                continue;
            }
            int estimatedTime = s.getInt("estimated_time");
            ACESession session = new ACESession(mContext, dbHelper, 0, s.getLong("id"), s.getInt("type"), "done",
                    estimatedTime, estimatedTime / 60, estimatedTime % 60, s.getString("goal"), s.getString("notifications"),
                    sdf.parse(s.getString("ts_start")), sdf.parse(s.getString("ts_end")),
                    s.getInt("strategy_rating"), s.getInt("learned_rating"), s.getInt("satisfaction_with_progress"),
                    s.getInt("strategy_rating_smiley"), s.getInt("satisfaction_with_learning"), s.getString("studied_how"),
                    assignmentRowID, strategyRowID, mMemberID);
            // the insert stores no server id and no end; setID and the update write them
            session.syncWithDb();
            session.setID(s.getLong("id"));
            session.syncWithDb();
        }
    }

    /** The rowid behind a uri that addresses a row by its id, or 0. */
    private long localRowID(Uri uri) {
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] {"rowid"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toContentValues(JSONObject row, String... columns) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            Object value = row.get(column);
            if (value instanceof Integer || value instanceof Long) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, String.valueOf(value));
            }
        }
        return values;
    }

    private static boolean isError(JSONObject response) {
        return "error".equals(response.optString("status"));
    }

    private ACEDBHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new ACEDBHelper(mContext);
        }
        return mDbHelper;
    }

    private String getServerURL() {
        String url = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_SERVER_URL, mContext.getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Sends one request with the form fields given as name, value pairs, and returns the server's
     * answer, also for refusals, whose JSON comes with an error code.
     */
    private JSONObject request(String method, String path, String token, String... fields) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(getServerURL() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (method.equals("POST")) {
                byte[] body = form.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code + " from " + path);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
