/*
 * Builds two grids, assignments and strategies, each backed by an adapter that starts with an
 * empty list and is filled by its own loader. The chosen assignment's ID is kept in the parent
 * AssignmentContainerFragment, not here. It therefore survives while a strategy detail replaces
 * this fragment, and onCreateView reads it back into both adapters. Tapping an assignment writes
 * the new ID to the container and redraws both grids. Tapping a strategy hands its row ID to the
 * container, which switches fragments. This fragment must be a child of
 * AssignmentContainerFragment, because getParentFragment() is cast to that class.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import nl.selsato.app.R;
import nl.selsato.app.SelsaTo;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.loaders.ACEAssignmentAdapter;
import nl.selsato.app.loaders.ACEAssignmentLoader;
import nl.selsato.app.loaders.ACEStrategyAdapter;
import nl.selsato.app.loaders.ACEStrategyLoader;
import nl.selsato.app.model.ACEAssignment;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACEStrategy;

/**
 * Overview of the tasks tab: all assignments and all strategies. Tapping an assignment chooses
 * it and highlights the strategies available for it; tapping a strategy opens its details in the
 * container.
 */
public class AssignmentOverviewFragment extends Fragment {

    private final String LOG_TAG = AssignmentOverviewFragment.class.getSimpleName();

    private Context mContext;
    /**
     * One helper is made per created view and shared by both loaders through onCreateLoader.
     */
    private ACEDBHelper mDbHelper;
    private View mRootView;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    /**
     * Holds the shared mSelectedAssignmentID that both tap handlers and reloadUI read or write,
     * and performs the fragment switch to strategy details.
     */
    private AssignmentContainerFragment mContainer;
    private ACEAssignmentAdapter mACEAssignmentAdapter;
    private ACEStrategyAdapter mACEStrategyAdapter;
    private GridView mGridViewAssignment;
    private GridView mGridViewStrategy;

    /** Loaders */
    private final int ASSIGNMENT_LOADER = 1;
    /**
     * Both loaders live in the same LoaderManager, so their IDs must differ; restartLoader with a
     * reused ID would replace the other grid's loader.
     */
    private final int STRATEGY_LOADER = 2;

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        /* Init context */
        mContext = getContext();

        /* And database reference */
        mDbHelper = new ACEDBHelper(mContext);

        /* Inflate the fragment. */
        mRootView = inflater.inflate(
                R.layout.fragment_assignment_overview,
                container,
                false);

        /* Active member: its type decides whether strategies show stars */
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        // The cast relies on the application object being SelsaTo; the member's type is passed to
        // the strategy adapter below.
        mActiveMember = mSelsaTo.getActiveMember();

        /* The container keeps the chosen assignment while strategy details are shown */
        mContainer = (AssignmentContainerFragment) getParentFragment();

        /* Create adapters: the chosen assignment is highlighted, and so are the strategies
         * available for it */
        mACEAssignmentAdapter = new ACEAssignmentAdapter(mContext,
                R.layout.fragment_assignment_overview,
                new ArrayList<ACEAssignment>(0),
                R.color.colorAccentStudy,
                R.color.colorInactive,
                true);
        // Setting the ID before any data arrives means the first load already draws with the
        // container's choice; 0 means nothing is chosen, so nothing is highlighted on first open.
        mACEAssignmentAdapter.setAssignmentID(mContainer.mSelectedAssignmentID);

        // Uses the same accent and inactive colours as the assignment adapter, so a chosen
        // assignment and the strategies highlighted for it are marked alike.
        mACEStrategyAdapter = new ACEStrategyAdapter(mContext,
                R.layout.fragment_assignment_overview,
                new ArrayList<ACEStrategy>(0),
                R.color.colorAccentStudy,
                R.color.colorInactive,
                false,
                true,
                mActiveMember.getType());
        mACEStrategyAdapter.setAssignmentID(mContainer.mSelectedAssignmentID);

        /* Setup assignment grid */
        mGridViewAssignment = mRootView.findViewById(R.id.assignment_overview_assignment_grid);
        // The empty view shows whenever the adapter has no items, which includes the time before
        // the first load finishes.
        mGridViewAssignment.setEmptyView(mRootView.findViewById(R.id.assignment_overview_assignment_grid_empty));
        mGridViewAssignment.setAdapter(mACEAssignmentAdapter);
        mGridViewAssignment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
                // Choose the tapped assignment and redraw both grids with it.
                ACEAssignment assignment = mACEAssignmentAdapter.getItem(position);
                // Writing to the container first keeps the choice when this fragment is replaced
                // and later rebuilt, and the next reloadUI passes it to the loaders.
                mContainer.mSelectedAssignmentID = assignment.getID();

