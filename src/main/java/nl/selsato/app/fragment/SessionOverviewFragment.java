/*
 * Builds the active member's study summary from one statistics map fetched in onCreateView. The
 * summary shows the session total, average and total study time, an average satisfaction face and
 * the top-strategy slots. Member type decides how strategies look: type 2 sees per-strategy counts
 * coloured by medal thresholds plus three stars. Every other type sees the count in brackets after
 * the name and no stars, and type 1 also has the star containers hidden. The bottom button opens
 * SessionDetailFragment on the session returned first under ts_start descending ordering, through
 * the parent SessionContainerFragment.
 */
package nl.selsato.app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.selsato.app.SelsaTo;
import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.model.ACEMember;
import nl.selsato.app.model.ACESession;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

public class SessionOverviewFragment extends Fragment {

    private final String LOG_TAG = SessionOverviewFragment.class.getSimpleName();
    private Context mContext;
    private Resources mResources;
    private ACEDBHelper mDbHelper;
    private View mRootView;
    private SelsaTo mSelsaTo;
    private ACEMember mActiveMember;
    private ACESession mActiveSession;
    private LinearLayout mStar1Container;
    private LinearLayout mStar2Container;
    private LinearLayout mStar3Container;
    private TextView mTotalSessions;
    private TextView mAverageStudyTime;
    private ImageView mAverageSatisfaction;
    private TextView mTotalStudyTime;
    private Button mViewPerSession;


    /**
     * Filled once in onCreateView; the click listener reads total from it again, so it must stay
     * set for the view's life. Keys used are total and total_study_time as Long,
     * average_study_time and average_satisfaction as Double, and topStrategies as a list of maps
     * holding a Long id and count.
     */
    Map<String, Object> mStats;

    public SessionOverviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        mResources = getResources();
        mDbHelper = new ACEDBHelper(mContext);
        mRootView = inflater.inflate(R.layout.fragment_session_overview, container, false);
        mSelsaTo = (SelsaTo) mContext.getApplicationContext();
        mActiveMember = mSelsaTo.getActiveMember();
        mActiveSession = mSelsaTo.getActiveSession();

        mStar1Container = mRootView.findViewById(R.id.session_overview_top_strategy1_star_container);
        mStar2Container = mRootView.findViewById(R.id.session_overview_top_strategy2_star_container);
        mStar3Container = mRootView.findViewById(R.id.session_overview_top_strategy3_star_container);
        mTotalSessions = mRootView.findViewById(R.id.session_overview_total_sessions);
        mAverageStudyTime = mRootView.findViewById(R.id.session_overview_average_study_time);
        mAverageSatisfaction = mRootView.findViewById(R.id.session_overview_average_satisfaction);
        mTotalStudyTime = mRootView.findViewById(R.id.session_overview_total_study_time);
        mViewPerSession = mRootView.findViewById(R.id.session_overview_view_per_session);

        // Type 1 hides the star rows up front; the loop below also hides the individual stars for
        // every type other than 2.
        if (mActiveMember.getType() == 1) {
            mStar1Container.setVisibility(View.GONE);
            mStar2Container.setVisibility(View.GONE);
            mStar3Container.setVisibility(View.GONE);
        }
        mStats = mDbHelper.mDBSession.getSessionStats(mActiveMember.getID());

        // The singular label is used only when total is exactly 1, so both 0 and 2 take
        // txt_sessions_lc.
        mTotalSessions.setText(String.format("%s %s",
                mStats.get("total"),
                (((Long) mStats.get("total")) != 1 ? mResources.getString(R.string.txt_sessions_lc) : mResources.getString(R.string.txt_session_lc))
        ));

        // The average is divided by 60 and rounded half up to whole minutes; for example 5430.0
        // becomes 90.5 and then 91.
        mAverageStudyTime.setText(
                Utility.minutesToString(
                        (int) Math.round(( (Double) mStats.get("average_study_time") ) / 60 )
                )
        );

        // Here the Long is divided as an integer before rounding, so the remainder is dropped:
        // 5459 gives 90, where the average path would give 91 for 5459.0.
        mTotalStudyTime.setText(
                Utility.minutesToString(
                        Math.round(( (Long) mStats.get("total_study_time") ) / 60 )
                )
        );

