/*
 * Shows a running session with a timer computed from the session's start time and its estimated
 * duration. onCreate renders the time once, then posts a Runnable that renders again and re-posts
 * itself every second on a Handler until onDestroy removes it. Touch listeners on the screen's
 * containers open the detail screen on a tap or right swipe. A tap on the stop area instead stamps
 * the session's end time and opens the stop confirmation. The back key is ignored, and the
 * overflow menu opens the app's information, profile and settings screens.
 */
package nl.selsato.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class SessionActiveActivity extends AppCompatActivity {
    private final String LOG_TAG = SessionActiveActivity.class.getSimpleName();

    private SharedPreferences mPrefs;
    private Context mContext;
    private SelsaTo mSelsaTo;
    private Toolbar mToolbar;
    private ACEDBHelper mDbHelper;

    private ImageView mStopSessionBackgroundArrow;
    private TextView mElapsedTime;
    private TextView mStopSession;
    private FrameLayout mStopSessionContainer;
    private FrameLayout mSessionDetailsContainer;
    private LinearLayout mBtnPreviousContainer;
    private LinearLayout mContentContainer;

    private Handler mElapsedTimeHandler;
    private TextView mElapsedTimeSign;

    private ACEMember mActiveMember;
    private ACESession mActiveSession;

    private String mTimerType;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_active);

        // Init context & set app specific vars
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        // Member and session are read once from the application object. updateElapsedTimeUI and
        // goStopConfirm dereference mActiveSession, so an active session must already be set when
        // this screen opens.
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        // Fix orientation
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // isTablet == false : smartphone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set Toolbar
        mToolbar = (Toolbar) findViewById(R.id.session_active_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Add colored transparency on statusbar and toolbar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Set toolbar background
        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_study));

        // UI Elements
        mStopSessionBackgroundArrow = (ImageView) findViewById(R.id.session_active_stop_session_background_arrow);
        mElapsedTimeSign = (TextView) findViewById(R.id.session_active_elapsed_time_sign);
        mElapsedTime = (TextView) findViewById(R.id.session_active_elapsed_time);

        // Run background arrow
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        mStopSessionBackgroundArrow.startAnimation(animation);

        // Update elapsed time and start timer
        updateElapsedTimeUI();
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so each tick can touch views. It takes over one second after the immediate first
        // render.
        mElapsedTimeHandler = new Handler();
        mElapsedTimeHandler.postDelayed(updateElapsedTime, 1000);

        // Add Click listeners
        mStopSessionContainer = (FrameLayout) findViewById(R.id.session_active_stop_session_container);
        // The stop area has its own listener: a tap asks to stop the session, while a right swipe
        // still goes to the details like the other areas.
        mStopSessionContainer.setOnTouchListener(mSwipeOrClickListenerStopConfirm);
        mSessionDetailsContainer = (FrameLayout) findViewById(R.id.session_active_view_session_details_container);
        mSessionDetailsContainer.setOnTouchListener(mSwipeOrClickListenerDetails);
        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_active_previous_container);
        // The details container and the previous button share one listener instance, so both react
        // the same way.
        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerDetails);
        mContentContainer = (LinearLayout) findViewById(R.id.session_active_detail_content_container);
        // The content area reacts only to a right swipe; a tap there triggers nothing through this
        // listener.
        mContentContainer.setOnTouchListener(mSwipeListener);
    }

    /**
     * A tap and a right swipe both lead to the detail screen.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerDetails = new OnSwipeOrClickTouchListener(mContext) {
        @Override
        public void onClick() {
            goDetails();
        }
        @Override
        public void onSwipeRight() {
            goDetails();
        }
    };

    private OnSwipeOrClickTouchListener mSwipeOrClickListenerStopConfirm = new OnSwipeOrClickTouchListener(mContext) {
        @Override
        public void onClick() {
            goStopConfirm();
        }
        @Override
        public void onSwipeRight() {
            goDetails();
        }
    };

    /**
     * Swipe-only listener, without a click callback.
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        @Override
        public void onSwipeRight() {
            goDetails();
        }
    };

    private void updateElapsedTimeUI() {
        // Read at each tick, so a change in the settings shows at once. Only "standard" and
        // "countdown" are compared below. Any other value shows the absolute remaining time and
        // never shows the sign.
        mTimerType = mPrefs.getString(mContext.getString(R.string.pref_timer_type_key),
                mContext.getString(R.string.pref_timer_type_default));
        long nowTimeInMillis = System.currentTimeMillis();
        long startTimeInMillis = mActiveSession.getTsStartCalendar().getTimeInMillis();
        // Integer division truncates toward zero, so 65,900 ms since the start gives 65 elapsed
        // seconds.
        int elapsedTimeSecs = (int) ((nowTimeInMillis - startTimeInMillis)  / 1000);
        // getEstimatedTime is treated as minutes. For example, 30 minutes with 1,900 s elapsed
        // gives 1,800 − 1,900 = −100 s remaining.
        int remainingTimeSecs = mActiveSession.getEstimatedTime() * 60 - elapsedTimeSecs;

        // In "standard" mode the counter shows elapsed time counting up. Otherwise it shows the
        // size of the remaining time, so the example above passes 100 to secondsToString.
        mElapsedTime.setText(Utility.secondsToString(mTimerType.equals("standard") ? elapsedTimeSecs : Math.abs(remainingTimeSecs)));

        // The separate sign view is shown only in countdown mode and only once time has run out.
        // Both views turn the negative timer color whenever remaining time is below zero, in any
        // mode.
        int visibility = (remainingTimeSecs < 0 && mTimerType.equals("countdown")) ? View.VISIBLE : View.GONE;
        mElapsedTimeSign.setVisibility(visibility);
        mElapsedTimeSign.setTextColor(ContextCompat.getColor(mContext, remainingTimeSecs < 0 ? R.color.colorNegativeTimer : R.color.colorTextPrimary));
        mElapsedTime.setTextColor(ContextCompat.getColor(mContext, remainingTimeSecs >= 0 ? R.color.colorTextPrimary : R.color.colorNegativeTimer));

        // While time remains, hide the sign and use the default text colors
        if (remainingTimeSecs >= 0) {
            mElapsedTimeSign.setVisibility(View.GONE);
            mElapsedTimeSign.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextPrimary));
            mElapsedTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextPrimary));
        }
    }

    public void goDetails() {
        // This activity is not finished, so it stays under the detail screen with its timer still
        // running.
        startActivity(new Intent(mContext, SessionActiveDetailActivity.class));
        // Replaces the default transition, so the detail screen enters from the left, in the
        // direction of the right swipe that opens it.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void goStopConfirm() {
        // The end time is set on the session object taken at creation, before the confirm screen
        // opens. This screen stays in the back stack and keeps ticking.
        mActiveSession.setTsEnd(new Date());
        startActivity(new Intent(mContext, SessionStopConfirmActivity.class));
    }

    private Runnable updateElapsedTime = new Runnable() {
        public void run() {
            updateElapsedTimeUI();
            // Each run re-posts the same instance, so one Runnable forms the loop. onDestroy must
            // pass this same instance to removeCallbacks to stop it.
            mElapsedTimeHandler.postDelayed(this, 1000); // Timer updated every second
        }
    };

    @Override
    protected void onDestroy() {
        // The timer stops with the screen.
        mElapsedTimeHandler.removeCallbacks(updateElapsedTime);
        super.onDestroy();
    }

    /**
     * Overriding without calling super swallows the back key, so back does not leave the
     * running-session screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the app's shared main menu; returning true makes it shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched case starts its screen on top of this one. Every item, matched or not,
        // still ends in the superclass call, whose result is returned.
        Intent intent = null;
        switch (item.getItemId()) {
            // ===================================================================
            // Overflow menu no navigation actionbar links
            // ===================================================================
            case R.id.action_overflow_disclaimer:
                intent = new Intent(this, DisclaimerActivity.class);
                startActivity(intent);
                break;
            case R.id.action_overflow_colofon:
                intent = new Intent(this, ColofonActivity.class);
                startActivity(intent);
                break;
            case R.id.action_overflow_info:
                intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                break;
            case R.id.action_overflow_privacy_statement:
                intent = new Intent(this, PrivacyStatementActivity.class);
                startActivity(intent);
                break;
            case R.id.action_overflow_profile:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.action_overflow_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
