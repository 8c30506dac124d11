/*
 * Runs the strategy step of session setup. It shows the strategies for the session's assignment in
 * a grid, filled in the background by a loader. If the session arrives with strategy row id 0,
 * which the other steps set after an assignment change, the first strategy in ascending "sort"
 * order is chosen and the strategy icon stays inactive. Tapping a grid item stores its row id and
 * opens the strategy detail screen. Back clears the strategy and returns to the assignment step,
 * and forward goes to the goal step without any check.
 */
package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.display.OnSwipeTouchListenerGridView;
import nl.selsato.app.loaders.ACEStrategyAdapter;
import nl.selsato.app.loaders.ACEStrategyLoader;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

public class SessionStartStrategyActivity extends AppCompatActivity
{
	private final String LOG_TAG = SessionStartStrategyActivity.class.getSimpleName();
	private SelsaTo mSelsaTo;
	private ACEMember mActiveMember;
	private ACESession mActiveSession;

	private Context mContext;
	private ACEDBHelper mDbHelper;
	private Toolbar mToolbar;
	private GridView mGridViewStrategy;
	private ImageView mProgressIconAssignment, mProgressIconStrategy, mProgressIconStart;
	private LinearLayout mBtnPreviousContainer, mBtnNextContainer, mContentContainerView;
	private ACEStrategyAdapter mACEStrategyAdapter;

