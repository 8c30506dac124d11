/*
 * Runs the goal step of session setup, where the user sets an estimated duration with an hour
 * picker and a minute picker and types a goal. Both values are written into the active session,
 * which comes from the application object, as soon as they change. The start progress icon turns
 * to the inactive color while the duration is zero. Icons, buttons and swipes lead back to the
 * assignment or strategy step or on to confirmation. Moving on is refused while the duration is
 * zero or longer than the maximum session time stored in preferences.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

public class SessionStartGoalActivity extends AppCompatActivity
{
	private final String LOG_TAG = SessionStartGoalActivity.class.getSimpleName();
	private SelsaTo mSelsaTo;
	private ACEMember mActiveMember;
	private ACESession mActiveSession;

	private Context mContext;
	private Resources mResources;
	private ACEDBHelper mDbHelper;
	private Toolbar mToolbar;
	private LinearLayout mBtnPreviousContainer, mBtnNextContainer, mContentContainer;
	private ImageView mProgressIconAssignment, mProgressIconStrategy, mProgressIconStart;
	private Button mBtnStart;
	private NumberPicker mEstimatedTimeHours, mEstimatedTimeMinutes;
	private EditText mGoal;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_start_goal);

		mContext = getApplicationContext();
		mDbHelper = new ACEDBHelper(mContext);
		mResources = mContext.getResources();

		// Member and session are read from the application object rather than from the intent, the
		// same way the strategy step reads them.
		mSelsaTo = (SelsaTo) mContext.getApplicationContext();
		mActiveMember = mSelsaTo.getActiveMember();
		mActiveSession = mSelsaTo.getActiveSession();

		// Phones are locked to portrait, while tablets may rotate.
		if(!mContext.getResources().getBoolean(R.bool.isTablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mToolbar = (Toolbar) findViewById(R.id.session_start_goal_toolbar);
		setSupportActionBar(mToolbar);
		// Remove default title
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Now give the window a colorful background color
		Window window = getWindow();
		// The translucent status bar lets the toolbar's header drawable extend behind it.
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		Drawable headerBackground = ContextCompat.getDrawable(mContext, R.drawable.header_study);
		mToolbar.setBackground(headerBackground);

		//region Soft keyboard
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		//endregion Soft keyboard

		mProgressIconAssignment = (ImageView) findViewById(R.id.session_start_goal_progress_icon_assignment);
		mProgressIconStrategy = (ImageView) findViewById(R.id.session_start_goal_progress_icon_strategy);
		mProgressIconStart = (ImageView) findViewById(R.id.session_start_goal_progress_icon_start);

		// Both icons are sampled down to about 80 by 80 pixels, so the session must already hold
		// an assignment and a strategy when this screen opens.
		mProgressIconAssignment.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "assignments/" + mActiveSession.getAssignment().getImgFileName(), 80, 80));
		mProgressIconStrategy.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getImgFileName(), 80, 80));

		mProgressIconAssignment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the assignment icon skips back two steps; goSelectAssignment also clears
				// the chosen strategy.
				goSelectAssignment();
			}
		});
		mProgressIconStrategy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goPrevious();
			}
		});
		mProgressIconStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goNext();
			}
		});

		//region Numberpickers
		mEstimatedTimeHours = (NumberPicker) findViewById(R.id.session_start_estimated_time_hours);

		mEstimatedTimeHours.setMinValue(0);
		mEstimatedTimeHours.setMaxValue(23);
		// A 10 ms interval makes a held arrow scroll quickly through the values.
		mEstimatedTimeHours.setOnLongPressUpdateInterval(10);
		// Wrapping lets the wheel go from 23 to 00 and from 59 to 00.
		mEstimatedTimeHours.setWrapSelectorWheel(true);
		mEstimatedTimeHours.setFormatter(new NumberPicker.Formatter()
		{
			@Override
			public String format(int value)
			{
				// Values are zero-padded to two digits, so 5 shows as "05".
				return String.format(Locale.getDefault(), "%02d", value);
			}
		});
		// The picker is restored from the session before its listener is attached, so restoring
		// never triggers estimatedTimeChanged.
		mEstimatedTimeHours.setValue(mActiveSession.getEstimatedTimeHours());

		mEstimatedTimeHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				estimatedTimeChanged();
			}
		});

		//----------------------------------------------------------------------------

		mEstimatedTimeMinutes = (NumberPicker) findViewById(R.id.session_start_estimated_time_minutes);

		mEstimatedTimeMinutes.setMinValue(0);
		mEstimatedTimeMinutes.setMaxValue(59);
		mEstimatedTimeMinutes.setOnLongPressUpdateInterval(10);
		mEstimatedTimeMinutes.setWrapSelectorWheel(true);
		mEstimatedTimeMinutes.setFormatter(new NumberPicker.Formatter()
		{
			@Override
			public String format(int value)
			{
				return String.format(Locale.getDefault(), "%02d", value);
			}
		});
		mEstimatedTimeMinutes.setValue(mActiveSession.getEstimatedTimeMinutes());

		mEstimatedTimeMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				estimatedTimeChanged();
			}
		});
		//endregion Numberpickers

		mProgressIconAssignment.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
		mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
		// The start icon starts out inactive when the restored duration is 0 h 0 min, in step with
		// estimatedTimeChanged.
		mProgressIconStart.setColorFilter(ContextCompat.getColor(mContext, mEstimatedTimeHours.getValue() == 0 && mEstimatedTimeMinutes.getValue() == 0 ? R.color.colorInactive : R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);

		mGoal = (EditText) findViewById(R.id.session_start_goal_goal);
		String goal = mActiveSession.getGoal();
		mGoal.setText(goal);
		mGoal.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// The goal is saved on every edit, so it is kept even when the user leaves through
				// a back path that never calls goNext.
				mActiveSession.setGoal(mGoal.getText().toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_start_goal_previous_container);
		// The previous and next containers react to a tap as well as a swipe in their own
		// direction.
		mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);

		mBtnNextContainer = (LinearLayout) findViewById(R.id.session_start_goal_next_container);
		mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);

		mContentContainer = (LinearLayout) findViewById(R.id.session_start_goal_container);
		// Swipes anywhere on the content area navigate as well: right goes back and left goes
		// forward.
		mContentContainer.setOnTouchListener(mSwipeListener);

	}

	//region Implementation

	/**
	 * Helper method for when one of the NumberPickers is changed
	 **/
	private void estimatedTimeChanged()
	{
		// Reads both pickers rather than the changed value alone, because either picker can fire
		// this method.
		int hours 	 = mEstimatedTimeHours.getValue();
		int minutes  = mEstimatedTimeMinutes.getValue();
		// The total is stored in minutes, for example 1 h 30 min gives 90.
		int estimatedTime = (hours * 60) + minutes;
		mActiveSession.setEstimatedTime(estimatedTime);
		mActiveSession.setEstimatedTimeHours(hours);
		mActiveSession.setEstimatedTimeMinutes(minutes);

		// The start icon is greyed out only when both parts are zero, which matches the check in
		// goNext.
		mProgressIconStart.setColorFilter(ContextCompat.getColor(mContext, hours == 0 && minutes == 0 ? R.color.colorInactive : R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * These listener fields are built when the activity object is constructed, which is before
	 * onCreate assigns mContext.
	 */
	private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext)
	{
		public void onClick()
		{
			goPrevious();
		}

		public void onSwipeRight()
		{
			goPrevious();
		}
	};

	private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext)
	{
		public void onClick()
		{
			goNext();
		}

		public void onSwipeLeft()
		{
			goNext();
		}
	};

	private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext)
			{
				public void onSwipeRight()
				{
					goPrevious();
				}

				public void onSwipeLeft()
				{
					goNext();
				}
			};

	/**
	 * Opens the assignment step from the assignment progress icon.
	 */
	public void goSelectAssignment()
	{
		// A strategy row id of 0 makes the strategy step choose the first strategy of the
		// assignment again.
		mActiveSession.setStrategyRowID(0);

		Intent intent = new Intent(mContext, SessionStartAssignmentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * Goes back one step, keeping the chosen strategy in the session.
	 */
	public void goPrevious()
	{
		Intent intent = new Intent(mContext, SessionStartStrategyActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * Validates the duration and then opens the confirmation step.
	 */
	public void goNext()
	{
		int hours = mEstimatedTimeHours.getValue();
		int minutes = mEstimatedTimeMinutes.getValue();
		int estimatedTime = (hours * 60) + minutes;
		// The limit is checked in seconds, for example 1 h 30 min is 90 min, which is 5400 s.
		int seconds = estimatedTime * 60;
		int maxSessionTime;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The preference is stored as a string of seconds. A non-numeric value would make parseInt
		// throw a NumberFormatException.
		maxSessionTime = Integer.parseInt(sharedPrefs.getString(mContext.getString(R.string.pref_max_session_time_key), mContext.getString(R.string.pref_max_session_time_default)));

		// A zero duration shows a centered toast and keeps the user on this screen.
		if(estimatedTime == 0)
		{
			Utility.showToastTextCentered(mContext, mResources.getString(R.string.error_estimated_time_obligatory), Toast.LENGTH_LONG);
			return;
		}

		// A duration above the limit is refused the same way. A duration exactly equal to the
		// limit is allowed.
		if(seconds > maxSessionTime)
		{
   			Utility.showToastTextCentered(mContext, mResources.getString(R.string.error_estimated_time_max_session_time), Toast.LENGTH_LONG);
			return;
		}

		// The values are written once more, even though the listeners already store them, so the
		// session matches the screen right before it moves on.
		mActiveSession.setEstimatedTime(estimatedTime);
		mActiveSession.setEstimatedTimeHours(mEstimatedTimeHours.getValue());
		mActiveSession.setEstimatedTimeMinutes(mEstimatedTimeMinutes.getValue());
		mActiveSession.setGoal(mGoal.getText().toString());

		Intent intent = new Intent(mContext, SessionStartConfirmActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	//endregion Implementation
}
