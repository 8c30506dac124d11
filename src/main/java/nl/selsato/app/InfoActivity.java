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
 * Info page: how the app is used.
 */
public class InfoActivity extends AppCompatActivity {
	private final String LOG_TAG = InfoActivity.class.getSimpleName();
	private TextView mInfoTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait before the layout is set, and tablets keep free rotation.
		boolean isTablet      = getApplicationContext().getResources().getBoolean(R.bool.isTablet);
		if( ! isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_info);

		Toolbar toolbar       = (Toolbar) findViewById(R.id.toolbar_info);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mInfoTxt = (TextView) findViewById(R.id.info_txt);
		// The page text is HTML; from API 24, fromHtml takes a flags argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mInfoTxt.setText(Html.fromHtml(getString(R.string.page_info_txt), Html.FROM_HTML_MODE_LEGACY));
		} else {
			mInfoTxt.setText(Html.fromHtml(getString(R.string.page_info_txt)));
		}
		Linkify.addLinks(mInfoTxt, Linkify.ALL);
		// Without LinkMovementMethod the links would be styled but not clickable.
		mInfoTxt.setMovementMethod(LinkMovementMethod.getInstance());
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
