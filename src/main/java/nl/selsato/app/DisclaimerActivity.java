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

/**
 * Disclaimer page.
 */
public class DisclaimerActivity extends AppCompatActivity {
	private final String LOG_TAG = DisclaimerActivity.class.getSimpleName();
	private TextView mDisclaimerTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait before the layout is set, and tablets keep free rotation.
		boolean isTablet      = getApplicationContext().getResources().getBoolean(R.bool.isTablet);
		if( ! isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_disclaimer);

		Toolbar toolbar       = (Toolbar) findViewById(R.id.toolbar_disclaimer);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDisclaimerTxt = (TextView) findViewById(R.id.disclaimer_txt);
		// The page text is HTML; from API 24, fromHtml takes a flags argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mDisclaimerTxt.setText(Html.fromHtml(getString(R.string.page_disclaimer_txt), Html.FROM_HTML_MODE_LEGACY));
		} else {
			mDisclaimerTxt.setText(Html.fromHtml(getString(R.string.page_disclaimer_txt)));
		}
		Linkify.addLinks(mDisclaimerTxt, Linkify.ALL);
		// Without LinkMovementMethod the links would be styled but not clickable.
		mDisclaimerTxt.setMovementMethod(LinkMovementMethod.getInstance());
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
	 * Back to the screen that opened this page
	 */
	public void backToOverview() {
		super.onBackPressed();
	}

}
