/*
 * Checks the e-mail and password typed into the log-on form, then sends them to the server in a
 * background LoginTask and acts on its JSON reply. attemptLogin runs on the UI thread and shares
 * mLoginTask with the task: the field is set when a request starts and cleared in onPostExecute or
 * onCancelled, so at most one request runs at a time. showProgress swaps the form and the spinner
 * around the request. An error status puts the server's message in mErrorView; otherwise the
 * reply's data object goes to SelsaTo.memberLogin and SplashActivity takes over.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-on screen. A successful log-on stores the member through SelsaTo and hands over to
 * SplashActivity, which synchronises and routes to the next screen.
 */
public class LoginActivity extends AppCompatActivity {
    private final String LOG_TAG = LoginActivity.class.getSimpleName();

    private Context mContext;
    private ACEApi mApi;
    private SelsaTo mSelsaTo;

    /**
     * Non-null exactly while a log-on request runs; attemptLogin returns early while it is set,
     * and both onPostExecute and onCancelled clear it.
     */
    private LoginTask mLoginTask = null; // Holds async login task

    private EditText mEmailView;
    private TextInputLayout mEmailViewCtr;
    private EditText mPasswordView;
    private TextInputLayout mPasswordViewCtr;
    private View mProgressView;
    private View mFormView;

    /**
     * Holds the notice chosen from the launching intent's extras in onCreate, and is hidden when
     * no extra asks for one.
     */
    private TextView mMessageView;
    /**
     * Shows why a log-on request failed: a generic error text, the server's msg, or the message of
     * a JSON parse failure.
     */
    private TextView mErrorView;

