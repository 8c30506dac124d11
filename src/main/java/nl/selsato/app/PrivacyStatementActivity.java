/*
 * Shows a privacy statement held as an HTML string resource, with its web addresses and other
 * link-like text clickable, and returns to the previous screen through the toolbar's up button.
 * Phones are held in portrait; tablets may rotate.
 */
package nl.selsato.app;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrivacyStatementActivity extends AppCompatActivity {
	private final String LOG_TAG = PrivacyStatementActivity.class.getSimpleName();
	private TextView mPrivacyStatementTxtAlgemeen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The isTablet resource flag decides the orientation lock; it is requested before
		// setContentView so the layout is inflated in the locked orientation.
		boolean isTablet      = getApplicationContext().getResources().getBoolean(R.bool.isTablet);
		if( ! isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_privacy_statement);

		Toolbar toolbar       = (Toolbar) findViewById(R.id.toolbar_privacy_statement);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPrivacyStatementTxtAlgemeen = (TextView) findViewById(R.id.privacy_statement_txt_algemeen);
		// From Android N the mode-taking fromHtml is used with legacy mode; older versions only
		// have the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mPrivacyStatementTxtAlgemeen.setText(Html.fromHtml(getString(R.string.page_privacy_statement_txt_algemeen), Html.FROM_HTML_MODE_LEGACY));
		} else {
			mPrivacyStatementTxtAlgemeen.setText(Html.fromHtml(getString(R.string.page_privacy_statement_txt_algemeen)));
		}
		// Linkify turns matching plain text into links, and LinkMovementMethod is needed for taps
		// on those spans to open them.
		Linkify.addLinks(mPrivacyStatementTxtAlgemeen, Linkify.ALL);
		mPrivacyStatementTxtAlgemeen.setMovementMethod(LinkMovementMethod.getInstance());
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
				// The toolbar's up arrow behaves exactly like the back button.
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

}
