/*
 * Shows the active member's profile, built from the app-wide member and that member's session
 * stats read from the local database, and offers logout. A logout tap starts LogoutTask only when
 * the device is online. The task calls the API off the main thread, and in onPostExecute either
 * clears the member through the application object and opens the start screen or shows an error
 * toast. showProgress swaps the form and logout button for a spinner while the request runs.
 */
package nl.selsato.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
	private final String LOG_TAG = ProfileActivity.class.getSimpleName();
	private SelsaTo mSelsaTo;
	private Context mContext;
	private Resources mResources;
	private ACEMember mActiveMember;
	private ACESession mActiveSession;
	private ACEApi mApi;
	private ACEDBHelper mDbHelper;
	Map<String, Object> mStats;
	private TextView mName;
	private TextView mThankYou;
	private TextView mEmail;
	private TextView mYearOfBirth;
	private Button mBtnLogout;
	/**
	 * Holds the running logout task; the task sets it back to null when it finishes or is
	 * cancelled.
	 */
	private LogoutTask mLogoutTask = null;

	/**
	 * Progress views
	 */
	private View mProgressView;
	private View mFormView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isTablet     = getApplicationContext().getResources().getBoolean(R.bool.isTablet);
		if(!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_profile);

		Toolbar toolbar      = (Toolbar) findViewById(R.id.toolbar_profile);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext             = getApplicationContext();
		mDbHelper            = new ACEDBHelper(mContext);
		mResources           = getResources();
		mSelsaTo    = (SelsaTo) mContext.getApplicationContext();
		mActiveMember        = mSelsaTo.getActiveMember();
		mActiveSession       = mSelsaTo.getActiveSession();
		mApi                 = new ACEApi(mContext, mActiveMember.getID(), mActiveMember.getToken());

		// The stats map must hold Long values under "total_study_time" and "total"; the casts
		// below throw on any other type and unboxing throws if a key is missing.
		mStats               = mDbHelper.mDBSession.getSessionStats(mActiveMember.getID());

		mName                = (TextView) findViewById(R.id.profile_main_name);
		mThankYou            = (TextView) findViewById(R.id.profile_main_thank_you);
		mEmail               = (TextView) findViewById(R.id.profile_main_email);
		mYearOfBirth         = (TextView) findViewById(R.id.profile_main_yearofbirth);

		mName.setText(getResources().getString(R.string.txt_welcome));
		// The study time is divided by 60 as a long before rounding, so the fraction is already
		// dropped, e.g. 3725 becomes 62, which minutesToString then formats; the total count is
		// narrowed to int for the format string.
		mThankYou.setText(mResources.getString(R.string.txt_profile_thank_you, Utility.minutesToString(Math.round(((long) mStats.get("total_study_time")) / 60 )), (int) ((long) mStats.get("total"))));
		mEmail.setText(mActiveMember.getEmail());
		mYearOfBirth.setText(String.valueOf(mActiveMember.getYearOfBirth()));

		mFormView            = findViewById(R.id.profile_form);
		mProgressView        = findViewById(R.id.profile_progress);

		mBtnLogout           = (Button) findViewById(R.id.profile_main_logout);
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Offline taps only show a toast, so no task is started and the progress view
				// never appears.
				if ( Utility.isOnline(mContext) ) {
					showProgress(true);
					mLogoutTask = new LogoutTask();
					mLogoutTask.execute((Void) null);
				}
				else {
					Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
				}
			}
		});
	}

	/**
	 * React to action items in the menu
	 * @param menuItem MenuItem
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				backToOverview();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Back to main screen
	 */
	public void backToOverview() {
		super.onBackPressed();
	}

	/**
	 * Shows the progress UI and hides the profile form.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});

		mBtnLogout.setVisibility(show ? View.GONE : View.VISIBLE);
		mBtnLogout.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mBtnLogout.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});

		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Represents an asynchronous task to log out the active member
	 */
	public class LogoutTask extends AsyncTask<Void, Void, JSONObject> {
		LogoutTask() {
		}

		/**
		 * Logout the user
		 * @param params
		 * @return response
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject response = null;
			try {
				response = mApi.logout(mActiveMember.getEmail(), mActiveMember.getToken());
			} catch (final Exception e) {
				Log.e(LOG_TAG, "LogoutTask.doInBackground() error: " + String.valueOf(e.getClass()) + ":" + String.valueOf(e.getMessage()) );
			}
			return response;
		}

		@Override
		protected void onPostExecute(final JSONObject response) {
			mLogoutTask = null;
			showProgress(false);

			if (response == null ) {
				Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_error_occurred), Toast.LENGTH_LONG);
			} else {
				try {
					// matches needs the whole status string to equal "error"; any other status is
					// treated as a successful logout, while a missing "status" or "msg" key lands
					// in the JSONException branch.
					if (!response.getString("status").matches("error")) {
						mSelsaTo.memberLogout();
						startActivity(new Intent(mContext, StartActivity.class));
					} else {
						Utility.showToastTextCentered(mContext,
								mContext.getResources().getString(R.string.txt_error_occurred) + ": " + response.getString("msg"),
								Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					Utility.showToastTextCentered(mContext,
							mContext.getResources().getString(R.string.txt_error_occurred) + ":\n" + e.getMessage(),
							Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
			mLogoutTask = null;
			showProgress(false);
		}
	}
}