    private Button mSubmitButton;
    private TextView mResetPasswordLink;
    private TextView mBackToStartLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_login);

        // Init context & set app specific vars
        mContext = getApplicationContext();
        mApi = new ACEApi(mContext, 0L, "");
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();

        // Fix orientation
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // isTablet == false : smartphone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mEmailViewCtr = (TextInputLayout) findViewById(R.id.login_email_ctr);
        mEmailView = (EditText) findViewById(R.id.login_email);

        mPasswordViewCtr = (TextInputLayout) findViewById(R.id.login_password_ctr);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        // The Done key or Enter on the password field submits the form.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    // Returning true consumes the action, so the keyboard does not also handle it;
                    // any other action returns false and keeps its default handling.
                    return true;
                }
                return false;
            }
        });

        mSubmitButton = (Button) findViewById(R.id.login_button);
        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The log-on screen stays on the back stack, so the reset screen's back link returns here.
        mResetPasswordLink = (TextView) findViewById(R.id.login_reset_password_link);
        mResetPasswordLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, ResetPasswordActivity.class));
            }
        });

        mBackToStartLink = (TextView) findViewById(R.id.login_back_to_start_link);
        mBackToStartLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is not finished here either, so going back from the start screen
                // returns to the log-on form.
                startActivity(new Intent(mContext, StartActivity.class));
            }
        });

        mFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        mErrorView = (TextView) findViewById(R.id.login_error);

        // A message for the screen that sent us here; the senders pass the value "yes".
        mMessageView = (TextView) findViewById(R.id.login_message);
        Intent intent = getIntent();
        // Zero means no message. The extras are tested in order and the first one set to "yes"
        // wins; with both justRegistered and justResetPassword set, only the registration message
        // shows.
        int messageResID = 0;
        if ("yes".equals(intent.getStringExtra("justRegistered"))) {
            messageResID = R.string.txt_login_just_registered;
        } else if ("yes".equals(intent.getStringExtra("justResetPassword"))) {
            messageResID = R.string.txt_login_just_reset_password;
        } else if ("yes".equals(intent.getStringExtra("justLoggedOutInvalidOrEpiredToken"))) {
            messageResID = R.string.txt_login_just_logged_out_invalid_or_expired_token;
        }
        if (messageResID != 0) {
            mMessageView.setText(mContext.getResources().getString(messageResID));
            mMessageView.setVisibility(View.VISIBLE);
        } else {
            mMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * No-op when nothing has focus, because there is no window token to hide the keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Marks every invalid field with an error but focuses only the first one, and starts a request
     * only when both fields pass and the device is online.
     */
    private void attemptLogin() {
        // Only one log-on request may run at a time.
        if (mLoginTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean hasError = false;
        // Stays null unless hasError is set, so the requestFocus call below always has a field to
        // focus.
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            hasError = true;
        } else if (!Utility.isValidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            hasError = true;
        }

        // Check for a password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            // Keeps the e-mail field's focus when both fields fail; an invalid address and an
            // empty password focus the e-mail field.
            focusView = (focusView == null) ? mPasswordView : focusView;
            hasError = true;
        }

        if (hasError) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
            // Runs after requestFocus, so it hides the keyboard of the field that now has focus.
            hideKeyboard();
        } else if (Utility.isOnline(mContext)) {
            // Show a progress spinner, and kick off a background task to perform the login attempt.
            showProgress(true);
            // The task is stored before execute, so a second tap or Done while it runs is stopped
            // by the guard at the top.
            mLoginTask = new LoginTask(email, password);
            mLoginTask.execute((Void) null);
        } else {
            // Offline, no task is created and mLoginTask stays null, so the user can simply try
            // again.
            Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
        }
    }

    // ============================================================================================
    // UI on Tasks
    // ============================================================================================
    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With show true the form fades to alpha 0 and the spinner fades in; false does the
        // reverse. Visibility is set now and again when each fade ends, so both views end up in
        // the state show asks for.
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
     * Represents an asynchronous task used to log the member on.
     */
    public class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private String mEmail;
        private String mPassword;

        /**
         * Keeps the values read when the form was submitted, so edits made while the request runs
         * do not change what is sent.
         */
        LoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the UI thread. Any exception is logged and turned into null, which
            // onPostExecute reports as a generic error.
            try {
                return mApi.login(mEmail, mPassword);
            } catch (Exception e) {
                Log.e(LOG_TAG, "LoginTask.doInBackground() error: " + e.getClass() + ":" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject jsonApiResult) {
            // Cleared first, so a new attempt is allowed whatever the outcome below.
            mLoginTask = null;
            showProgress(false);

            if (jsonApiResult == null) {
                mErrorView.setText(mContext.getResources().getString(R.string.txt_error_occurred));
            } else {
                try {
                    // matches needs the whole status to be "error"; any other status counts as
                    // success, while a reply with no status key throws JSONException and goes to
                    // the catch below.
                    if (jsonApiResult.getString("status").matches("error")) {
                        mErrorView.setText(String.format("%s%s %s",
                                mContext.getResources().getString(R.string.txt_error_occurred),
                                mContext.getResources().getString(R.string.txt_colon),
                                jsonApiResult.getString("msg")));
                    } else {
                        // Logged on: store the member locally as the logged-on member, then let
                        // SplashActivity synchronise and route.
                        JSONObject member = jsonApiResult.getJSONObject("data");
                        // Every argument is read before the call, so a reply missing any of these
                        // fields throws JSONException and nothing is stored.
                        mSelsaTo.memberLogin(
                                member.getLong("id"),
                                member.getInt("type"),
                                member.getString("gender"),
                                member.getInt("year_of_birth"),
                                member.getString("email"),
                                member.getString("token"),
                                member.getString("change_password_on_login"));
                        startActivity(new Intent(mContext, SplashActivity.class));
                        // Finishing removes the log-on form from the back stack, so going back
                        // from the next screen does not return here.
                        finish();
                    }
                } catch (JSONException e) {
                    // Unlike the server message, which follows the colon after a space, the parse
                    // error's text goes on a new line.
                    mErrorView.setText(String.format("%s%s\n%s",
                            mContext.getResources().getString(R.string.txt_error_occurred),
                            mContext.getResources().getString(R.string.txt_colon),
                            e.getMessage()));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and brings the form back; no result or error text is shown.
            mLoginTask = null;
            showProgress(false);
        }
    }
}
