/*
 * Runs the sign-up screen. It collects gender, year of birth, e-mail, password and a terms
 * checkbox, checks them on the device, and sends them through ACEApi.register on a background
 * AsyncTask. Gender and year are never typed: touching or focusing either field hides the keyboard
 * and opens a picker dialog whose choice is written back into the field. The submit button and the
 * password field's keyboard action both call attemptRegister, which does nothing while
 * mRegisterTask is non-null; the task's completion and cancel callbacks set it back to null. On
 * success the screen opens LoginActivity and finishes; on failure it shows a message in the error
 * view and shows the form again.
 */
package nl.selsato.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.selsato.app.data.ACEApi;
import nl.selsato.app.util.PasswordValidator;
import nl.selsato.app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity
    extends AppCompatActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // The application context, not the activity, is kept here and used for resources, toasts,
        // the API object and the intents started later, including from RegisterTask callbacks.
        mContext = getApplicationContext();
        mLayoutInflater = getLayoutInflater();
        mDateFormatter = new SimpleDateFormat( "dd/MM/yyyy" , Locale.getDefault() );

        // One API instance per activity; RegisterTask.doInBackground calls register on it from a
        // worker thread.
        mApi = new ACEApi( mContext , 0 , "" );
        // Passwords must be between 6 and 20 characters, with five further flags passed as given;
        // attemptRegister calls validate and shows the thrown exception's message as the password
        // field's error.
        mPasswordValidator = new PasswordValidator(
                // minimum
                6 ,
                // maximum
                20 ,
                true ,
                true ,
                true ,
                true ,
                true
        );

        // Force portrait view on smart phones
        if ( !mContext.getResources().getBoolean( R.bool.isTablet ) )
        {
            // Only devices whose isTablet resource is false are locked to portrait; tablets keep
            // the system's orientation handling.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // Gender
        mGenderView = ( EditText ) findViewById( R.id.register_gender );
        mGenderViewCtr = ( TextInputLayout ) findViewById( R.id.register_gender_ctr );

        // - field
        mGenderView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View
                                               v , boolean focused )
            {
                // On focus gain the keyboard is hidden and the dialog opens unless the suppress
                // flag is set; losing focus clears the flag, so the next focus gain opens the
                // dialog again. The flag starts true, so the first focus gain opens nothing
                // through this path.
                if ( focused )
                {
                    hideKeyboard();
                    // Do not show the gender dialog if we are refocused on the gender
                    if ( !mPreventShowGenderDialogOnFocus )
                    {
                        showGenderDialog();
                    }
                }
                else
                {
                    mPreventShowGenderDialogOnFocus = false;
                }
            }
        });
        // Returning true on ACTION_DOWN consumes the touch, so the EditText never places a cursor
        // or raises the keyboard; other actions such as ACTION_UP fall through with false.
        mGenderView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v , MotionEvent motionEvent )
            {
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN )
                {
                    hideKeyboard();
                    showGenderDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // YearOfBirth
        mYearOfBirthView = ( EditText ) findViewById( R.id.register_yearofbirth );
        mYearOfBirthViewCtr = ( TextInputLayout ) findViewById( R.id.register_yearofbirth_ctr );

        // - field
        mYearOfBirthView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View
                                               v , boolean focused )
            {
                // Same focus pattern as the gender field, using its own suppress flag, which
                // starts false, so the first focus gain already opens the year picker.
                if ( focused )
                {
                    hideKeyboard();
                    // Do not show the year-of-birth picker if we are refocused on the year-of-birth
                    if ( !mPreventShowYearOfBirthPickerOnFocus )
                    {
                        showYearOfBirthDialog();
                    }
                }
                else
                {
                    mPreventShowYearOfBirthPickerOnFocus = false;
                }
            }
        });
        // Consumes the press so the field opens the picker instead of taking text input.
        mYearOfBirthView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v , MotionEvent motionEvent )
            {
                if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN )
                {
                    hideKeyboard();
                    showYearOfBirthDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // E-mail
        mEmailView = ( EditText ) findViewById( R.id.register_email );
        mEmailViewCtr = ( TextInputLayout ) findViewById( R.id.register_email_ctr );

        // Password
        mPasswordView = ( EditText ) findViewById( R.id.register_password );
        mPasswordViewCtr = ( TextInputLayout ) findViewById( R.id.register_password_ctr );
        // - field
        mPasswordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView textView , int id , KeyEvent keyEvent )
            {
                // Submits when the keyboard reports the custom action id from resources, or
                // IME_NULL, which is sent for the Enter key; returning true stops any default
                // handling of the action.
                if ( id == getResources().getInteger( R.integer.customImeActionIdRegisterPassword ) ||
                        id == EditorInfo.IME_NULL )
                {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        // Accept the terms and conditions
        mTermsAndConditionsView = ( CheckBox ) findViewById( R.id.register_terms_and_conditions );
        // Builds the label as HTML so that the terms text ends in an anchor whose text comes from
        // the link string resource.
        mTermsAndConditionsView.setText(
                Html.fromHtml(
                        getResources().getString( R.string.prompt_terms_and_conditions )
                        + " "
                        + "<a href='"
                        + "https://study-portal.example/index.php?p[2.1][activechild]=items&p[2.1.0][activechild]=item5&p[2.1.0.4][activechild]=submenu&p[2.1.0.4.0][activechild]=extra3"
                        + "'>"
                        + getResources().getString( R.string.prompt_terms_and_conditions_link )
                        + "</a>"
                        + " "
                )
        );
        // Without LinkMovementMethod the anchor would be drawn but taps on it would not open the
        // link.
        mTermsAndConditionsView.setMovementMethod( LinkMovementMethod.getInstance() );

        // Submit button
        mSubmitButton = ( Button ) findViewById( R.id.register_button );
        mSubmitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                attemptRegister();
            }
        });

        // Back to start link
        mBackToStartLink = ( TextView ) findViewById( R.id.register_back_to_start_link );
        mBackToStartLink.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                // Opens StartActivity without finishing this one, so the register screen stays on
                // the back stack.
                Intent intent_to_start_activity =
                        new Intent( mContext , StartActivity.class );
                startActivity( intent_to_start_activity );
            }
        });

        // Form and progress views
        mFormView = findViewById( R.id.register_form );
        mProgressView = findViewById( R.id.register_progress );

        // Error message view
        mErrorView = ( TextView ) findViewById( R.id.register_error );

        LinearLayout test_options = ( LinearLayout ) findViewById( R.id.register_test_options );
        // The panel holding the reset and sample-data buttons is hidden; their listeners below are
        // still attached.
        test_options.setVisibility( View.GONE );

        Button button_reset = ( Button ) findViewById( R.id.register_button_reset );
        button_reset.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                // Clears the four text fields only; the terms checkbox and any field errors stay
                // as they are.
                mGenderView.setText( "" );
                mYearOfBirthView.setText( "" );
                mEmailView.setText( "" );
                mPasswordView.setText( "" );
            }
        });

        Button button_test1 = ( Button ) findViewById( R.id.register_button_test1 );
        button_test1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                // Fills the four text fields with sample values; the terms checkbox is left alone,
                // so validation still needs it ticked.
                mGenderView.setText( "male" );
                mYearOfBirthView.setText( "1977" );
                mEmailView.setText( "tester1@mail.example" );
                mPasswordView.setText( "<TEST_PASSWORD>" );
            }
        });

        Button button_test2 = ( Button ) findViewById( R.id.register_button_test2 );
        button_test2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                mGenderView.setText( "female" );
                mYearOfBirthView.setText( "1957" );
                mEmailView.setText( "tester2@mail.example" );
                mPasswordView.setText( "<TEST_PASSWORD>" );
            }
        });

        Button button_test3 = ( Button ) findViewById( R.id.register_button_test3 );
        button_test3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                mGenderView.setText( "male" );
                mYearOfBirthView.setText( "1977" );
                mEmailView.setText( "tester3@mail.example" );
                mPasswordView.setText( "<TEST_PASSWORD>" );
            }
        });

    }

    /**
     * Hides the soft keyboard for the window holding the current focus; the picker fields call it
     * before opening a dialog.
     */
    private void hideKeyboard()
    {
        View focus = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if ( focus != null )
        {
            // Hide keyboard
            InputMethodManager manager =
                    ( InputMethodManager ) getSystemService(
                            Context.INPUT_METHOD_SERVICE );
            manager.hideSoftInputFromWindow(
                    focus.getWindowToken() ,
                    0
            );
        }
    }

    /**
     * Shows an alert dialog with a radio group; Ok copies the chosen button's label into the
     * gender field, and Cancel leaves the field unchanged.
     */
    private void showGenderDialog()
    {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder( this , R.style.Theme_AppCompat_Dialog_Alert );

        final View layout_gender_dialog =
                mLayoutInflater.inflate( R.layout.dialog_gender , null );

        final RadioGroup radioGroup =
                ( RadioGroup )  layout_gender_dialog.findViewById( R.id.register_gender_radiogroup );

        // Preselects the radio button that matches the current field text; String.matches reads
        // the resource string as a regular expression that must cover the whole text. If neither
        // matches, no button is checked.
        if ( mGenderView.getText().toString().matches( getResources().getString( R.string.txt_male ) ) )
        {
            ( ( RadioButton )  layout_gender_dialog.findViewById( R.id.register_gender_male ) ).setChecked( true );
        }
        else if ( mGenderView.getText().toString().matches( getResources().getString( R.string.txt_female ) ) )
        {
            ( ( RadioButton )  layout_gender_dialog.findViewById( R.id.register_gender_female ) ).setChecked( true );
        }

        dialogBuilder
                .setView( layout_gender_dialog )
                .setTitle( getResources().getString( R.string.prompt_select_gender ) )
                .setPositiveButton( "Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick( final DialogInterface dialog, final int id )
                    {
                        int pos = radioGroup.getCheckedRadioButtonId();

                        // getCheckedRadioButtonId returns -1 when no button is checked, for
                        // example when Ok is pressed on a new dialog; the field is then left as it
                        // was.
                        if ( pos == -1 )
                        {
                            Toast
                                    .makeText( getApplicationContext() , "No gender selected" , Toast.LENGTH_SHORT )
                                    .show();
                        }
                        else
                        {
                            // The field receives the button's visible label text, so the stored
                            // value depends on the labels in the dialog layout.
                            RadioButton rbGender = ( RadioButton )  layout_gender_dialog.findViewById( pos );
                            mGenderView.setText( rbGender.getText() );
                        }
                    }
                } )
                .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                {
                    // Cancel has no action of its own; the dialog simply closes.
                    public void onClick( final DialogInterface dialog, final int id )
                    {
                    }
                } );
        dialogBuilder.create().show();
    }

    /**
     * Shows a NumberPicker dialog covering the 120 years up to the current year; Ok writes the
     * picked year into the year-of-birth field as a decimal string.
     */
    public void showYearOfBirthDialog()
    {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder( this , R.style.Theme_AppCompat_Dialog_Alert );

        final View layout_yearofbirth_dialog =
                mLayoutInflater.inflate( R.layout.dialog_year , null );

        int year_current = Calendar.getInstance().get( Calendar.YEAR );

        int year_selected = year_current;

        String year_current_field_value = mYearOfBirthView.getText().toString();

        // An empty field opens the picker on the current year; otherwise it opens on the stored
        // year, so with 1977 in the field the wheel starts at 1977.
        if ( !year_current_field_value.matches( "" ) )
        {
            year_selected = Integer.parseInt( year_current_field_value );
        }

        final NumberPicker yearPicker =
                ( NumberPicker ) layout_yearofbirth_dialog.findViewById( R.id.register_yearofbirth_picker );

        // The maximum must be set before setValue so the stored year lies inside the range;
        // NumberPicker clamps out-of-range values to the limits when wrapping is off.
        yearPicker.setMaxValue( year_current );
        yearPicker.setMinValue( year_current - 120 );
        yearPicker.setWrapSelectorWheel( false );
        yearPicker.setValue( year_selected );
        // Blocks the picker's inner text field from taking focus, so the year can only be changed
        // by scrolling and no keyboard appears.
        yearPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );

        dialogBuilder
                .setView( layout_yearofbirth_dialog )
                .setTitle( getResources().getString( R.string.prompt_select_yearofbirth ) )
                .setPositiveButton( "Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick( final DialogInterface dialog, final int id )
                    {
                        // Reads the wheel at the moment Ok is pressed; this local hides the outer
                        // year_selected used to open the picker.
                        int year_selected = yearPicker.getValue();
                        mYearOfBirthView.setText( String.valueOf( year_selected ) );
                    }
                } )
                .setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick( final DialogInterface dialog, final int id )
                    {

                    }
                } );
        dialogBuilder.create().show();
    }

    /**
     * The action bar's home item acts like the back key; every other item is passed to the
     * superclass.
     */
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle presses on the action bar items
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                backToOverview();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    public void backToOverview()
    {
        // Calls the superclass back handling directly, which finishes this activity or pops its
        // back stack like a press of the back key.
        super.onBackPressed();
    }

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister()
    {
        // A non-null task means a request is still in flight, so repeated taps or Enter presses do
        // nothing until onPostExecute or onCancelled clears it.
        if ( mRegisterTask != null )
        {
            return;
        }

        // Reset errors.
        mGenderView.setError( null );
        mYearOfBirthView.setError( null );
        mEmailView.setError( null );
        mPasswordView.setError( null );
        mTermsAndConditionsView.setError( null );

        // Store values at the time of the register attempt.
        String gender = mGenderView.getText().toString();
        String yearofbirth = mYearOfBirthView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel records any failure; focusView and inError keep the first failing field in form
        // order: gender, year, e-mail, password, terms. For example, an empty gender and an
        // invalid e-mail mark both fields, but focus and inError point at gender.
        boolean cancel = false;
        View focusView = null;
        String inError = "";

        // Check for a valid gender.
        if ( TextUtils.isEmpty( gender ) )
        {
            mGenderView.setError( getString( R.string.error_field_required ) );
            focusView = mGenderView;
            // Each check sets inError only while it is still empty, so later failures never
            // overwrite the first field's name.
            inError = inError.matches( "" ) ? "gender" : inError;
            cancel = true;
        }

        // Check for a valid year-of-birth.
        if ( TextUtils.isEmpty( yearofbirth ) )
        {
            mYearOfBirthView.setError( getString( R.string.error_field_required ) );
            // The same first-failure rule applies to focus; every later check uses this
            // conditional form.
            focusView = ( focusView == null ) ? mYearOfBirthView : focusView;
            inError = inError.matches( "" ) ? "yearofbirth" : inError;
            cancel = true;
        }

        // Check for a valid email address.
        if ( TextUtils.isEmpty( email ) )
        {
            mEmailView.setError( getString( R.string.error_field_required ) );
            focusView = ( focusView == null ) ? mEmailView : focusView;
            inError = inError.matches( "" ) ? "email" : inError;
            cancel = true;
        }
        else if ( !Utility.isValidEmail( email ) )
        {
            // A non-empty address that Utility.isValidEmail rejects gets the invalid-email message
            // instead of the required-field one.
            mEmailView.setError( getString( R.string.error_invalid_email ) );
            focusView = ( focusView == null ) ? mEmailView : focusView;
            inError = inError.matches( "" ) ? "email" : inError;
            cancel = true;
        }

        // Check for a valid password.
        if ( TextUtils.isEmpty( password ) )
        {
            mPasswordView.setError( getString( R.string.error_field_required ) );
            focusView = ( focusView == null ) ? mPasswordView : focusView;
            inError = inError.matches( "" ) ? "password" : inError;
            cancel = true;
        }
        else
        {
            try
            {
                // validate signals a rule violation by throwing; any exception is caught and its
                // message is shown as the field error.
                mPasswordValidator.validate( password );
            }
            catch ( Exception e ) {
                mPasswordView.setError( e.getMessage() );
                focusView = ( focusView == null ) ? mPasswordView : focusView;
                inError = inError.matches( "" ) ? "password" : inError;
                cancel = true;
            }
        }

        // Check for accepted terms and conditions
        if ( !mTermsAndConditionsView.isChecked() )
        {
            // The checkbox gets the required-field error and is the focus target only when every
            // field above passed.
            mTermsAndConditionsView.setError( getString( R.string.error_field_required ) );
            focusView = ( focusView == null ) ? mTermsAndConditionsView : focusView;
            inError = inError.matches( "" ) ? "terms_and_conditions" : inError;
            cancel = true;
        }

        if ( cancel )
        {
            // Sets the suppress flag when the first failure is a picker field, so requestFocus
            // below moves to that field without opening its dialog; otherwise both flags are set
            // to false.
            mPreventShowGenderDialogOnFocus = inError.matches( "gender" );
            mPreventShowYearOfBirthPickerOnFocus = inError.matches( "yearofbirth" );
            // There was an error; don't attempt to register and focus the first
            // form field with an error.
            focusView.requestFocus();
            // The keyboard is hidden after the focus change, since requestFocus on a text field
            // such as e-mail may bring it up.
            hideKeyboard();
        }
        else if ( Utility.isOnline( mContext ) )
        {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress( true );
            // The field values are copied into the task on the UI thread, so the worker never
            // reads views; the form is hidden behind the progress view first.
            mRegisterTask = new RegisterTask( gender , yearofbirth , email , password );
            mRegisterTask.execute((Void) null);
        }
        else
        {
            // Offline, the form stays as it is, no task is created and a centered toast says there
            // is no network.
            Utility.showToastTextCentered(
                    mContext ,
                    mContext.getResources().getString( R.string.txt_no_network ) ,
                    Toast.LENGTH_LONG
            );
        }
    }

    /*
     * Shows the progress UI and hides the register form.
     */
    private void showProgress( final boolean show )
    {
        // Sets visibility at once and again in each onAnimationEnd, so the final state holds after
        // the alpha fade over the system's short animation time; false shows the form and hides
        // the spinner.
        int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

        mFormView.setVisibility( show ? View.GONE : View.VISIBLE );
        mFormView.animate().setDuration( shortAnimTime ).alpha(
                show ? 0 : 1 ).setListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                mFormView.setVisibility( show ? View.GONE : View.VISIBLE );
            }
        } );

        mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
        mProgressView.animate().setDuration( shortAnimTime ).alpha(
                show ? 1 : 0 ).setListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
            }
        } );
    }

    /**
     * Represents an asynchronous registration task used to register
     * the user.
     */
    public class RegisterTask
            extends AsyncTask< Void , Void , JSONObject >
    {

        /**
         * Snapshot of the form values made when the task was created; later edits to the form do
         * not change what is sent.
         */
        private String mGender;
        private String mYearOfBirth;
        private String mEmail;
        private String mPassword;

        RegisterTask( String gender , String yearofbirth , String email , String password )
        {
            mGender = gender;
            mYearOfBirth = yearofbirth;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected JSONObject doInBackground( Void... params )
        {
            try
            {
                // Runs on a worker thread; whatever JSON register returns is passed straight to
                // onPostExecute.
                return mApi.register( mGender , mYearOfBirth , mEmail , mPassword );
            }
            catch ( Exception e )
            {
                // Any exception is logged with its class and message, and the task yields null,
                // which onPostExecute shows as a general error.
                Log.e( LOG_TAG , "RegisterTask.doInBackground() => " + e.getClass() + ":" + e.getMessage() );
            }
            return null;
        }

        @Override
        protected void onPostExecute( final JSONObject json_object )
        {
            // Cleared before anything else so a new attemptRegister can start even if the result
            // below is an error.
            mRegisterTask = null;
            showProgress(false);

            if ( json_object == null )
            {
                mErrorView.setText(
                        mContext.getResources().getString( R.string.txt_error_occurred ) );
            }
            else
            {
                // Only a status equal to "error" counts as a failure, shown as the error text,
                // colon and server msg on one line; any other status value is taken as success. A
                // missing status or msg key throws JSONException.
                try
                {
                    // If status is error then error
                    if ( json_object.getString( "status" ).matches( "error" ) )
                    {
                        mErrorView.setText(
                                String.format(
                                        "%s%s %s" ,
                                        mContext.getResources().getString( R.string.txt_error_occurred ) ,
                                        mContext.getResources().getString( R.string.txt_colon ) ,
                                        json_object.getString( "msg" )
                                )
                        );
                    }
                    // Registered; continue to the login screen
                    else
                    {
                        // The "justRegistered" extra tells LoginActivity the user arrived from a
                        // completed registration.
                        Intent intent_to_login_activity = new Intent( mContext , LoginActivity.class );
                        intent_to_login_activity.putExtra( "justRegistered" , "yes" );
                        startActivity( intent_to_login_activity );
                        // Finishing removes this screen, so going back from the login screen does
                        // not return to the filled-in form.
                        finish();
                    }
                }
                catch ( JSONException e )
                {
                    // Unreadable responses show the general error text and colon, then the JSON
                    // parser's message on its own line.
                    mErrorView.setText(
                            String.format(
                                    "%s%s\n%s" ,
                                    mContext.getResources().getString( R.string.txt_error_occurred ) ,
                                    mContext.getResources().getString( R.string.txt_colon ) ,
                                    e.getMessage()
                            )
                    );
                }

            }
        }

        @Override
        protected void onCancelled()
        {
            // On cancel the same reset as on completion runs, without touching the error view.
            mRegisterTask = null;
            showProgress( false );
        }

    }

    /**
     * Built in onCreate and used only by RegisterTask.
     */
    private ACEApi mApi;

    private final String LOG_TAG = "RegisterActivity";
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private SimpleDateFormat mDateFormatter;

    /**
     * Null whenever no registration request is running; attemptRegister uses this as its busy
     * check.
     */
    private RegisterTask mRegisterTask = null;

    private EditText mGenderView;
    private TextInputLayout mGenderViewCtr;
    /**
     * True means the next focus gain on gender must not open the gender dialog; the field's
     * focus-loss handler resets it to false.
     */
    private boolean mPreventShowGenderDialogOnFocus = true;

    private EditText mYearOfBirthView;
    private TextInputLayout mYearOfBirthViewCtr;
    /**
     * Same role as the gender flag, for the year-of-birth picker, but it starts false.
     */
    private boolean mPreventShowYearOfBirthPickerOnFocus = false;

    private EditText mEmailView;
    private TextInputLayout  mEmailViewCtr;

    private EditText mPasswordView;
    private TextInputLayout mPasswordViewCtr;
    private PasswordValidator mPasswordValidator;

    private CheckBox mTermsAndConditionsView;

    private Button mSubmitButton;

    private TextView mBackToStartLink;

    private View mProgressView;
    private View mFormView;
    private TextView mErrorView;

}
