/*
 * Lets a logged-on member set a new password. onCreate builds an ACEApi client that uses the
 * active member's id and token, and routes both the keyboard's Done action and the submit button
 * to attemptChangePassword. That method checks the two fields locally. When both pass and the
 * device is online, it starts a ChangePasswordTask, and a non-null mChangePasswordTask stops a
 * second request from starting. The task calls the server off the main thread, then clears that
 * guard, brings the form back and either shows an error line or clears and saves the member's flag
 * before opening MainActivity.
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
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.util.PasswordValidator;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where a logged-on member whose change_password_on_login flag is set chooses a new
 * password. On success the flag is cleared locally and the app goes on to MainActivity.
 */
public class ChangePasswordActivity extends AppCompatActivity {
    private final String LOG_TAG = ChangePasswordActivity.class.getSimpleName();

    private Context mContext;
    private ACEApi mApi;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private PasswordValidator mPasswordValidator;

    /**
     * Non-null only while a request runs; onPostExecute and onCancelled both set it back to null,
     * otherwise no later attempt could start.
     */
    private ChangePasswordTask mChangePasswordTask = null; // Holds async change password task

    private EditText mPasswordView;
    private TextInputLayout mPasswordViewCtr;
    private EditText mPasswordRepeatView;
    private TextInputLayout mPasswordRepeatViewCtr;
    private View mProgressView;
    private View mFormView;

    private TextView mErrorView;

    private Button mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Init context & set app specific vars
        mContext = getApplicationContext();
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        // SelsaTo.getActiveMember never returns null, so the getID and getToken calls below need
        // no null check.
        mActiveMember = mSelsaTo.getActiveMember();
        // The change password call is authorised with the active member's token.
        mApi = new ACEApi(mContext, mActiveMember.getID(), mActiveMember.getToken());
        // The same password rules as on registration.
        mPasswordValidator = new PasswordValidator(6, 20, true, true, true, true, true);

        // Fix orientation
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // isTablet == false : smartphone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mPasswordViewCtr = (TextInputLayout) findViewById(R.id.change_password_password_ctr);
        mPasswordView = (EditText) findViewById(R.id.change_password_password);