        //round to nearest int
        int averageSatisfaction = (int) Math.round(((Double) mStats.get("average_satisfaction")));
        // Average satisfaction rounds half up, so 3.5 shows the littlehappy face and 3.49 the
        // neutral one; a result outside 1 to 5, such as 0, leaves the layout's image.
        switch (averageSatisfaction) {
            case 1:
                mAverageSatisfaction.setImageResource(R.drawable.verysad);
                break;
            case 2:
                mAverageSatisfaction.setImageResource(R.drawable.littlesad);
                break;
            case 3:
                mAverageSatisfaction.setImageResource(R.drawable.neutral);
                break;
            case 4:
                mAverageSatisfaction.setImageResource(R.drawable.littlehappy);
                break;
            case 5:
                mAverageSatisfaction.setImageResource(R.drawable.veryhappy);
                break;
        }
        // The log accent tint is applied whichever face was chosen, including when none was set.
        mAverageSatisfaction.setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccentLog), PorterDuff.Mode.MULTIPLY);

        // Medal colours used by the count thresholds below.
        int star_color_inactive = ContextCompat.getColor(mContext, R.color.colorInactive);
        int star_color_bronze = ContextCompat.getColor(mContext, R.color.colorStarBronze);
        int star_color_silver = ContextCompat.getColor(mContext, R.color.colorStarSilver);
        int star_color_gold = ContextCompat.getColor(mContext, R.color.colorStarGold);
        int star_color_platinium = ContextCompat.getColor(mContext, R.color.colorStarPlatinum);

        // View ids for each slot are resolved by name at run time, so list entry i fills the
        // layout views numbered i+1, and the layout must provide those ids for every entry
        // returned.
        ArrayList topStrategies = (ArrayList) mStats.get("topStrategies");
        for (int i = 0; i < topStrategies.size(); i++) {
            ImageView image = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_image", "id", mContext.getPackageName()));
            TextView name = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_name", "id", mContext.getPackageName()));
            TextView session_count = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_session_count", "id", mContext.getPackageName()));
            ImageView star1 = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_image_star1", "id", mContext.getPackageName()));
            ImageView star2 = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_image_star2", "id", mContext.getPackageName()));
            ImageView star3 = mRootView.findViewById(mResources.getIdentifier("session_overview_top_strategy" + (i+1) + "_image_star3", "id", mContext.getPackageName()));

            // Strategy details come from a second lookup by id; count is how many sessions used
            // that strategy.
            ACEStrategy strategy = mDbHelper.mDBStrategy.getStrategy((Long) ((HashMap) topStrategies.get(i)).get("id"));
            long count = ((Long) ((HashMap) topStrategies.get(i)).get("count"));

            if (mActiveMember.getType() == 2) {
                image.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                        "strategies/" + strategy.getImgFileName(),
                        120,
                        120));
                name.setText(String.format("%s", strategy.getName()));
                session_count.setText(count + "");
                // The count text and star1 share one scale: 0 is inactive, 1 to 3 bronze, 4 to 6
                // silver, 7 to 9 gold, and 10 and up platinum.
                session_count.setTextColor(
                        (count > 9) ?
                                star_color_platinium :
                                (count > 6 && count < 10) ?
                                        star_color_gold :
                                        (count > 3 && count < 7) ?
                                                star_color_silver :
                                                (count > 0 && count < 4) ?
                                                        star_color_bronze :
                                                        star_color_inactive
                );
                star1.setColorFilter(
                        (count > 9) ?
                                star_color_platinium :
                                (count > 6 && count < 10) ?
                                        star_color_gold :
                                        (count > 3 && count < 7) ?
                                                star_color_silver :
                                                (count > 0 && count < 4) ?
                                                        star_color_bronze :
                                                        star_color_inactive
                        , PorterDuff.Mode.MULTIPLY);
                // Star2 bands start one higher: 2 to 3 bronze, 5 to 6 silver, 8 to 9 gold and
                // above 10 platinum, while 1, 4, 7 and 10 fall through to inactive. With a count
                // of 5, star1 and star2 are silver and star3 stays inactive.
                star2.setColorFilter(
                        (count > 10) ?
                                star_color_platinium :
                                (count > 7 && count < 10) ?
                                        star_color_gold :
                                        (count > 4 && count < 7) ?
                                                star_color_silver :
                                                (count > 1 && count < 4) ?
                                                        star_color_bronze :
                                                        star_color_inactive
                        , PorterDuff.Mode.MULTIPLY);
                // Star3 is coloured only at 3 (bronze), 6 (silver), 9 (gold) and above 11
                // (platinum); every other count is inactive, so only 12 or more lights all three
                // stars in platinum.
                star3.setColorFilter(
                        (count > 11) ?
                                star_color_platinium :
                                (count > 8 && count < 10) ?
                                        star_color_gold :
                                        (count > 5 && count < 7) ?
                                                star_color_silver :
                                                (count > 2 && count < 4) ?
                                                        star_color_bronze :
                                                        star_color_inactive
                        , PorterDuff.Mode.MULTIPLY);
            } else {
                // Members of other types see the same image, but the count goes in brackets after
                // the name, so a count of 4 reads as the name followed by (4). The count text and
                // the stars are hidden.
                image.setImageBitmap(Utility.decodeSampledBitmapFromFile(mContext,
                        "strategies/" + strategy.getImgFileName(),
                        120,
                        120));
                name.setText(String.format("%s (%s)", strategy.getName(), count));
                session_count.setVisibility(View.GONE);
                star1.setVisibility(View.GONE);
                star2.setVisibility(View.GONE);
                star3.setVisibility(View.GONE);
            }
        }

        // The button is disabled when there are no sessions; the click handler still checks total
        // itself before it queries.
        mViewPerSession.setEnabled(((((Long) mStats.get("total")).intValue()) > 0));
        mViewPerSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Long) mStats.get("total")).intValue() == 0) { //sanity check
                    Utility.showToastTextCentered(mContext, "There are no sessions yet", Toast.LENGTH_LONG);
                } else {
                    // The opening session is the one the lookup returns first for this member
                    // under ts_start descending ordering; from there, browsing continues with the
                    // previous and next arrows.
                    long sessionRowID = mDbHelper.mDBSession.getFirstSession(mActiveMember.getID(), "ts_start", "desc").getRowID();
                    Bundle bundle = new Bundle();
                    bundle.putLong("sessionRowID", sessionRowID);
                    SessionContainerFragment sessionContainerFragment = (SessionContainerFragment) getParentFragment();
                    sessionContainerFragment.setActiveFragment(SessionDetailFragment.class, bundle, "none");
                }
            }
        });

        return mRootView;
    }

}
