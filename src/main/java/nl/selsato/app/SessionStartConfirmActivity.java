package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Date;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

/**
 * This class holds the logic and event-listeners for the overview activity
 * of the session plugin for study mode.
 */

public class SessionStartConfirmActivity extends AppCompatActivity {
    private Context mContext;
    private Resources mResources;
    private ACEDBHelper mDbHelper;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private SelsaTo mSelsaTo;
    private ImageView mProgressIconAssignment, mProgressIconStrategy, mProgressIconStart;
    private TextView mStartSession;
    private LinearLayout mBtnPreviousContainer, mContentContainer;
    private Toolbar mToolbar;

    private static final String LOG_TAG = SessionStartConfirmActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_start_confirm);

        // Initialize application context, the database helper object, and some reference object.
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);
        mResources = mContext.getResources();
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // If device is not a tablet then lock the screen into portrait mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Find and set up the toolbar for this activity
        mToolbar = (Toolbar) findViewById(R.id.session_start_confirm_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Allow activity to draw under status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Set background of header for study mode
        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_study));

        // Find and assign the progress icons
        mProgressIconAssignment = (ImageView) findViewById(R.id.session_start_confirm_progress_icon_assignment);
        mProgressIconStrategy = (ImageView) findViewById(R.id.session_start_confirm_progress_icon_strategy);
        mProgressIconStart = (ImageView) findViewById(R.id.session_start_confirm_progress_icon_start);
        // Assign the bitmaps to the progress icons
        mProgressIconAssignment.setImageBitmap(Utility.decodeSampledBitmapFromFile(
                mContext, "assignments/" + mActiveSession.getAssignment().getImgFileName(), 80, 80));
        // This step expects the session to already have a strategy, which is set by the strategy
        // step or by goSetGoal() in the assignment step.
        mProgressIconStrategy.setImageBitmap(Utility.decodeSampledBitmapFromFile(
                mContext, "strategies/" + mActiveSession.getStrategy().getImgFileName(), 80, 80));
        // Set the colors of the progress icons to active study method
        mProgressIconAssignment.setColorFilter(ContextCompat.getColor(mContext,
                R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
        mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext,
                R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
        // All three steps are done at this point, so every progress icon is shown in the active
        // colour.
        mProgressIconStart.setColorFilter(ContextCompat.getColor(mContext,
                R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);

        // Set-up OnClickListener for the assignment progress icon in order to go from 'Overview'
        // to 'Assignment' directly when clicking this icon.
        mProgressIconAssignment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectAssignment();
            }
        });

        // Set-up OnClickListener for the strategy progress icon in order to go from 'Overview'
        // to 'Strategy' directly when clicking this icon.
        mProgressIconStrategy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectStrategy();
            }
        });

        // Set-up OnClickListener for the 'start session' progress icon in order to go from 'Overview'
        // to 'Set Goal' directly (by going to previous activity) when clicking this icon.
        mProgressIconStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start icon and the previous button both lead back to goal setting.
                goPrevious();
            }
        });

        // Set-up OnClickListener for the event that starts the session.
        mStartSession = (TextView) findViewById(R.id.session_start_confirm_start_session);
        mStartSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is started only through the permission check, never directly from
                // the click.
                checkNotificationsPermissionAndStartSession();
            }
        });

        // Setting up the previous scrolling/clicking container.
        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_start_confirm_previous_container);
        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);

        // Setting up the swipe listeners on the content container view
        mContentContainer = (LinearLayout) findViewById(R.id.session_start_confirm_content_container);
        mContentContainer.setOnTouchListener(mSwipeListener);
    }

    /**
     * Set up touch listener to when clicking on the the previous button.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious =
            new OnSwipeOrClickTouchListener(mContext) {
                public void onSwipeRight() {
                    goPrevious();
                }

                public void onClick() {
                    goPrevious();
                }
            };

    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }
    };

    public void goSelectAssignment() {
        // Reset the strategy rowID to 0 as the assignment has changed here...
        mActiveSession.setStrategyRowID(0);
        // Go to selection activity
        Intent intentAssignment = new Intent(mContext, SessionStartAssignmentActivity.class);
        startActivity(intentAssignment);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    /**
     * The current strategy choice is kept when going back to strategy selection.
     */
    public void goSelectStrategy() {
        // Go to selection activity
        Intent intentStrategy = new Intent(mContext, SessionStartStrategyActivity.class);
        startActivity(intentStrategy);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void goPrevious() {
        // Go to previous activity: goal setting activity
        Intent intentGoal = new Intent(mContext, SessionStartGoalActivity.class);
        startActivity(intentGoal);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    // The ActivityResultLauncher for requesting permission
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    // Start the session
                    startSession();
                }
            );


    /**
     * Check the POST_NOTIFICATIONS permission (Android 13+)
     * and request it if it is not already granted.
     * The session is started once the request has been
     * answered, whatever the outcome.
     */
    public void checkNotificationsPermissionAndStartSession() {
        // TIRAMISU is API 33, the first level where posting notifications needs a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted
                // Start the session
                startSession();
            } else {
                // Permission is not granted yet
                // Request permission
                requestPermissionLauncher.launch(
                        android.Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // We are not running Android 13+, so no runtime
            // permission is needed for notifications.
            // Start the session.
            startSession();
        }
    }
    /**
     * Start the session.
     * Write start info to database, meaning
     * change session status to 'active', and
     * set start time (tsStart).
     * Start the session notification to visualize the
     * progress of the session and important session messages.
     * Also, start a set of single alarms with respect to
     * estimated session time, half-way estimated session time,
     * and maximum session time.
     * Finally, switch to next activity: session active activity.
     */
    public void startSession() {
        // Write session start info to database
        mActiveSession.setStatus("active");
        // Status and start time are written and synced before the notification and alarms start,
        // so anything they trigger sees an active session.
        mActiveSession.setTsStart(new Date());
        mActiveSession.syncWithDb();
        // Show the basic notification
        mSelsaTo.showActiveSessionNotification(
                mContext,
                1,
                mResources.getString(R.string.app_name),
                mResources.getString(R.string.txt_active_session_notification_active_session),
                true);
        // Start all single alarms
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The estimated time is an integral value, so times 60 it is always even and the halving
        // is exact. For example, 45 becomes 2700, and half of that is 1350. Math.round therefore
        // never changes the result.
        int halfWayEstimatedSessionTimeAlarmDelay = Math.round(
                mActiveSession.getEstimatedTime() * 60 / 2);
        // Uses the same factor of 60 as the halfway delay, so the two stay consistent. For
        // example, 45 becomes 2700, which is twice the halfway value.
        int estimatedSessionTimeAlarmDelay = mActiveSession.getEstimatedTime() * 60;
        // The preference is stored as a string and is parsed here; a value that is not an integer
        // throws NumberFormatException. It is passed without the factor of 60, so it must already
        // be in the unit the alarm expects.
        int maxSessionTimeAlarmDelay = Integer.parseInt(sharedPref.getString(
                mContext.getString(R.string.pref_max_session_time_key),
                mContext.getString(R.string.pref_max_session_time_default)));
        // Each alarm has its own ID (1, 2 and 3), so setting one does not replace another.
        mSelsaTo.setActiveSessionSingleAlarm(
                mContext,
                "halfway_estimated_session_time",
                1,
                halfWayEstimatedSessionTimeAlarmDelay);
        mSelsaTo.setActiveSessionSingleAlarm(
                mContext,
                "estimated_session_time_elapsed",
                2,
                estimatedSessionTimeAlarmDelay);
        mSelsaTo.setActiveSessionSingleAlarm(
                mContext,
                "max_session_time_elapsed",
                3,
                maxSessionTimeAlarmDelay);

        // Go to next activity: session active activity
        Intent intentActive = new Intent(mContext, SessionActiveActivity.class);
        // The confirm screen is not finished, so it remains below the active-session screen.
        startActivity(intentActive);
    }
}
