package nl.selsato.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;

/**
 * The application object. It holds the active (logged on) member and the active session, which
 * the screens share, and posts the active session's notification and alarms.
 */
public class SelsaTo extends Application {
    private final String LOG_TAG = SelsaTo.class.getSimpleName();

    // Notification channel of the active session's notifications (API 26+).
    private static final String ACTIVE_SESSION_CHANNEL_ID = "active_session";

    private Context mContext;
    private ACEDBHelper mDbHelper;

    private ACEMember mActiveMember;
    private ACESession mActiveSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);
    }

    /**
     * The logged on member, or a member without a row that is not logged on (id 0, empty token)
     * when nobody is. Never null.
     */
    public synchronized ACEMember getActiveMember() {
        if (mActiveMember == null) {
            long rowID = mDbHelper.mDBMember.getActiveMemberRowID();
            mActiveMember = rowID != 0 ? mDbHelper.mDBMember.getMember(rowID) : null;
            if (mActiveMember == null) {
                mActiveMember = new ACEMember(mContext, mDbHelper, 0, 0, 1, "", 0, "", "", "no", "no", new Date(), new Date());
            }
        }
        return mActiveMember;
    }

    /**
     * The same session object until it is reset: the logged on member's stored active session,
     * or else a new session without a row.
     */
    public synchronized ACESession getActiveSession() {
        if (mActiveSession == null) {
            ACEMember member = getActiveMember();
            if (member.loggedOn()) {
                // sessions refer to the member by its id (fk_member), not by its local row id.
                long rowID = mDbHelper.mDBSession.getActiveSessionID(member.getID());
                mActiveSession = rowID != 0 ? mDbHelper.mDBSession.getSession(rowID) : null;
            }
            if (mActiveSession == null) {
                resetActiveSession();
            }
        }
        return mActiveSession;
    }

    /**
     * Replaces the active session with a new one without a row: not active, nothing chosen, type 2
     * (rating of satisfaction with learning), notifications on, owned by the active member.
     */
    public synchronized void resetActiveSession() {
        Date now = new Date();
        mActiveSession = new ACESession(mContext, mDbHelper, 0, 0, 2, "inactive", 0, 0, 0, "", "yes",
                now, now, 0, 0, 0, 0, 0, "", 0, 0, getActiveMember().getID());
    }

    /**
     * Stores or updates the member's row, marks it logged on, and loads it as the active member
     * with its active session.
     */
    public synchronized void memberLogin(long id, int type, String gender, int yearOfBirth, String email, String token, String changePasswordOnLogin) {
        // only one member is logged on at a time.
        if (getActiveMember().loggedOn() && getActiveMember().getID() != id) {
            getActiveMember().logout();
        }

        long rowID = mDbHelper.mDBMember.getLocalMemberRowID(id);
        ACEMember member = rowID != 0 ? mDbHelper.mDBMember.getMember(rowID) : null;
        if (member == null) {
            member = new ACEMember(mContext, mDbHelper, rowID, id, type, gender, yearOfBirth, email, token, "no", changePasswordOnLogin, new Date(), new Date());
        }
        member.setType(type);
        member.setGender(gender);
        member.setYearOfBirth(yearOfBirth);
        // inserts the row when there is none, then writes the log-on fields.
        member.syncWithDb();
        member.login(token, changePasswordOnLogin, type);

        // load the member and its session afresh from the db.
        mActiveMember = null;
        mActiveSession = null;
        getActiveSession();
    }

    /**
     * Logs the active member out locally; the active member and session are loaded afresh.
     */
    public synchronized void memberLogout() {
        getActiveMember().logout();
        mActiveMember = null;
        mActiveSession = null;
    }

    public synchronized void memberChangeType(int type) {
        getActiveMember().changeType(type);
    }

    /**
     * Writes the values that the settings screen shows but does not let the user edit: the app's
     * version and the active member's e-mail.
     */
    public void updateReadOnlyPreferences(Context context) {
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "updateReadOnlyPreferences() => " + e.getClass() + ":" + e.getMessage());
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_app_version_key), appVersion);
        editor.putString(context.getString(R.string.pref_member_email_key), getActiveMember().getEmail());
        editor.apply();
    }

    /**
     * Posts (or replaces) notification id; tapping it opens the active session screen.
     */
    public void showActiveSessionNotification(Context context, int id, String title, String text, boolean ongoing) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // from API 26 on a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(ACTIVE_SESSION_CHANNEL_ID,
                    context.getString(R.string.txt_active_session_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent sessionActiveIntent = new Intent(context, SessionActiveActivity.class);
        sessionActiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, sessionActiveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ACTIVE_SESSION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setContentIntent(contentIntent);
        notificationManager.notify(id, builder.build());
    }

    public void dismissActiveSessionNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Sets one-shot alarm id to go off after delaySeconds; ActiveSessionAlarmReceiver gets the
     * alarm type. Setting an alarm with the same id replaces it.
     */
    public void setActiveSessionSingleAlarm(Context context, String alarmType, int id, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delaySeconds * 1000L,
                getActiveSessionAlarmIntent(context, alarmType, id));
    }

    public void cancelActiveSessionSingleAlarm(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // the alarm is found by its id; the alarm type (an extra) does not matter here.
        PendingIntent alarmIntent = getActiveSessionAlarmIntent(context, "", id);
        alarmManager.cancel(alarmIntent);
        alarmIntent.cancel();
    }

    private PendingIntent getActiveSessionAlarmIntent(Context context, String alarmType, int id) {
        Intent intent = new Intent(context, ActiveSessionAlarmReceiver.class);
        intent.putExtra(ActiveSessionAlarmReceiver.EXTRA_ALARM_TYPE, alarmType);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
