/*
 * Lets a user ask for a password reset by e-mail address. The field's editor action and the submit
 * button both lead to attemptResetPassword. That method checks the address and the network, then
 * starts at most one ResetPasswordTask at a time. The task calls the API off the main thread. Back
 * on the main thread it clears the task field, swaps the spinner back for the form, and then
 * either shows an error text or opens the login screen and closes this one. The mResetPasswordTask
 * field is the shared state that keeps requests from overlapping.
 */
package nl.selsato.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {
    private final String LOG_TAG = ResetPasswordActivity.class.getSimpleName();

    private Context mContext;
    private ACEApi mApi;

    /**
     * Non-null only while a request runs. attemptResetPassword returns early while it is set, and
     * both onPostExecute and onCancelled reset it to null.
     */
    private ResetPasswordTask mResetPasswordTask = null; // Holds async reset password task

    private ACEDBHelper mACEDBHelper;
    private SelsaTo mSelsaTo;

    private EditText mEmailView;
    private TextInputLayout mEmailViewCtr;
    private View mProgressView;
    private View mFormView;

    private TextView mErrorView;

    private Button mSubmitButton;
    private TextView mBackToLoginLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Init context & set app specific vars
        mContext = getApplicationContext();
        mApi = new ACEApi(mContext, 0L, "");
        mACEDBHelper = new ACEDBHelper(mContext);
        // The application context is cast to the app's own Application subclass. The cast throws
        // ClassCastException if the running application object is of another class.
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();

        // Fix orientation
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // isTablet == false : smartphone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mEmailViewCtr = (TextInputLayout) findViewById(R.id.reset_password_email_ctr);
        mEmailView = (EditText) findViewById(R.id.reset_password_email);

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires for the field's own id used as IME action id, or for IME_NULL, which the
                // enter key reports. Other action ids return false so the default editor handling
                // still runs.
                if (id == R.id.reset_password_email || id == EditorInfo.IME_NULL) {
                    attemptResetPassword();
                    return true;
                }
                return false;
            }
        });

        mSubmitButton = (Button) findViewById(R.id.reset_password_submit_button);
        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptResetPassword();
            }
        });

        mBackToLoginLink = (TextView) findViewById(R.id.reset_password_back_to_login);
        mBackToLoginLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backToOverview();
            }
        });

        mFormView = findViewById(R.id.reset_password_form);
        mProgressView = findViewById(R.id.reset_password_progress);

        mErrorView = (TextView) findViewById(R.id.reset_password_error);

        // ========================================================================================
        // Test fill inputs button panel (for testing purposes during development)
        // ========================================================================================
        LinearLayout mTestFillPanel = (LinearLayout) findViewById(R.id.reset_password_test_options);
        // The developer panel is hidden here. The buttons wired below only fill or clear the
        // e-mail field and never start a request themselves.
        mTestFillPanel.setVisibility(View.GONE);
        Button mResetButton = (Button) findViewById(R.id.reset_password_button_reset);
        mResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailView.setText("");
            }
        });

        Button mTest1Btn = (Button) findViewById(R.id.reset_password_button_test1);
        mTest1Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailView.setText("tester1@mail.example");
            }
        });
        Button mTest2Btn = (Button) findViewById(R.id.reset_password_button_test2);
        mTest2Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailView.setText("tester2@mail.example");
            }
        });
        Button mTest3Btn = (Button) findViewById(R.id.reset_password_button_test3);
        mTest3Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmailView.setText("tester3@mail.example");
            }
        });
    }

    private void hideKeyboard() {
        // Uses the window token of whatever view has focus. With nothing focused there is no token
        // to pass, and the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                backToOverview();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void backToOverview() {
        // Delegates to the default back behavior, so the toolbar home button and the back-to-login
        // link act like the system back key.
        super.onBackPressed();
    }

    private void attemptResetPassword() {
        // A second tap or enter key press while a request is running is ignored instead of
        // starting a parallel task.
        if (mResetPasswordTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the reset password attempt.
        String mEmail = mEmailView.getText().toString();

        // Only the e-mail field is checked, so whenever hasError is true, focusView is that field
        // and requestFocus below cannot meet null.
        boolean hasError = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            hasError = true;
        } else if (!Utility.isValidEmail(mEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            hasError = true;
        }

        if (hasError) {
            // There was an error; don't attempt Reset Password attempt and focus the first one of the form fields with an error.
            focusView.requestFocus();
            // Runs after focus has moved to the field with the error, so the token used is that
            // field's window.
            hideKeyboard();
        } else if (Utility.isOnline(mContext)) {
            // Show a progress spinner, and kick off a background task to perform the user Reset Password attempt.
            showProgress(true);
            // The address is captured into the task as it was at this moment, so later edits to
            // the field do not change the request being sent.
            mResetPasswordTask = new ResetPasswordTask(mEmail);
            mResetPasswordTask.execute((Void) null);
        } else {
            // When offline, no task starts and the form stays visible and editable; the toast is
            // the only feedback.
            Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
        }
    }

    // ============================================================================================
    // UI on Tasks
    // ============================================================================================
    /**
     * Shows the progress UI and hides the reset password form.
     */
    private void showProgress(final boolean show) {
        // Visibility is set at once and again in each fade's end listener, so the final state
        // holds after the alpha animation. For example, show=true hides the form and fades it to
        // alpha 0, while the progress view becomes visible and fades to alpha 1. show=false does
        // the reverse.
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate().setDuration(mShortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(mShortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Represents an asynchronous task used to request a password reset.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, JSONObject> {
        private String mEmail;

        ResetPasswordTask(String offeredEmail) { mEmail = offeredEmail; }
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Runs on a background thread. Any exception from the API call is logged by class
                // and message and turned into null, which onPostExecute shows as a generic error.
                return mApi.resetPassword(mEmail);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ResetPasswordTask.doInBackground() error: " + e.getClass() + ":" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject jsonApiResult) {
            // Cleared first, so the user can submit again after any outcome, including both error
            // branches below.
            mResetPasswordTask = null;
            showProgress(false);

            if (jsonApiResult == null) {
                mErrorView.setText(mContext.getResources().getString(R.string.txt_error_occurred));
            } else {
                try {
                    // String.matches applies the regular expression to the whole string, so only a
                    // status of exactly "error" takes this branch. Any other status string counts
                    // as success.
                    if (jsonApiResult.getString("status").matches("error")) {
                        // Builds the generic error text, the colon text, a space and the server's
                        // msg value. A response without msg throws JSONException and ends in the
                        // catch below.
                        mErrorView.setText(String.format("%s%s %s",
                                mContext.getResources().getString(R.string.txt_error_occurred),
                                mContext.getResources().getString(R.string.txt_colon),
                                jsonApiResult.getString("msg")));
                    } else {
                        // The extra justResetPassword=yes goes to the login screen. finish removes
                        // this screen so that back does not return to the reset form.
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.putExtra("justResetPassword", "yes");
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // Reached when status or msg is missing. The exception message is placed on
                    // its own line under the generic error text.
                    mErrorView.setText(String.format("%s%s\n%s",
                            mContext.getResources().getString(R.string.txt_error_occurred),
                            mContext.getResources().getString(R.string.txt_colon),
                            e.getMessage()));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the same state as onPostExecute, so the form returns and a new attempt is
            // allowed.
            mResetPasswordTask = null;
            showProgress(false);
        }
    }
}
