/*
 * Builds the app's main screen: a toolbar, a pager of study, session log, task and (for member
 * type 2 only) challenge pages, and one of two bottom bars. The pager and the bar drive each
 * other: a tab tap sets the pager's page, and a page change re-skins the tabs, selects the
 * matching tab and retitles the toolbar. The mPrevPosition field remembers which tab is currently
 * drawn as active. A launching intent can pick the first page, and for page 1 it can pass a
 * session row ID on to the pager adapter.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import nl.selsato.app.display.CustomViewPager;
import nl.selsato.app.fragment.AssignmentContainerFragment;
import nl.selsato.app.fragment.ChallengeFragment;
import nl.selsato.app.fragment.SessionContainerFragment;
import nl.selsato.app.fragment.StudyFragment;
import nl.selsato.app.loaders.ACEViewPagerAdapter;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;

public class MainActivity extends AppCompatActivity {
	private final String LOG_TAG = MainActivity.class.getSimpleName();
	private SelsaTo mSelsaTo;
	private ACEMember mActiveMember;
	private ACESession mActiveSession;
	private BottomBar mBottomBar;
	private BottomBar mBottomBarStandard;
	private BottomBar mBottomBarGamified;
	private Context mContext;
	private FragmentManager mFragmentManager;
	private TextView mTitle;
	private Toolbar mToolbar;
	private SharedPreferences mPrefs;
	private Resources mResources;
	private ACEViewPagerAdapter mViewPagerAdapter;
	private CustomViewPager mViewPager;
	StudyFragment mStudyFragment;
	SessionContainerFragment mSessionFragment;
	AssignmentContainerFragment mAssignmentContainerFragment;
	ChallengeFragment mChallengeFragment;

	/**
	 * Index of the tab currently drawn with its active background, so the next page change knows
	 * which tab to reset; it starts at 0 to match the initial tab skins set at the end of
	 * onCreate.
	 */
	int mPrevPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext             = getApplicationContext();
		mResources           = getResources();
		mFragmentManager     = getSupportFragmentManager();
		mPrefs               = PreferenceManager.getDefaultSharedPreferences(mContext);

		// With readAgain false, the defaults from pref_general are written only the first time
		// this runs, so values the user has already changed are kept.
		PreferenceManager.setDefaultValues(mContext, R.xml.pref_general, false);

		// The application context must be an SelsaTo, or this cast throws.
		mSelsaTo    = (SelsaTo) mContext.getApplicationContext();
		mSelsaTo.updateReadOnlyPreferences(mContext);
		mActiveMember        = mSelsaTo.getActiveMember();
		mActiveSession       = mSelsaTo.getActiveSession();

		mToolbar             = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mTitle               = (TextView) findViewById(R.id.toolbar_title);

		Window window        = getWindow();
		// A translucent status bar lets the layout draw underneath the system status bar.
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		mViewPager           = (CustomViewPager) findViewById(R.id.viewpager);
		Bundle bundle        = new Bundle();
		int forcePage        = 0;
		Intent intent        = getIntent();
		// An intent without "forcePage" opens page 0; the session row ID is only copied into the
		// adapter bundle when forcePage is 1, the session log page, and is otherwise dropped.
		if(intent.hasExtra("forcePage")) {
			forcePage        = intent.getIntExtra("forcePage",0);
			if( forcePage == 1 ) {
				if(intent.hasExtra("sessionRowID")) {
					bundle.putLong("sessionRowID", intent.getLongExtra("sessionRowID",0));
				}
			}
		}

		// navigation in Bottom Bar; member type 2 is the gamified variant
		mBottomBarStandard = (BottomBar) findViewById(R.id.bottomBar);
		mBottomBarGamified = (BottomBar) findViewById(R.id.bottomBarGamified);
		// Both bars exist in the layout; the one kept in mBottomBar is the one shown, the other is
		// set to GONE, and every later tab call goes through mBottomBar.
		mBottomBar         = mActiveMember.getType() == 2 ? mBottomBarGamified : mBottomBarStandard;
		mBottomBarStandard.setVisibility(mActiveMember.getType() == 2 ? View.GONE : View.VISIBLE);
		mBottomBarGamified.setVisibility(mActiveMember.getType() == 2 ? View.VISIBLE : View.GONE);

		mViewPagerAdapter      =  new ACEViewPagerAdapter(getSupportFragmentManager(), bundle);

		mStudyFragment         = new StudyFragment();
		mSessionFragment       = new SessionContainerFragment();
		mAssignmentContainerFragment = new AssignmentContainerFragment();

		// The order of addFragment calls fixes the page indices (study 0, session 1, assignments
		// 2, challenges 3) that the tab switch, setBackgroundForMenuItem and setupActionBar all
		// rely on.
		mViewPagerAdapter.addFragment(mStudyFragment);
		mViewPagerAdapter.addFragment(mSessionFragment);
		mViewPagerAdapter.addFragment(mAssignmentContainerFragment);
		if(mActiveMember.getType() == 2) {
			mChallengeFragment   = new ChallengeFragment();
			mViewPagerAdapter.addFragment(mChallengeFragment);
		}

		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The previous tab is switched to the inactive skin before the new one is switched
				// on, then mPrevPosition is updated so the next change resets the right tab.
				setBackgroundForMenuItem(mPrevPosition, false);
				setBackgroundForMenuItem(position, true);
				mBottomBar.selectTabAtPosition(position);
				mPrevPosition = position;
				setupActionBar();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Sets the toolbar for the pager's current item before any tab is selected; the forced
		// page is only applied at the end of onCreate.
		setupActionBar();

		/**
		 * Add support to BottomBar
		 */
		mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelected(@IdRes int tabId) {
				// Maps each tab ID to its pager index; tab_challenges goes to 3, which exists only
				// when the challenge fragment was added for member type 2.
				switch (tabId) {
					case R.id.tab_study:
						mViewPager.setCurrentItem(0);
						break;
					case R.id.tab_challenges:
						mViewPager.setCurrentItem(3);
						break;
					case R.id.tab_log:
						mViewPager.setCurrentItem(1);
						break;
					case R.id.tab_tasks:
						mViewPager.setCurrentItem(2);
						break;
				}
			}
		});

		// Initial skins: tab 0 active and the rest inactive, matching mPrevPosition = 0; tab 3 is
		// only touched when the gamified bar with four tabs is in use.
		setBackgroundForMenuItem(0,true);
		setBackgroundForMenuItem(1,false);
		setBackgroundForMenuItem(2,false);
		if(mActiveMember.getType() == 2) {
			setBackgroundForMenuItem(3,false);
		}
		// Applies the page requested by the intent, or page 0 by default.
		mViewPager.setCurrentItem(forcePage);
	}

	/**
	 * Gives the tab at position its own drawable when active (0 study, 1 log, 2 tasks, 3 profile
	 * artwork) and the shared inactive drawable otherwise; position must be a tab index that
	 * exists in mBottomBar.
	 */
	private void setBackgroundForMenuItem(int position, boolean active) {
		int resID = 0;
		if( active ) {
			switch( position ) {
				case 0:
					resID = R.drawable.btn_study_with_padding;
					break;
				case 1:
					resID = R.drawable.btn_log_with_padding;
					break;
				case 2:
					resID = R.drawable.btn_tasks_with_padding;
					break;
				case 3:
					resID = R.drawable.btn_profile_with_padding;
					break;
			}

		} else {
			resID = R.drawable.btn_inactive_with_padding;
		}
		mBottomBar.getTabAtPosition(position).setBackground(ContextCompat.getDrawable(mContext, resID));
	}

	/**
	 * Picks the title string and toolbar background drawable from the pager's current index, using
	 * the same 0 to 3 order as the fragments.
	 */
	private void setupActionBar() {
		int item = mViewPager.getCurrentItem();

		String strTitle = "";
		int iconResID = 0;

		switch ( item ) {
			case 0:
				strTitle = getResources().getString(R.string.tab_study);
				iconResID = R.drawable.header_study;
				break;
			case 1:
				strTitle = getResources().getString(R.string.tab_log);
				iconResID = R.drawable.header_studylog;
				break;
			case 2:
				strTitle = getResources().getString(R.string.tab_tasks);
				iconResID = R.drawable.header_tasks;
				break;
			case 3:
				strTitle = getResources().getString(R.string.tab_challenges);
				iconResID = R.drawable.header_profile;
				break;
		}
		mToolbar.setBackground(ContextCompat.getDrawable(mContext, iconResID));
		mTitle.setText(strTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each overflow entry starts its activity on top of this one; after the switch the call
		// still falls through to the superclass, so its return value is what the menu receives.
		switch (item.getItemId()) {
			case R.id.action_overflow_profile:
				startActivity(new Intent(this, ProfileActivity.class));
				break;
			case R.id.action_overflow_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.action_overflow_colofon:
				startActivity(new Intent(this, ColofonActivity.class));
				break;
			case R.id.action_overflow_disclaimer:
				startActivity(new Intent(this, DisclaimerActivity.class));
				break;
			case R.id.action_overflow_privacy_statement:
				startActivity(new Intent(this, PrivacyStatementActivity.class));
				break;
			case R.id.action_overflow_info:
				startActivity(new Intent(this, InfoActivity.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
