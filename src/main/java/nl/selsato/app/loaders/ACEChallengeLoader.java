/*
 * Loads every challenge from the database helper off the main thread and returns the list to the
 * loader framework. The source is set to "sqlite" in the constructor, so loadInBackground always
 * reads from the database; the pre-built empty list is returned only if the source were anything
 * else.
 */
package nl.selsato.app.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEChallenge;

public class ACEChallengeLoader extends AsyncTaskLoader<ArrayList<ACEChallenge>> {

    private ACEDBHelper mDbHelper;
    private String mSource;

    public ACEChallengeLoader(Context context, ACEDBHelper dbHelper) {
        super(context);

        mDbHelper = dbHelper;
        mSource = "sqlite";
    }

    @Override
    public ArrayList<ACEChallenge> loadInBackground() {
        // List containing all challenges in the database
        ArrayList<ACEChallenge> allChallenges = new ArrayList<ACEChallenge>();

        if (mSource.equals("sqlite")) {
            allChallenges = mDbHelper.mDBChallenge.getChallenges();
        }

        return(allChallenges);

    }

    @Override
    public void deliverResult(ArrayList<ACEChallenge> data) {
        super.deliverResult(data);
    }
}