	/**
	 * This id ties restartLoader to strategyLoaderListener.
	 */
	private final int STRATEGY_LOADER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_start_strategy);
		mContext = getApplicationContext();
		mDbHelper = new ACEDBHelper(mContext);

		mSelsaTo = (SelsaTo) mContext.getApplicationContext();
		mActiveMember = mSelsaTo.getActiveMember();
		mActiveSession = mSelsaTo.getActiveSession();

		if(!mContext.getResources().getBoolean(R.bool.isTablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mToolbar = (Toolbar) findViewById(R.id.session_start_strategy_toolbar);
		setSupportActionBar(mToolbar);
		// Remove default title
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Now give the window a colorful background color
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		Drawable headerBackground = ContextCompat.getDrawable(mContext, R.drawable.header_study);
		mToolbar.setBackground(headerBackground);

		// The adapter starts with an empty list and is filled in onLoadFinished.
		mACEStrategyAdapter = new ACEStrategyAdapter(mContext, R.layout.fragment_assignment_overview, new ArrayList<ACEStrategy>(0), R.color.colorAccentStudy, R.color.colorInactive, true, false, mActiveMember.getType());

		mProgressIconAssignment = (ImageView) findViewById(R.id.session_start_strategy_progress_icon_assignment);
		mProgressIconStrategy = (ImageView) findViewById(R.id.session_start_strategy_progress_icon_strategy);
		mProgressIconStart = (ImageView) findViewById(R.id.session_start_strategy_progress_icon_start);

		// These are the default icon colors; the strategy icon is set again just below, depending
		// on whether a strategy was already chosen.
		mProgressIconAssignment.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
		mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
		mProgressIconStart.setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);

		if (mActiveSession.getStrategyRowID() == 0)
		{
			// This requires the assignment to have at least one strategy, since the result is used
			// without a null check.
			ACEStrategy strategy = mDbHelper.mDBStrategy.getFirstStrategy(mActiveSession.getAssignment().getID(), "sort", "asc");
			mActiveSession.setStrategyRowID(strategy.getRowID());

			mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext, R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
		}

		// This runs after the default choice above, so a new session already has a strategy row id
		// to mark in the grid.
		mACEStrategyAdapter.setStrategyID(mActiveSession.getStrategy().getID());

		mProgressIconAssignment.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "assignments/" + mActiveSession.getAssignment().getImgFileName(), 80, 80));
		mProgressIconStrategy.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext, "strategies/" + mActiveSession.getStrategy().getImgFileName(), 80, 80));

		mProgressIconAssignment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goPrevious();
			}
		});
		mProgressIconStrategy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goStrategyDetail();
			}
		});
		mProgressIconStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goSetGoal();
			}
		});

		mGridViewStrategy = (GridView) findViewById(R.id.session_start_strategy_grid);
		// The empty view is shown while the adapter holds no items, which includes the time before
		// the first load finishes.
		mGridViewStrategy.setEmptyView(findViewById(R.id.session_start_strategy_grid_empty));

		mGridViewStrategy.setFastScrollEnabled(true);

		mGridViewStrategy.setAdapter(mACEStrategyAdapter);
		mGridViewStrategy.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ACEStrategy clickedStrategy = mACEStrategyAdapter.getItem(position);
				// The session's selection is updated before the detail screen opens, so that
				// screen can read it from the session.
				mActiveSession.setStrategyRowID(clickedStrategy.getRowID());

				goStrategyDetail();
			}
		});

		mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_start_strategy_previous_container);
		mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);

		mBtnNextContainer = (LinearLayout) findViewById(R.id.session_start_strategy_next_container);
		mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);

		mContentContainerView = (LinearLayout) findViewById(R.id.session_start_strategy_container);
		mContentContainerView.setOnTouchListener(mSwipeListener);
		// The grid has its own swipe listener, so swipes over the grid also move back or forward.
		mGridViewStrategy.setOnTouchListener(mSwipeListenerGridView);

		Bundle args = new Bundle();
		args.putLong("assignmentID", mActiveSession.getAssignment().getID());
		// The assignment id selects which strategies to load. Both values travel in the bundle
		// that onCreateLoader reads.
		args.putLong("strategyID", 0);
		// restartLoader drops any earlier loader with this id. forceLoad starts the load right
		// away rather than waiting for the loader to start on its own.
		getSupportLoaderManager().restartLoader(STRATEGY_LOADER, args, strategyLoaderListener).forceLoad();

	}

	//region Implementation

	private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext)
	{
		public void onClick()
		{
			goPrevious();
		}

		public void onSwipeRight()
		{
			goPrevious();
		}
	};

	private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext)
	{
		public void onClick()
		{
			goNext();
		}

		public void onSwipeLeft()
		{
			goNext();
		}
	};

	private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext)
			{
				public void onSwipeRight()
				{
					goPrevious();
				}

				public void onSwipeLeft()
				{
					goNext();
				}
			};

	private OnSwipeTouchListenerGridView mSwipeListenerGridView = new OnSwipeTouchListenerGridView(mContext)
	{
		public void onSwipeRight()
		{
			goPrevious();
		}

		public void onSwipeLeft()
		{
			goNext();
		}
	};

	/**
	 * Goes back to the assignment step.
	 */
	public void goPrevious()
	{
		// Clearing the row id makes this screen choose the first strategy again when it is
		// reopened, possibly for a different assignment.
		mActiveSession.setStrategyRowID(0);
		Intent intent = new Intent(mContext, SessionStartAssignmentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * Goes forward to the goal step.
	 */
	public void goNext()
	{
		Intent intent = new Intent(mContext, SessionStartGoalActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	/**
	 * Opens the detail screen for the strategy now stored in the session.
	 */
	public void goStrategyDetail()
	{
		Intent intent = new Intent(mContext, SessionStartStrategyDetailActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	/**
	 * Reached from the start progress icon; it opens the same goal step as goNext.
	 */
	public void goSetGoal()
	{
		Intent intent = new Intent(mContext, SessionStartGoalActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}
	//endregion Implementation

	private LoaderManager.LoaderCallbacks<ArrayList<ACEStrategy>> strategyLoaderListener = new LoaderManager.LoaderCallbacks<ArrayList<ACEStrategy>>()
	{
		@Override
		public Loader<ArrayList<ACEStrategy>> onCreateLoader(int id, Bundle args)
		{
			// The loader is built only from the bundle given to restartLoader in onCreate.
			return new ACEStrategyLoader(mContext, mDbHelper, args.getLong("assignmentID"), args.getLong("strategyID"), false);
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<ACEStrategy>> loader, ArrayList<ACEStrategy> data)
		{
			// The adapter's list is replaced with the loaded strategies, then the grid is told to
			// redraw.
			mACEStrategyAdapter.setData(data);
			mACEStrategyAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<ACEStrategy>> loader)
		{
			// On reset the adapter gets an empty list, so it stops holding the loader's data.
			mACEStrategyAdapter.setData(new ArrayList<ACEStrategy>());
			mACEStrategyAdapter.notifyDataSetChanged();
		}
	};


}
