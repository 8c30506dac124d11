package nl.selsato.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the active session's single alarms (set by SelsaTo.setActiveSessionSingleAlarm) and
 * shows which moment came in the active session's notification.
 */
public class ActiveSessionAlarmReceiver extends BroadcastReceiver {
    private final String LOG_TAG = ActiveSessionAlarmReceiver.class.getSimpleName();

    public static final String EXTRA_ALARM_TYPE = "alarmType";

    @Override
    public void onReceive(Context context, Intent intent) {
        SelsaTo selsaTo = (SelsaTo) context.getApplicationContext();

        // an alarm of a session that has been stopped meanwhile is ignored.
        if (!selsaTo.getActiveSession().getStatus().matches("active")) {
            return;
        }

        String alarmType = intent.getStringExtra(EXTRA_ALARM_TYPE);
        int textID;
        if ("halfway_estimated_session_time".equals(alarmType)) {
            textID = R.string.txt_active_session_notification_halfway_estimated_session_time;
        } else if ("estimated_session_time_elapsed".equals(alarmType)) {
            textID = R.string.txt_active_session_notification_estimated_session_time_elapsed;
        } else if ("max_session_time_elapsed".equals(alarmType)) {
            textID = R.string.txt_active_session_notification_max_session_time_elapsed;
        } else {
            Log.e(LOG_TAG, "onReceive(alarmType=" + alarmType + ")");
            return;
        }

        // notification 1 is the active session's notification; it is dismissed when the session
        // stops.
        selsaTo.showActiveSessionNotification(
                context,
                1,
                context.getString(R.string.app_name),
                context.getString(textID),
                true);
    }
}