        mPasswordRepeatViewCtr = (TextInputLayout) findViewById(R.id.change_password_password_repeat_ctr);
        mPasswordRepeatView = (EditText) findViewById(R.id.change_password_password_repeat);
        // The Done key or Enter on the last field submits the form.
        mPasswordRepeatView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes the event; any other editor action returns false and
                // gets its default handling.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptChangePassword();
                    return true;
                }
                return false;
            }
        });

        mSubmitButton = (Button) findViewById(R.id.change_password_button);
        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChangePassword();
            }
        });

        mFormView = findViewById(R.id.change_password_form);
        mProgressView = findViewById(R.id.change_password_progress);

        mErrorView = (TextView) findViewById(R.id.change_password_error);
    }

    /**
     * getCurrentFocus supplies the window token, so with no focused view this does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Both fields are always checked, so every error shows at once, while focusView keeps the
     * first field that failed. For example, an empty password with the repeat "abc" marks the
     * first field as required and the second as differing ("abc" is not equal to ""), and focus
     * goes to the first field.
     */
    private void attemptChangePassword() {
        // Only one change password request may run at a time.
        if (mChangePasswordTask != null) {
            return;
        }

        // Reset errors.
        mPasswordView.setError(null);
        mPasswordRepeatView.setError(null);

        // Store values at the time of the change password attempt.
        String password = mPasswordView.getText().toString();
        String passwordRepeat = mPasswordRepeatView.getText().toString();

        boolean hasError = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            hasError = true;
        } else {
            try {
                // Any exception thrown by validate counts as a failed rule.
                mPasswordValidator.validate(password);
            } catch (Exception e) {
                // The validator's message becomes the field error.
                mPasswordView.setError(e.getMessage());
                focusView = mPasswordView;
                hasError = true;
            }
        }

        // Check that the password was repeated exactly.
        if (TextUtils.isEmpty(passwordRepeat)) {
            mPasswordRepeatView.setError(getString(R.string.error_field_required));
            // If the password field already failed it stays the focus target, so focus lands on
            // the topmost error.
            focusView = (focusView == null) ? mPasswordRepeatView : focusView;
            hasError = true;
        } else if (!passwordRepeat.equals(password)) {
            mPasswordRepeatView.setError(getString(R.string.error_change_password_passwords_differ));
            focusView = (focusView == null) ? mPasswordRepeatView : focusView;
            hasError = true;
        }

        if (hasError) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
            // Runs after requestFocus, so getCurrentFocus in hideKeyboard returns the field that
            // was just focused.
            hideKeyboard();
        } else if (Utility.isOnline(mContext)) {
            // Show a progress spinner, and kick off a background task to change the password.
            showProgress(true);
            // The e-mail comes from the active member, not the form; the task keeps the strings
            // read above, so later edits to the fields do not change the request.
            mChangePasswordTask = new ChangePasswordTask(mActiveMember.getEmail(), password);
            // doInBackground runs on a background thread, and onPostExecute runs afterwards on the
            // main thread.
            mChangePasswordTask.execute((Void) null);
        } else {
            // No task starts and the form stays visible, so the user can submit again once online.
            Utility.showToastTextCentered(mContext, mContext.getResources().getString(R.string.txt_no_network), Toast.LENGTH_LONG);
        }
    }

    // ============================================================================================
    // UI on Tasks
    // ============================================================================================
    /**
     * Shows the progress UI and hides the change password form.
     */
    private void showProgress(final boolean show) {
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the form ends up GONE while
        // the spinner shows and VISIBLE otherwise.
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mFormView.animate().setDuration(mShortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The spinner mirrors the form: VISIBLE exactly when the form is GONE.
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
     * Represents an asynchronous task used to change the member's password.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Values read when the attempt was made; the e-mail identifies the member and the password
         * is the new one.
         */
        private String mEmail;
        private String mPassword;

        ChangePasswordTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return mApi.changePassword(mEmail, mPassword);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ChangePasswordTask.doInBackground() error: " + e.getClass() + ":" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject jsonApiResult) {
            // Clearing the guard first lets the user try again whatever the outcome.
            mChangePasswordTask = null;
            showProgress(false);

            if (jsonApiResult == null) {
                mErrorView.setText(mContext.getResources().getString(R.string.txt_error_occurred));
            } else {
                try {
                    // matches("error") is true only for the whole string "error"; any other status
                    // counts as success. The error line is the general error text, the colon
                    // string and the server's msg.
                    if (jsonApiResult.getString("status").matches("error")) {
                        mErrorView.setText(String.format("%s%s %s",
                                mContext.getResources().getString(R.string.txt_error_occurred),
                                mContext.getResources().getString(R.string.txt_colon),
                                jsonApiResult.getString("msg")));
                    } else {
                        // Password changed: clear the flag locally, so the next start does not
                        // come back here, and go on to the main screen.
                        mActiveMember.setChangePasswordOnLogin("no");
                        mActiveMember.syncWithDb();
                        startActivity(new Intent(mContext, MainActivity.class));
                        // finish takes this screen off the back stack, so Back from MainActivity
                        // does not return here.
                        finish();
                    }
                } catch (JSONException e) {
                    // Reached when the answer has no "status", or has an error status without
                    // "msg"; the exception text goes on a new line.
                    mErrorView.setText(String.format("%s%s\n%s",
                            mContext.getResources().getString(R.string.txt_error_occurred),
                            mContext.getResources().getString(R.string.txt_colon),
                            e.getMessage()));
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled; it resets the guard and
            // the form but shows no message.
            mChangePasswordTask = null;
            showProgress(false);
        }
    }
}
