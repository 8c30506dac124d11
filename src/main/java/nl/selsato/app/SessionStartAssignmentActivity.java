package nl.selsato.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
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
import nl.selsato.app.loaders.ACEAssignmentAdapter;
import nl.selsato.app.loaders.ACEAssignmentLoader;
import nl.selsato.app.model.ACEAssignment;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

/**
 * This class holds the logic and event-listeners for the Assignment-selection activity
 * of the session plugin for study mode.
 */

public class SessionStartAssignmentActivity extends AppCompatActivity {

    private ImageView mProgressIconAssignment, mProgressIconStrategy, mProgressIconStart;
    private Context mContext;
    private ACEDBHelper mDbHelper;
    private ACEAssignmentAdapter mACEAssignmentAdapter;
    private GridView mGridViewAssignment;
    private LinearLayout mBtnPreviousContainer, mBtnNextContainer, mContentContainerView;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private long mSelectedAssignmentRowID;
    private Toolbar mToolbar;
    private static final String LOG_TAG = SessionStartAssignmentActivity.class.getSimpleName();
    /**
     * Constant values for the assignment loader ID
     */
    private final int ASSIGNMENT_LOADER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_start_assignment);

        // Initialize application context, the database helper object, and some reference object.
        mContext = getApplicationContext();
        mDbHelper = new ACEDBHelper(mContext);
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            // If device is not a tablet then lock the screen into portrait mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Find and set up the toolbar for this activity
        mToolbar = (Toolbar) findViewById(R.id.session_start_assignment_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Allow activity to draw under status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Set background of header for study mode
        mToolbar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.header_study));

        // Find and assign the progress icons
        mProgressIconAssignment = (ImageView) findViewById(R.id.session_start_assignment_progress_icon_assignment);
        mProgressIconStrategy = (ImageView) findViewById(R.id.session_start_assignment_progress_icon_strategy);
        mProgressIconStart = (ImageView) findViewById(R.id.session_start_assignment_progress_icon_start);
        // Set the colors of the progress icons to grey
        mProgressIconStrategy.setColorFilter(ContextCompat.getColor(mContext,
                R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
        // Only the assignment step can be lit on this screen; the strategy and start steps are
        // always grey here.
        mProgressIconStart.setColorFilter(ContextCompat.getColor(mContext,
                R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
        // Prepare the assignment adapter
        mACEAssignmentAdapter = new ACEAssignmentAdapter(
                mContext,
                R.layout.activity_session_start_assignment,
                new ArrayList<ACEAssignment>(0),
                R.color.colorAccentStudy,
                R.color.colorInactive,
                true);

        // A row ID of 0 means no assignment has been chosen yet. The first assignment by sort
        // order is stored only as a provisional choice, so the assignment icon stays grey. This
        // block must run before any getAssignment() call below, so those calls see the row ID it
        // sets.
        if (mActiveSession.getAssignmentRowID() == 0) {
            // Determine whether an assignment is already selected. If not, set
            // the first assignment as the selected one for now.
            ACEAssignment firstAssignmentObj = mDbHelper.mDBAssignment.getFirstAssignment(
                    "sort", "asc");
            // The choice is written to the session object shared through the application, so later
            // steps see it without it being passed in an Intent.
            mActiveSession.setAssignmentRowID(firstAssignmentObj.getRowID());
            mProgressIconAssignment.setColorFilter(ContextCompat.getColor(mContext,
                    R.color.colorInactive), PorterDuff.Mode.MULTIPLY);
        } else {
            // Set The colors of the assignment progress icon to active color
            mProgressIconAssignment.setColorFilter(ContextCompat.getColor(mContext,
                    R.color.colorAccentStudy), PorterDuff.Mode.MULTIPLY);
        }
        // Set assignment ID for the adapter
        mACEAssignmentAdapter.setAssignmentID(mActiveSession.getAssignment().getID());

        // Get the first strategy object for the initial assignment
        ACEStrategy firstStrategyObj = mDbHelper.mDBStrategy.getFirstStrategy(
                mActiveSession.getAssignment().getID(), "sort", "asc");
        // Assign the bitmaps to the progress icons
        mProgressIconAssignment.setImageBitmap(Utility.decodeSampledBitmapFromFile(
                mContext,
                "assignments/" + mActiveSession.getAssignment().getImgFileName(),
                80, 80));
        // The strategy icon previews the first strategy of the current assignment but stays grey.
        // The strategy row ID itself is left untouched here.
        mProgressIconStrategy.setImageBitmap(Utility.decodeSampledBitmapFromFile(
                mContext,
                "strategies/" + firstStrategyObj.getImgFileName(),
                80, 80));

        // Set-up OnClickListener for the strategy progress icon in order to go from 'Assignment'
        // to 'Strategy' directly when clicking this icon.
        mProgressIconStrategy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the strategy icon behaves the same as swiping left or pressing the next
                // button.
                goNext();
            }
        });

        // Set-up OnClickListener for the 'start session' progress icon in order to go from
        // 'Assignment' directly to the 'Set-goal' activity when clicking this icon.
        mProgressIconStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This skips strategy selection, so goSetGoal() must make sure a strategy row ID
                // exists first.
                goSetGoal();
            }
        });

        // Setting up and populating the layout.
        mGridViewAssignment = (GridView) findViewById(R.id.session_start_assignment_grid);
        // The empty view is shown whenever the adapter has no items, including before the loader
        // has delivered its first result.
        mGridViewAssignment.setEmptyView(findViewById(R.id.session_start_assignment_grid_empty));
        mGridViewAssignment.setFastScrollEnabled(true);
        mGridViewAssignment.setAdapter(mACEAssignmentAdapter);
        mGridViewAssignment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // When the the grid items are clicked the next step will be called
                // with respect to data for the selected assignment.

                // Get item from adapter
                ACEAssignment assignmentObj = mACEAssignmentAdapter.getItem(position);
                // Overwrites any earlier choice, including the provisional first assignment set in
                // onCreate.
                mActiveSession.setAssignmentRowID(assignmentObj.getRowID());
                // Start strategy selection activity
                Intent intent = new Intent(mContext, SessionStartStrategyActivity.class);
                startActivity(intent);
                // Moving forward slides in from the right; going back uses the mirrored
                // animations.
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Setting up the previous and next scrolling/clicking containers.
        mBtnPreviousContainer = (LinearLayout) findViewById(R.id.session_start_assignment_previous_container);
        mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);
        mBtnNextContainer = (LinearLayout) findViewById(R.id.session_start_assignment_next_container);
        mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);

        // Setting up the swipe listeners on the content container view
        mContentContainerView = (LinearLayout) findViewById(R.id.session_start_assignment_container);
        mContentContainerView.setOnTouchListener(mSwipeListener);
        // The grid handles its own touches, so they do not reach the container's listener. The
        // grid therefore needs its own swipe listener to keep left and right swipes working over
        // the items.
        mGridViewAssignment.setOnTouchListener(mSwipeListenerGridView);

        // Initializing the assignment loader incl. a bundle to pass
        // the selected assignment row ID to the loader.
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreateLoader. The value is the row ID, stored
        // under the name "assignmentID".
        bundle.putLong("assignmentID", mActiveSession.getAssignmentRowID());
        // restartLoader drops any earlier loader with this ID, so the new bundle is always used.
        // forceLoad() starts the load right away instead of leaving it to the loader's own start
        // logic.
        getSupportLoaderManager().restartLoader(ASSIGNMENT_LOADER, bundle, assignmentLoaderListener)
                .forceLoad();
    }

    /**
     * Set up touch listener to when clicking on the the previous button.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious =
            new OnSwipeOrClickTouchListener(mContext) {
        public void onSwipeRight() {
            // Swiping right or tapping the previous button both go back.
            goPrevious();
        }
        public void onClick() {
            goPrevious();
        }
    };

    /**
     * Set up touch listener to when clicking on the the next button.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext =
            new OnSwipeOrClickTouchListener(mContext) {
        public void onSwipeLeft() {
            // Swiping left or tapping the next button both go forward.
            goNext();
        }
        public void onClick() {
            goNext();
        }
    };

    /**
     * Set up onSwipeRight event to be called when swiping right and start
     * MainActivity
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }

        public void onSwipeLeft() {
            goNext();
        }
    };

    /**
     * Set up onSwipeRight event to be called when swiping right and start
     * MainActivity
     */
    private OnSwipeTouchListenerGridView mSwipeListenerGridView = new OnSwipeTouchListenerGridView(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }

        public void onSwipeLeft() {
            goNext();
        }
    };

    /**
     * Starts MainActivity with the backward slide animation. This activity is not finished here.
     */
    public void goPrevious() {
        // Go to previous activity: MainActivity
        Intent intentMain = new Intent(mContext, MainActivity.class);
        startActivity(intentMain);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void goNext() {
        // Go to next activity: strategy selection activity
        Intent intentStrategy = new Intent(mContext, SessionStartStrategyActivity.class);
        startActivity(intentStrategy);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void goSetGoal() {
        // A strategy row ID of 0 means no strategy has been chosen. The first strategy of the
        // current assignment, by sort order, is used so the goal step always has one.
        if (mActiveSession.getStrategyRowID() == 0) {
            // If no strategy is already selected, set the first strategy as the selected one
            // for now.
            ACEStrategy firstStrategyObj = mDbHelper.mDBStrategy.getFirstStrategy(
                    mActiveSession.getAssignment().getID(), "sort", "asc");
            mActiveSession.setStrategyRowID(firstStrategyObj.getRowID());
        }
        Intent intentGoal = new Intent(mContext, SessionStartGoalActivity.class);
        startActivity(intentGoal);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    // Create assignments based on assignment list loader
    private LoaderManager.LoaderCallbacks<ArrayList<ACEAssignment>> assignmentLoaderListener =
            new LoaderManager.LoaderCallbacks<ArrayList<ACEAssignment>>() {
        @Override
        public Loader<ArrayList<ACEAssignment>> onCreateLoader(int loaderID, Bundle argsBundle) {
            // Each (re)start builds a fresh loader from the bundle passed to restartLoader.
            return new ACEAssignmentLoader(mContext, mDbHelper, argsBundle.getLong("assignmentID"));
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<ACEAssignment>> loader, ArrayList<ACEAssignment> assignments) {
            // The adapter's data is replaced wholesale. notifyDataSetChanged() is needed for the
            // grid to redraw with it.
            mACEAssignmentAdapter.setData(assignments);
            mACEAssignmentAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<ACEAssignment>> loader) {
            // Clear existing data.
            mACEAssignmentAdapter.setData(new ArrayList<ACEAssignment>());
            // An empty list is set rather than null, so the adapter still has data to report while
            // holding none from the discarded loader.
            mACEAssignmentAdapter.notifyDataSetChanged();
        }
    };
}
