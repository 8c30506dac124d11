/*
 * Routes a launch to the right first screen, after an optional background sync with the server.
 * onCreate reads the active member and session from the SelsaTo application object and builds an
 * ACEApi from the member's id and token. When the device is online it starts SyncTask; when
 * offline it calls redirect(false) at once. SyncTask's result picks between redirect(true), which
 * logs the member out and opens LoginActivity, and redirect(false), which opens a screen based on
 * the member's and session's state. Every path through redirect finishes this activity, so it
 * never stays in the back stack.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

public class SplashActivity extends AppCompatActivity {
    private final String LOG_TAG = SplashActivity.class.getSimpleName();

    private Context mContext;
    private SelsaTo mSelsaTo;
    private ACEDBHelper mACEDBHelper;
    private ACEApi mApi;

    private ACEMember mActiveMember;
    private ACESession mActiveSession;

    /**
     * Held only while a sync is running, so that onDestroy has something to cancel; both of
     * SyncTask's end callbacks set it back to null.
     */
    private SyncTask mSyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        mACEDBHelper = new ACEDBHelper(mContext);
        if(!mContext.getResources().getBoolean(R.bool.isTablet)) {
            //no tablet
            //setting default screen to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The cast only works if the manifest's application class is SelsaTo; any other
        // class throws ClassCastException here.
        mSelsaTo = (SelsaTo)mContext.getApplicationContext();

        mActiveMember = mSelsaTo.getActiveMember();

        mActiveSession = mSelsaTo.getActiveSession();
        // The client is built with the active member's id and token even when nobody is logged on;
        // synchronize runs with these credentials.
        mApi = new ACEApi(mContext, mActiveMember.getID(), mActiveMember.getToken());

        if(Utility.isOnline(mContext)) {
            mSyncTask = new SyncTask();
            mSyncTask.execute((Void)null);
        } else {
            // With no network there is no sync, and the member's and session's locally stored
            // state decides the target screen.
            redirect(false);
        }
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own sync; this one's must not hand over as well.
        if (mSyncTask != null) {
            mSyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * With logout false the checks run in a fixed order: a member who is not logged on goes to
     * StartActivity, then a required password change goes to ChangePasswordActivity, then an
     * active session goes to SessionActiveActivity, and otherwise MainActivity. The status test
     * uses String.matches, a regular expression that must cover the whole string, so only exactly
     * "active" passes ("inactive" fails).
     */
    public void redirect(boolean logout) {
        if(logout) {
            mSelsaTo.memberLogout();
            Intent logoutIntent = new Intent(mContext, LoginActivity.class);
            logoutIntent.putExtra("justLoggedOutInvalidOrEpiredToken", "yes");
            startActivity(logoutIntent);
            finish();
        } else {
            if (!mActiveMember.loggedOn()) {
                //go to start screen
                Intent startActivityIntent = new Intent(mContext, StartActivity.class);
                startActivity(startActivityIntent);
                finish();
            } else {
                if(mActiveMember.changePasswordOnLogin()) {
                    //goto change password form
                    Intent changePasswordActivityIntent = new Intent(mContext, ChangePasswordActivity.class);
                    startActivity(changePasswordActivityIntent);
                    finish();
                } else {
                    //check if session active.
                    if(mActiveSession.getStatus().matches("active")) {
                        //session active
                        Intent sessionActiveActivity = new Intent(mContext, SessionActiveActivity.class);
                        startActivity(sessionActiveActivity);
                        finish();
                    } else {
                        //session not active, go to main screen...
                        Intent mainActivityIntent = new Intent(mContext, MainActivity.class);
                        startActivity(mainActivityIntent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Runs ACEApi.synchronize off the main thread and reports back as a string: "ok" on success,
     * or the exception's message.
     */
    public class SyncTask extends AsyncTask<Void, Void, String> {

        SyncTask() {}

        @Override
        protected String doInBackground(Void... params) {
            try{
                // The first three flags are always true; the sessions flag depends on state.
                // Logged on with status "closed" gives true, logged on with "active" gives false,
                // and not logged on gives false without reading the session status, because of the
                // short-circuit &&.
                boolean emptyPacketsChallenges = true, emptyPacketsStrategies = true, emptyPacketsAssignments = true;
                //emptyPackets when logged in but session is not active
                boolean emptyPacketsSessions = mActiveMember.loggedOn() && !mActiveSession.getStatus().matches("active");

                mApi.synchronize(emptyPacketsChallenges, emptyPacketsStrategies, emptyPacketsAssignments, emptyPacketsSessions);

                return "ok";
            } catch (Exception e) {
                Log.e(LOG_TAG, "SyncTask.doInBackground() => " + e.getClass()+":"+e.getMessage());
                // The message can be null. It then matches none of the strings in onPostExecute
                // and ends in redirect(false).
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            mSyncTask = null;

            // Only the three exact token messages log the member out. Success and every other
            // failure, network errors included, take the same redirect(false) path.
            if("ok".equals(result)) {
                redirect(false);
            } else if(
                "missing token".equals(result) ||
                "invalid token".equals(result) ||
                "token expired".equals(result) ) {

                //just log out...
                redirect(true);
            } else {
                redirect(false);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel(true), so a cancelled
            // sync never redirects.
            mSyncTask = null;
        }
    }
}
