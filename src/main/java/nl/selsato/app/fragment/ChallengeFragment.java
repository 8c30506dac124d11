/*
 * Shows challenges in a grid backed by a loader that reads them from the database. onCreateView
 * creates the adapter with an empty list and wires up the grid. onResume and each item click call
 * reloadUI, which restarts the loader. The loader callbacks then push the loaded list, or an empty
 * list on reset, into the adapter and refresh the grid.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import nl.selsato.app.SelsaTo;
import nl.selsato.app.R;
import nl.selsato.app.data.ACEApi;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.loaders.ACEChallengeAdapter;
import nl.selsato.app.loaders.ACEChallengeLoader;
import nl.selsato.app.model.ACEChallenge;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;

/**
 * Fragment showing ACE Challenges
 */
public class ChallengeFragment extends Fragment {
    
    private final String LOG_TAG = ChallengeFragment.class.getSimpleName();
    
    // Used for context etc.
    private Context mContext;
    private ACEDBHelper mDbHelper;
    private View mRootView;
    private Resources mResources;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private ACEApi mApi;
    /**
     * Shared by the grid and the loader callbacks: the grid reads items from it, and the callbacks
     * replace its data.
     */
    private ACEChallengeAdapter mACEChallengeAdapter;

    /** Loaders */
    private final int CHALLENGE_LOADER = 1;
    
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
                R.layout.fragment_challenge,
                container,
                false);
        
        mResources = getResources();

        /** Get the main app*/
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();

        /** Get active member and session */
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        /** Create adapter */
        mACEChallengeAdapter = new ACEChallengeAdapter(getContext(),
                R.layout.fragment_challenge,
                new ArrayList<ACEChallenge>(0),
                R.color.colorAccentChallenges,
                R.color.colorAccentChallengesLight);

        /* Setup grid */
        mGridViewChallenge = mRootView.findViewById(R.id.challenge_overview_challenge_grid);
        // The empty view is shown while the adapter holds no items, which includes the time before
        // the first load finishes.
        mGridViewChallenge.setEmptyView(mRootView.findViewById(R.id.challenge_overview_challenge_grid_empty));
        mGridViewChallenge.setFastScrollEnabled(true);
        mGridViewChallenge.setAdapter(mACEChallengeAdapter);
        mGridViewChallenge.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
                // Tapping a challenge reloads the whole grid from the database, so any change
                // stored for that challenge becomes visible.
                ACEChallenge currentChallenge = mACEChallengeAdapter.getItem(position);

                /* Reload UI */
                reloadUI();
            }

        });
        
        return mRootView;
    }
    
    @Override
    public void onResume() {

        /** Load ACE Challenges */
        reloadUI();

        super.onResume();
    }

    public void reloadUI () {
        // The bundle stays empty because onCreateLoader ignores its arguments.
        Bundle bundle = new Bundle();
        // Restart the challenge loader and force it to load, so the grid shows fresh data.
        getLoaderManager().restartLoader(CHALLENGE_LOADER, bundle, challengeLoaderListener).forceLoad();
    }

    /**
     * Listener responding to loader events on the challenge grid
     */
    private LoaderManager.LoaderCallbacks<ArrayList<ACEChallenge>> challengeLoaderListener = new LoaderManager.LoaderCallbacks<ArrayList<ACEChallenge>>() {

        @Override
        public Loader<ArrayList<ACEChallenge>> onCreateLoader(int loaderID, Bundle arguments) {
            // restartLoader discards the previous loader, so each reload builds a new one over the
            // same database helper.
            return new ACEChallengeLoader(mContext, mDbHelper);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<ACEChallenge>> loader, ArrayList<ACEChallenge> data) {
            /* Show challenges in grid */
            mACEChallengeAdapter.setData(data);
            // The adapter receives the loaded list, and the notification makes the grid redraw its
            // cells.
            mACEChallengeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<ACEChallenge>> loader) {
            /* Reset data */
            mACEChallengeAdapter.setData(new ArrayList<ACEChallenge>());
            // An empty list keeps the adapter from holding data of a loader that no longer exists.
            mACEChallengeAdapter.notifyDataSetChanged();
        }

    };

    private GridView mGridViewChallenge;
    private TextView mName;
}