                mACEAssignmentAdapter.setAssignmentID(assignment.getID());
                // Only a redraw, not a reload: the adapters keep their data and apply the new ID
                // when drawing, while the loaders keep their old argument until the next reloadUI.
                mACEAssignmentAdapter.notifyDataSetChanged();
                mACEStrategyAdapter.setAssignmentID(assignment.getID());
                mACEStrategyAdapter.notifyDataSetChanged();
            }

        });

        /* Setup strategy grid */
        mGridViewStrategy = mRootView.findViewById(R.id.assignment_overview_strategy_grid);
        mGridViewStrategy.setEmptyView(mRootView.findViewById(R.id.assignment_overview_strategy_grid_empty));
        mGridViewStrategy.setAdapter(mACEStrategyAdapter);
        mGridViewStrategy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
                // Open the tapped strategy's details in the container.
                ACEStrategy strategy = mACEStrategyAdapter.getItem(position);
                Bundle data = new Bundle();
                // Only the row ID travels in the arguments. By now the container's view exists, so
                // the container also adds this switch to the back stack, and back returns to this
                // overview.
                data.putLong("strategyRowID", strategy.getRowID());
                mContainer.setActiveFragment(AssignmentStrategyFragment.class, data, "left_right");
            }

        });

        return mRootView;
    }

    /**
     * The loaders are restarted on every resume, so returning to this screen shows current
     * database contents.
     */
    @Override
    public void onResume() {
        // Runs on the first resume too, so this is also where the grids get their first data.
        reloadUI();

        super.onResume();
    }

    /**
     * Both loaders get the same bundle with the chosen ID. restartLoader drops any earlier loader
     * under that ID and builds a new one through onCreateLoader, and forceLoad starts it at once.
     * Results arrive in onLoadFinished.
     */
    public void reloadUI () {
        Bundle bundle = new Bundle();
        bundle.putLong("assignmentID", mContainer.mSelectedAssignmentID);
        getLoaderManager().restartLoader(ASSIGNMENT_LOADER, bundle, assignmentLoaderListener).forceLoad();
        getLoaderManager().restartLoader(STRATEGY_LOADER, bundle, strategyLoaderListener).forceLoad();
    }

    /**
     * Listener responding to loader events on the assignment grid
     */
    private LoaderManager.LoaderCallbacks<ArrayList<ACEAssignment>> assignmentLoaderListener = new LoaderManager.LoaderCallbacks<ArrayList<ACEAssignment>>() {

        @Override
        public Loader<ArrayList<ACEAssignment>> onCreateLoader(int loaderID, Bundle arguments) {
            // arguments is never null here, since the only calls to restartLoader for this loader
            // come from reloadUI and pass a bundle.
            return new ACEAssignmentLoader(mContext, mDbHelper, arguments.getLong("assignmentID"));
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<ACEAssignment>> loader, ArrayList<ACEAssignment> data) {
            // The adapter's list is swapped before notifying, so the grid redraws from the new
            // list in one pass.
            mACEAssignmentAdapter.setData(data);
            mACEAssignmentAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<ACEAssignment>> loader) {
            // Emptying the adapter on reset drops the reference to the list of the loader that is
            // gone.
            mACEAssignmentAdapter.setData(new ArrayList<ACEAssignment>());
            mACEAssignmentAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Listener responding to loader events on the strategy grid; all strategies are loaded,
     * whatever assignment is chosen
     */
    private LoaderManager.LoaderCallbacks<ArrayList<ACEStrategy>> strategyLoaderListener = new LoaderManager.LoaderCallbacks<ArrayList<ACEStrategy>>() {

        @Override
        public Loader<ArrayList<ACEStrategy>> onCreateLoader(int loaderID, Bundle arguments) {
            return new ACEStrategyLoader(mContext, mDbHelper, arguments.getLong("assignmentID"), 0, true);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<ACEStrategy>> loader, ArrayList<ACEStrategy> data) {
            // Same pattern as the assignment grid: swap the list, then redraw.
            mACEStrategyAdapter.setData(data);
            mACEStrategyAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<ACEStrategy>> loader) {
            // Leaves the strategy grid empty, so its empty view shows until a new load finishes.
            mACEStrategyAdapter.setData(new ArrayList<ACEStrategy>());
            mACEStrategyAdapter.notifyDataSetChanged();
        }
    };

}
