/*
 * Shows one stored study session, read from the database by the row ID in the fragment arguments,
 * and lets the user step to the active member's neighbouring sessions. onCreateView loads the
 * session and fills the title, goal, assignment, strategy, study mode, satisfaction face and
 * times. It then looks up the previous and next row IDs once and keeps them in fields. The three
 * touch listeners all route to goPrevious and goNext, which read those fields, so onCreateView
 * must have run before any gesture counts. Navigation, including the overview button, goes through
 * the parent fragment, which must be a SessionContainerFragment.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import nl.selsato.app.SelsaTo;
import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.OnSwipeOrClickTouchListener;
import nl.selsato.app.display.OnSwipeTouchListener;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.util.Utility;

public class SessionDetailFragment extends Fragment {

    private final String LOG_TAG = SessionDetailFragment.class.getSimpleName();
    private Context mContext;
    private ACEDBHelper mDbHelper;
    private View mRootView;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private TextView mTitle;
    private TextView mGoal;
    private ImageView mAssignmentImage;
    private TextView mAssignmentName;
    private ImageView mStrategyImage;
    private TextView mStrategyName;
    private ImageView mStudiedHowImage;
    private TextView mStudiedHowLabel;
    private ImageView mSatisfactionImage;
    private TextView mSatisfactionName;
    private TextView mEstimatedStudyTime;
    private TextView mActualStudyTime;

    private Button mSessionOverview;
    private ScrollView mContentContainer;
    private ImageView mBtnPrevious;
    private LinearLayout mBtnPreviousContainer;
    private ImageView mBtnNext;
    private LinearLayout mBtnNextContainer;
    /**
     * Row shown here, taken from the arguments; the two fields below hold its neighbours, with -1
     * meaning there is none.
     */
    private long mSessionRowID;
    private long mPreviousSessionRowID;
    private long mNextSessionRowID;

    /**
     * Attached to the previous arrow's container only when a previous session exists; a tap and a
     * right swipe both step back.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerPrevious = new OnSwipeOrClickTouchListener(mContext) {
        public void onClick() {
            goPrevious();
        }
        public void onSwipeRight() {
            goPrevious();
        }
    };

    /**
     * Counterpart for the next arrow: a tap or a left swipe steps forward, and it is attached only
     * when a next session exists.
     */
    private OnSwipeOrClickTouchListener mSwipeOrClickListenerNext = new OnSwipeOrClickTouchListener(mContext) {
        public void onClick() {
            goNext();
        }
        public void onSwipeLeft() {
            goNext();
        }
    };

    /**
     * Covers the scrolling content so the whole page can be swiped: right goes to the previous
     * session, left to the next.
     */
    private OnSwipeTouchListener mSwipeListener = new OnSwipeTouchListener(mContext) {
        public void onSwipeRight() {
            goPrevious();
        }
        public void onSwipeLeft() {
            goNext();
        }
    };

    public SessionDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        mDbHelper = new ACEDBHelper(mContext);
        mRootView = inflater.inflate(R.layout.fragment_session_detail, container, false);
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();
        mTitle = mRootView.findViewById(R.id.session_detail_title);
        mGoal = mRootView.findViewById(R.id.session_detail_goal);
        mAssignmentImage = mRootView.findViewById(R.id.session_detail_assignment_image);
        mAssignmentName = mRootView.findViewById(R.id.session_detail_assignment_name);
        mStrategyImage = mRootView.findViewById(R.id.session_detail_strategy_image);
        mStrategyName = mRootView.findViewById(R.id.session_detail_strategy_name);
        mStudiedHowImage = mRootView.findViewById(R.id.session_detail_studied_how_image);
        mStudiedHowLabel = mRootView.findViewById(R.id.session_detail_studied_how_label);
        mSatisfactionImage = mRootView.findViewById(R.id.session_detail_satisfaction_image);
        mSatisfactionName = mRootView.findViewById(R.id.session_detail_satisfaction_name);
        mEstimatedStudyTime = mRootView.findViewById(R.id.session_detail_estimated_study_time);
        mActualStudyTime = mRootView.findViewById(R.id.session_detail_actual_study_time);

        // Arguments are required, because getArguments returns null when none were set and the
        // call below would then fail. A missing key gives row 0.
        Bundle bundle = this.getArguments();
        mSessionRowID = bundle.getLong("sessionRowID", 0);
        ACESession session = mDbHelper.mDBSession.getSession(mSessionRowID);
        // The pattern prints the start time as a two-digit day, short month name and four-digit
        // year, then a 12-hour clock with an uppercase AM/PM marker, in the default locale.
        mTitle.setText(String.format(Locale.getDefault(), "%1$td %1$tb %1$tY - %1$tI:%1$tM %1$Tp", session.getTsStartCalendar()));
        mGoal.setText(session.getGoal());
        // Both images are decoded from files named by the assignment and the strategy, under the
        // assignments/ and strategies/ folders, and are sampled for a 120 by 120 target to limit
        // memory.
        mAssignmentImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                "assignments/" + session.getAssignment().getImgFileName(),
                120,
                120));
        mAssignmentName.setText(session.getAssignment().getName());
        mStrategyImage.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                "strategies/" + session.getStrategy().getImgFileName(),
                120,
                120));
        mStrategyName.setText(session.getStrategy().getName());
        // Only the exact value "solo" gets the solo icon and label; any other value is shown as
        // studying together.
        if (session.getStudiedHow().equals("solo")) {
            mStudiedHowImage.setImageResource(R.drawable.ico_solo);
            mStudiedHowLabel.setText(getResources().getString(R.string.txt_solo));
        } else {
            mStudiedHowImage.setImageResource(R.drawable.ico_together);
            mStudiedHowLabel.setText(getResources().getString(R.string.txt_together));
        }
        int satisfaction;
        // Type 1 sessions are rated on progress and all others on learning; the chosen score then
        // picks the face.
        if (session.getType() == 1) {
            satisfaction = session.getSatisfactionWithProgress();
        } else {
            satisfaction = session.getSatisfactionWithLearning();
        }
        // Scores 1 to 5 map from very sad to very happy; any other value leaves whatever image the
        // layout set.
        switch (satisfaction) {
            case 1:
                mSatisfactionImage.setImageResource(R.drawable.verysad);
                break;
            case 2:
                mSatisfactionImage.setImageResource(R.drawable.littlesad);
                break;
            case 3:
                mSatisfactionImage.setImageResource(R.drawable.neutral);
                break;
            case 4:
                mSatisfactionImage.setImageResource(R.drawable.littlehappy);
                break;
            case 5:
                mSatisfactionImage.setImageResource(R.drawable.veryhappy);
                break;
        }
        mEstimatedStudyTime.setText(Utility.minutesToString(session.getEstimatedTime()));
        // Actual time is requested in minutes to match the estimated time, which is passed to
        // minutesToString as it is.
        mActualStudyTime.setText(Utility.minutesToString(session.getActualTime("minutes")));

        mSessionOverview = mRootView.findViewById(R.id.session_detail_view_session_overview);
        mSessionOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires this fragment to be hosted inside SessionContainerFragment;
                // the overview is swapped in with no transition.
                SessionContainerFragment sessionContainerFragment = (SessionContainerFragment) getParentFragment();
                sessionContainerFragment.setActiveFragment(SessionOverviewFragment.class, null, "none");
            }
        });

        //Prev and next
        mPreviousSessionRowID = mDbHelper.mDBSession.getPreviousSessionRowID(mActiveMember.getID(), mSessionRowID, "ts_start", "asc");
        // Neighbours are looked up for the active member around this row, with ts_start ascending
        // ordering; -1 marks the end of the list in that direction.
        mNextSessionRowID = mDbHelper.mDBSession.getNextSessionRowID(mActiveMember.getID(), mSessionRowID, "ts_start", "asc");
        mBtnPrevious = mRootView.findViewById(R.id.session_detail_previous);
        mBtnPreviousContainer = mRootView.findViewById(R.id.session_detail_previous_container);
        // At an end the arrow is tinted with the background colour via MULTIPLY so it looks
        // disabled, and no listener is attached, so taps on it do nothing.
        if (mPreviousSessionRowID == -1) {
            mBtnPrevious.setColorFilter(ContextCompat.getColor(mContext, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
        } else {
            mBtnPreviousContainer.setOnTouchListener(mSwipeOrClickListenerPrevious);
        }
        mBtnNext = mRootView.findViewById(R.id.session_detail_next);
        mBtnNextContainer = mRootView.findViewById(R.id.session_detail_next_container);
        if (mNextSessionRowID == -1) {
            mBtnNext.setColorFilter(ContextCompat.getColor(mContext, R.color.colorBackground), PorterDuff.Mode.MULTIPLY);
        } else {
            mBtnNextContainer.setOnTouchListener(mSwipeOrClickListenerNext);
        }

        mContentContainer = mRootView.findViewById(R.id.session_detail_content_container);
        mContentContainer.setOnTouchListener(mSwipeListener);

        return mRootView;
    }

    /**
     * Guarded again on -1 because the content swipe listener is always attached, even when no
     * previous session exists. A new SessionDetailFragment for the previous row replaces this one
     * with the right_left transition tag.
     */
    public void goPrevious() {
        if (mPreviousSessionRowID != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong("sessionRowID", mPreviousSessionRowID);
            SessionContainerFragment sessionContainerFragment = (SessionContainerFragment) getParentFragment();
            sessionContainerFragment.setActiveFragment(SessionDetailFragment.class, bundle, "right_left");
        }
    }

    /**
     * Mirror of goPrevious for the next row, using the left_right tag; when there is no next
     * session a left swipe does nothing.
     */
    public void goNext() {
        if (mNextSessionRowID != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong("sessionRowID", mNextSessionRowID);
            SessionContainerFragment sessionContainerFragment = (SessionContainerFragment) getParentFragment();
            sessionContainerFragment.setActiveFragment(SessionDetailFragment.class, bundle, "left_right");
        }
    }
}
