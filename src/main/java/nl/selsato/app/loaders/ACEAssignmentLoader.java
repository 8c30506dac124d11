/*
 * Loads every assignment from the database helper on a background thread and hands the list to the
 * loader framework. The source is fixed to "sqlite" in the constructor, so the database branch is
 * always taken, and the empty list is returned only for any other source.
 */
package nl.selsato.app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEAssignment;

public class ACEAssignmentLoader extends AsyncTaskLoader<ArrayList<ACEAssignment>> {
    //Parameters
    private ACEDBHelper mDbHelper;
    private String mSource;

    private long mAssignmentID = 0;

    public ACEAssignmentLoader(Context context, ACEDBHelper dbHelper, long assignmentID){
        super(context);

        mDbHelper = dbHelper;
        mSource = "sqlite";

        mAssignmentID = assignmentID;
    }

    @Override
    public ArrayList<ACEAssignment> loadInBackground() {
        // List containing all assignments in the database
        ArrayList<ACEAssignment> allAssignments = new ArrayList<ACEAssignment>();

        if (mSource.equals("sqlite")) {
            allAssignments = mDbHelper.mDBAssignment.getAssignments();
        }

        return(allAssignments);
    }

    @Override
    public void deliverResult(ArrayList<ACEAssignment> data) {
        // Forwards the list unchanged to the base class delivery.
        super.deliverResult(data);
    }
}
