/*
 * Collects the end-of-session self-assessment for the active study session: a strategy smiley,
 * satisfaction with learning and with progress, two 1–10 slider ratings, and whether the student
 * worked solo or together. Each choice is written straight into the active session object as it
 * changes. onCreate wires every control from the session's current values, and the previous/next
 * touch listeners decide where the user goes. goNext checks the required answers, marks the
 * session done and saves it locally. It then either syncs the session through SyncSessionTask
 * behind a progress view or, when offline, calls redirect directly, which clears the app-wide
 * active session state and opens the overview or the login screen.
 */
package nl.selsato.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStopConfirmActivity extends AppCompatActivity {
    final private String LOG_TAG = SessionStopConfirmActivity.class.getSimpleName();

    private Context mContext;
    private Resources mResources;
    private ACEDBHelper mDbHelper;
    private ACEApi mApi;
    private SelsaTo mSelsaTo;
    /**
     * Row ID of the session being closed, captured in redirect so MainActivity can be told which
     * session to show.
     */
    private long mStoppedSessionRowID;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private Toolbar mToolbar;
    private View mProgressView;
    private LinearLayout mBtnPreviousContainer;
    private LinearLayout mBtnNextContainer;
    private LinearLayout mContentContainer;
    /**
     * The selection fields hold the chosen icon number, with 0 meaning nothing chosen yet; they
     * double as list indexes (value minus one) when un-highlighting the previous choice.
     */
    private int mSatisfactionWithLearning;
    private TextView mLearnedRatingValue;
    private SeekBar mLearnedRatingSeekbar;
    private int mStrategyRatingSmiley;
    private SeekBar mStrategyRatingSeekbar;
    private TextView mStrategyRatingValue;
    /**
     * Non-null only while a sync started by goNext is running; the task clears it when it finishes
     * or is cancelled.
     */
    private SyncSessionTask mSyncSessionTask = null;
    /**
     * 0 = not chosen, 1 = "solo", 2 = "together", matching the icon suffixes and view tags.
     */
    private int mStudiedHow;
    private int mSatisfactionWithProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_stop_confirm);

        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);
        mResources = mContext.getResources();
        // The application object holds the active member and session shared across screens; this
        // screen reads and clears that state through it.
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();
        // Client built with the logged-in member's ID and token; SyncSessionTask uses it for the
        // server call.
        mApi = new ACEApi(mContext, mActiveMember.getID(), mActiveMember.getToken());

        // Phones are locked to portrait; tablets keep free rotation.
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToolbar = (Toolbar) findViewById(R.id.session_stop_confirm_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );
        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_studylog));

        mProgressView = findViewById(R.id.session_stop_confirm_progress);

        // Each smiley ImageView is found by the resource name suffix 1 to 5, so list index s-1
        // holds smiley s; the click handler relies on this order.
        mStrategyRatingSmiley = mActiveSession.getStrategyRatingSmiley();
        final ArrayList<ImageView> strategyRatingSmileyImages = new ArrayList<ImageView>();
        for (int s=1; s<6; s++) {
            int iconID = getResources().getIdentifier("strategy_rating_smiley_"+s, "id", getPackageName());
            final ImageView icon = (ImageView)findViewById(iconID);
            strategyRatingSmileyImages.add(icon);
            if (mStrategyRatingSmiley == s) {
                icon.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
            }
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before switching, the previously chosen smiley (if any) is tinted back to
                    // the inactive colour, so at most one stays highlighted.
                    if (mStrategyRatingSmiley > 0) {
                        strategyRatingSmileyImages.get(mStrategyRatingSmiley-1).getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
                    }
                    // The view tag must be the smiley's number as text ("1" to "5"); it becomes
                    // both the stored rating and the list index plus one.
                    mStrategyRatingSmiley = Integer.parseInt(view.getTag().toString());
                    mActiveSession.setStrategyRatingSmiley(mStrategyRatingSmiley);
                    strategyRatingSmileyImages.get(mStrategyRatingSmiley-1).post(new Runnable() {
                        public void run() {
                            strategyRatingSmileyImages.get(mStrategyRatingSmiley-1).getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
                        }
                    });
                }
            });
        }

        // Same one-of-five pattern as the smileys, keyed by satisfaction_with_learning_1 to _5.
        mSatisfactionWithLearning = mActiveSession.getSatisfactionWithLearning();
        final ArrayList<ImageView> satisfactionWithLearningImages = new ArrayList<ImageView>();
        for (int s=1; s<6; s++) {
            int iconID = getResources().getIdentifier("satisfaction_with_learning_"+s, "id", getPackageName());
            final ImageView icon = (ImageView)findViewById(iconID);
            satisfactionWithLearningImages.add(icon);
            if (mSatisfactionWithLearning == s) {
                icon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
            }
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSatisfactionWithLearning > 0) {
                        satisfactionWithLearningImages.get(mSatisfactionWithLearning-1).setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
                    }
                    mSatisfactionWithLearning = Integer.parseInt(view.getTag().toString());
                    mActiveSession.setSatisfactionWithLearning(mSatisfactionWithLearning);
                    satisfactionWithLearningImages.get(mSatisfactionWithLearning-1).post(new Runnable() {
                        public void run() {
                            satisfactionWithLearningImages.get(mSatisfactionWithLearning-1).getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
                        }
                    });
                }
            });
        }

        mStrategyRatingSeekbar = (SeekBar) findViewById(R.id.session_stop_confirm_strategy_rating_seekbar);
        mStrategyRatingValue = (TextView) findViewById(R.id.session_stop_confirm_strategy_rating_value);
        // Progress 0..9 maps to a rating of 1..10 by adding one.
        mStrategyRatingSeekbar.setMax(9);
        // A stored rating r puts the thumb at r-1, e.g. 7 → progress 6; an unset rating (0) starts
        // at progress 5.
        mStrategyRatingSeekbar.setProgress(mActiveSession.getStrategyRating()!=0 ? mActiveSession.getStrategyRating()-1 : 5);
        mStrategyRatingSeekbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccentLog), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mStrategyRatingSeekbar.getThumb().setColorFilter(getResources().getColor(R.color.colorAccentLog), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mStrategyRatingValue.setText(String.valueOf(mActiveSession.getStrategyRating()));
        // The listener is attached only after the initial progress is set, so seeding the bar does
        // not write a rating into the session.
        mStrategyRatingSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar strategyRatingSeekbar, int progress, boolean fromUser) {
                // Dragging to progress 9 stores 10; the label always shows the stored 1-based
                // value.
                mActiveSession.setStrategyRating(progress+1);
                mStrategyRatingValue.setText(String.valueOf(progress+1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar strategyRatingSeekbar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar strategyRatingSeekbar) {
            }
        });

        // Mirrors the strategy slider: progress 0..9 stores a learned rating of 1..10, and an
        // unset rating starts at progress 5.
        mLearnedRatingSeekbar = (SeekBar) findViewById(R.id.session_stop_confirm_learned_rating_seekbar);
        mLearnedRatingValue = (TextView) findViewById(R.id.session_stop_confirm_learned_rating_value);
        mLearnedRatingSeekbar.setMax(9);
        mLearnedRatingSeekbar.setProgress(mActiveSession.getLearnedRating()!=0 ? mActiveSession.getLearnedRating()-1 : 5);
        mLearnedRatingSeekbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccentLog), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mLearnedRatingSeekbar.getThumb().setColorFilter(getResources().getColor(R.color.colorAccentLog), android.graphics.PorterDuff.Mode.SRC_ATOP);
        mLearnedRatingValue.setText(String.valueOf(mActiveSession.getLearnedRating()));
        mLearnedRatingSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar learnedRatingSeekbar, int progress, boolean fromUser) {
                mActiveSession.setLearnedRating(progress+1);
                mLearnedRatingValue.setText(String.valueOf(progress+1));
            }
            @Override
            public void onStartTrackingTouch(SeekBar learnedRatingSeekbar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar learnedRatingSeekbar) {
            }
        });

        // One-of-five selection keyed by satisfaction_with_progress_1 to _5; here the new
        // highlight is applied directly, not posted.
        mSatisfactionWithProgress = mActiveSession.getSatisfactionWithProgress();
        final ArrayList<ImageView> satisfactionWithProgressImages = new ArrayList<ImageView>();
        for (int s=1; s<6; s++) {
            int iconID = getResources().getIdentifier("satisfaction_with_progress_"+s, "id", getPackageName());
            final ImageView icon = (ImageView)findViewById(iconID);
            satisfactionWithProgressImages.add(icon);
            if (mSatisfactionWithProgress == s) {
                icon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
            }
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSatisfactionWithProgress > 0) {
                        satisfactionWithProgressImages.get(mSatisfactionWithProgress-1).setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
                    }
                    mSatisfactionWithProgress = Integer.parseInt(view.getTag().toString());
                    mActiveSession.setSatisfactionWithProgress(mSatisfactionWithProgress);
                    satisfactionWithProgressImages.get(mSatisfactionWithProgress-1).setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
                }
            });
        }

        // "solo" maps to 1, any other non-empty value to 2, and null or empty to 0, so nothing is
        // highlighted.
        mStudiedHow = !TextUtils.isEmpty(mActiveSession.getStudiedHow()) ? (mActiveSession.getStudiedHow().equals("solo") ? 1 : 2) : 0;
        final ArrayList<ImageView> studiedHowImages = new ArrayList<ImageView>();
        final ArrayList<TextView> studiedHowLabels = new ArrayList<TextView>();
        // Only two choices; each has an icon and a label found by name, and both are recoloured
        // together.
        for (int s=1; s<3; s++) {
            int iconID = getResources().getIdentifier("studied_how_"+s, "id", getPackageName());
            final ImageView icon = (ImageView)findViewById(iconID);
            int labelID = getResources().getIdentifier("studied_how_"+s+"_label", "id", getPackageName());
            final TextView label = (TextView)findViewById(labelID);
            studiedHowImages.add(icon);
            studiedHowLabels.add(label);
            if (mStudiedHow == s) {
                icon.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
                label.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentLog));
            }
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mStudiedHow > 0) {
                        studiedHowImages.get(mStudiedHow - 1).setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
                        studiedHowLabels.get(mStudiedHow - 1).setTextColor(ContextCompat.getColor(mContext, R.color.colorInactive));
                    }
                    mStudiedHow = Integer.parseInt(view.getTag().toString());
                    // Tag 1 stores "solo"; any other tag stores "together".
                    mActiveSession.setStudiedHow(mStudiedHow==1 ? "solo" : "together");
                    studiedHowImages.get(mStudiedHow - 1).post(new Runnable() {
                        public void run() {
                            studiedHowImages.get(mStudiedHow - 1).getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);
                        }
                    });
                    studiedHowLabels.get(mStudiedHow - 1).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccentLog));
                }
            });
        }

        // Both buttons accept either a tap or a swipe in their direction; the content area only
        // accepts a right swipe back.
        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_stop_confirm_previous_container);
        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);
        mBtnNextContainer = (LinearLayout) findViewById(R.id.session_stop_confirm_next_container);
        mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);
        mContentContainer = (LinearLayout) findViewById(R.id.session_stop_confirm_content_container);
        mContentContainer.setOnTouchListener(mSwipeListener);
    }

    /**
     * A right swipe or a tap on the previous button returns to the running-session screen.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }
        public void onClick() {
            goPrevious();
        }
    };

    /**
     * Opens SessionActiveActivity with a slide-in-from-left transition and finishes this screen so
     * it is not left on the back stack.
     */
    public void goPrevious() {
        Intent goPrevious = new Intent(mContext, SessionActiveActivity.class);
        startActivity(goPrevious);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        finish();
    }

    /**
     * A left swipe or a tap on the next button tries to complete the session through goNext.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext) {
        public void onSwipeLeft() {
            goNext();
        }
        public void onClick() {
            goNext();
        }
    };

    /**
     * Validates in a fixed order (strategy smiley, satisfaction with learning, studied-how) and
     * shows a toast only for the first missing answer; satisfaction with progress and the two
     * slider ratings are not required here.
     */
    public void goNext() {
        if (mActiveSession.getStrategyRatingSmiley() == 0) {
            Utility.showToastTextCentered(mContext, mResources.getString(R.string.error_strategy_rating), Toast.LENGTH_LONG);
        } else if (mActiveSession.getSatisfactionWithLearning() == 0) {
            Utility.showToastTextCentered(mContext, mResources.getString(R.string.error_learned_rating), Toast.LENGTH_LONG);
        } else if (TextUtils.isEmpty(mActiveSession.getStudiedHow())) {
            Utility.showToastTextCentered(mContext, mResources.getString(R.string.error_studied_how), Toast.LENGTH_LONG);
        } else {
            // update local session
            mActiveSession.setStatus("done");
            mActiveSession.syncWithDb();

            // sync session
            if (Utility.isOnline(mContext)) {
                // The progress view hides the form while the sync runs; onPostExecute or
                // onCancelled restores it.
                showProgress(true);
                try {
                    mSyncSessionTask = new SyncSessionTask(mActiveSession);
                    mSyncSessionTask.execute((Void) null);
                } catch (Exception e) {
                    // Starting the task failed; the error is shown as a toast and the progress
                    // view stays up.
                    Utility.showToastTextCentered(mContext, e.getClass() + ":" + e.getMessage(), Toast.LENGTH_LONG);
                }
            } else {
                // Offline: the session is already saved locally, so the user moves straight to the
                // overview.
                redirect(false);
            }
        }
    }

    /**
     * Shared exit path for goNext and the sync task: clears the app-wide active session, its
     * notification and its three scheduled alarms, then opens the overview, or the login screen
     * when doLogout is true.
     */
    public void redirect(boolean doLogout) {
        // The row ID is read before the active session is reset so it can be passed on to
        // MainActivity.
        mStoppedSessionRowID = mActiveSession.getRowID();
        mSelsaTo.resetActiveSession();
        mSelsaTo.dismissActiveSessionNotification(mContext,1);
        mSelsaTo.cancelActiveSessionSingleAlarm(mContext,1);
        mSelsaTo.cancelActiveSessionSingleAlarm(mContext,2);
        mSelsaTo.cancelActiveSessionSingleAlarm(mContext,3);

        if (doLogout) {
            // missing, invalid or expired access token
            mSelsaTo.memberLogout();
            Intent goLogin = new Intent(mContext, LoginActivity.class);
            // Tells LoginActivity that the logout came from a token problem.
            goLogin.putExtra("justLoggedOutInvalidOrEpiredToken","yes");
            startActivity(goLogin);
            finish();
        } else {
            Intent goOverview = new Intent(mContext, MainActivity.class);
            // Asks MainActivity to open page 1 and show the session with this row ID.
            goOverview.putExtra("forcePage",1);
            goOverview.putExtra("sessionRowID",mStoppedSessionRowID);
            startActivity(goOverview);
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            finish();
        }
    }

    /**
     * Cross-fades between the form and the progress indicator over the platform's short animation
     * time; show=true hides the form and shows the spinner.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state holds even if
        // the animation is skipped or interrupted.
        mContentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        mContentContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContentContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A right swipe anywhere on the form behaves like the previous button.
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }
    };

    /**
     * Sends the finished session to the server off the main thread and applies the reply on the
     * main thread; it keeps its own reference to the session it was created with.
     */
    public class SyncSessionTask extends AsyncTask<Void, Void, JSONObject> {
        private ACESession mSession;
        SyncSessionTask(ACESession session) {
            mSession = session;
        }
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                // Only the local row ID is sent; the API client is expected to load the session
                // data for that row.
                response = mApi.syncSession(mSession.getRowID());
            } catch (Exception e) {
                Log.e(LOG_TAG, "SyncSessionTask.doInBackground() => " + e.getClass() + ":" + e.getMessage());
                // Any failure, including network errors, is turned into a null result for
                // onPostExecute to handle.
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The form is shown again before the result is inspected, so on a null or unparseable
            // reply the user is back on this screen.
            mSyncSessionTask = null;
            showProgress(false);
            // No reply: only logged; the session remains saved locally as done and the user can
            // press next again.
            if (result == null) {
                Log.e(LOG_TAG, "SyncSessionTask.onPostExecute(result=null)");
            } else {
                try {
                    String status = result.getString("status");
                    // matches() with the plain pattern "error" succeeds only when the whole status
                    // equals "error".
                    if (status.matches("error")) {
                        Log.e(LOG_TAG, "SyncSessionTask.onPostExecute() ERROR: " + result.getString("msg"));
                        // "missing token", "invalid token" and "token expired" force a logout; any
                        // other server error still goes to the overview with the locally saved
                        // session.
                        if (result.getString("msg").equals("missing token") || result.getString("msg").equals("invalid token") || result.getString("msg").equals("token expired")) {
                            redirect(true);
                        } else {
                            redirect(false);
                        }
                    } else {
                        // update local member role (and session data)
                        mSelsaTo.memberChangeType(result.getInt("type"));
                        result = result.getJSONObject("data");
                        // The server ID is stored on the session and saved locally so the local
                        // row is linked to the server record.
                        mSession.setID(result.getLong("id"));
                        mSession.syncWithDb();
                        redirect(false);
                    }
                } catch (JSONException e) {
                    // A reply missing an expected key is only logged; no redirect happens and the
                    // user stays on this screen.
                    Log.e(LOG_TAG, "SyncSessionTask.onPostExecute() ERROR: " + e.getClass() + ": " + e.getMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            mSyncSessionTask = null;
            showProgress(false);
        }
    }
}
