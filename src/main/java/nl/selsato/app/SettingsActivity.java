package nl.selsato.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Settings screen: the preferences of R.xml.pref_general, each with its current value as its
 * summary. The timer type and maximum session time are read from the default SharedPreferences
 * by the screens that use them.
 */
public class SettingsActivity extends AppCompatActivity {
	private final String LOG_TAG = SettingsActivity.class.getSimpleName();
	private Context mContext;
	private SelsaTo mSelsaTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		// Phones are locked to portrait, tablets keep free rotation.
		if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The read-only entries (app version, member e-mail) show what SelsaTo writes, so they are
		// brought up to date before the preferences are shown.
		mSelsaTo = (SelsaTo) mContext.getApplicationContext();
		mSelsaTo.updateReadOnlyPreferences(mContext);

		// On a recreate the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_content, new GeneralPreferenceFragment())
					.commit();
		}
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
	 * Back to the screen that opened the settings
	 */
	public void backToOverview() {
		super.onBackPressed();
	}

	/**
	 * Shows a preference's value as its summary: a list preference shows the entry of its value,
	 * every other preference the value itself. Returning true lets the new value be stored.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = (value == null) ? "" : value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : stringValue);
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds each preference in the group, and in its sub groups, to the summary listener and shows
	 * its stored value at once.
	 */
	private static void bindPreferenceSummariesToValues(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				bindPreferenceSummariesToValues((PreferenceGroup) preference);
			} else if (preference.getKey() != null) {
				preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
				sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
						PreferenceManager.getDefaultSharedPreferences(preference.getContext())
								.getAll().get(preference.getKey()));
			}
		}
	}

	/**
	 * The general preferences from R.xml.pref_general.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			bindPreferenceSummariesToValues(getPreferenceScreen());
		}
	}
}
