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
 * A page of text like PrivacyStatementActivity: ColofonActivity, DisclaimerActivity and
 * InfoActivity each name their text, and the manifest gives each its title.
 */
public abstract class TextPageActivity extends AppCompatActivity {
	private final String LOG_TAG = TextPageActivity.class.getSimpleName();
	private TextView mPageTxt;

	/**
	 * @return the string resource of the page's HTML text
	 */
	protected abstract int getPageTxtResID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait before the layout is set, and tablets keep free rotation.
		boolean isTablet      = getApplicationContext().getResources().getBoolean(R.bool.isTablet);
		if( ! isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_text_page);

		Toolbar toolbar       = (Toolbar) findViewById(R.id.text_page_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPageTxt = (TextView) findViewById(R.id.text_page_txt);
		// The page text is HTML; from API 24, fromHtml takes a flags argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mPageTxt.setText(Html.fromHtml(getString(getPageTxtResID()), Html.FROM_HTML_MODE_LEGACY));
		} else {
			mPageTxt.setText(Html.fromHtml(getString(getPageTxtResID())));
		}
		Linkify.addLinks(mPageTxt, Linkify.ALL);
		mPageTxt.setMovementMethod(LinkMovementMethod.getInstance());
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
