/*
 * Entry screen for studying: if the app-wide active session has status active, it immediately
 * starts SessionActiveActivity and leaves the start control without a click listener. Otherwise
 * the start control opens SessionStartAssignmentActivity, but only when at least one assignment
 * row exists.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import nl.selsato.app.SelsaTo;
import nl.selsato.app.R;
import nl.selsato.app.SessionActiveActivity;
import nl.selsato.app.SessionStartAssignmentActivity;
import nl.selsato.app.data.ACEContract;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

public class StudyFragment extends Fragment {

    private final String LOG_TAG = StudyFragment.class.getSimpleName();
    private Context mContext;
    private ACEDBHelper mDbHelper;
    private View mRootView;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private TextView mStartSession;

    public StudyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        mDbHelper = new ACEDBHelper(mContext);

        mRootView = inflater.inflate(R.layout.fragment_study, container, false);
        mStartSession = mRootView.findViewById(R.id.study_main_start_session);
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();

        mActiveSession = mSelsaTo.getActiveSession();
        // String.matches treats "active" as a regex over the whole status, so only the exact text
        // active passes here.
        if (mActiveSession.getStatus().matches("active")) {
            startActivity(new Intent(mContext, SessionActiveActivity.class));
        } else {
            mStartSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The assignment count is queried at click time, so tasks added after the view
                    // was created are seen; when it is zero, a centred toast is shown instead.
                    if (mDbHelper.getCount(ACEContract.AssignmentEntry.CONTENT_URI) == 0) {
                        Utility.showToastTextCentered(mContext, "No tasks found.\nUnable to start new session.", Toast.LENGTH_LONG);
                    } else {
                        Intent intent = new Intent(mContext, SessionStartAssignmentActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        return mRootView;
    }
}
