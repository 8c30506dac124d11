package nl.selsato.app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEStrategy;

/**
 * Loads strategies on a background thread, either all of them or those for one assignment.
 */
public class ACEStrategyLoader extends AsyncTaskLoader<ArrayList<ACEStrategy>> {
    //Parameters
    private ACEDBHelper mDbHelper;
    private String mSource;

    private long mAssignmentID = 0;						// Used as a filter for the results
    private long mStrategyID = 0;
    private boolean mSelectAllStrategies = false;		// Used to select all strategies regardless of assignment


    public ACEStrategyLoader(Context context, ACEDBHelper dbHelper, long assignmentID, long strategyID, boolean selectAllStrategies){
        super(context);

        mDbHelper = dbHelper;
        mSource = "sqlite";

        mAssignmentID = assignmentID;
        mStrategyID = strategyID;
        /*
         * When mSelectAllStrategies is true, the assignmentID value is ignored and
         * all strategies are selected from the database
         */
        mSelectAllStrategies = selectAllStrategies;
    }

    @Override
    public ArrayList<ACEStrategy> loadInBackground() {
        // List containing the strategies from the database
        ArrayList<ACEStrategy> allStrategies = new ArrayList<ACEStrategy>();

        if (mSource.equals("sqlite")) {
            // With mSelectAllStrategies set, 0L replaces the assignment ID. An assignmentID of 0
            // with the flag false therefore sends the helper the same argument.
            allStrategies = (mSelectAllStrategies) ? mDbHelper.mDBStrategy.getStrategies(0L) :
                                                     mDbHelper.mDBStrategy.getStrategies(mAssignmentID);
        }

        return(allStrategies);
    }

    @Override
    public void deliverResult(ArrayList<ACEStrategy> data) {
        super.deliverResult(data);
    }
}
