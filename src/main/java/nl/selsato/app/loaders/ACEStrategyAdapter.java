/*
 * Fills a grid with one cell per strategy, showing its name, a thumbnail decoded from a file under
 * "strategies/" and, for member type 2, a session count with three tier-colored stars. Tinting
 * follows one of three modes chosen by constructor flags: strategies available for the ID set
 * through setAssignmentID, the single strategy set through setStrategyID, or none highlighted.
 * setData replaces the shared list contents in place and redraws, while the ID setters only store
 * values and rely on a later redraw. Each thumbnail is sized to four fifths of the grid column
 * width, so parent must be a GridView.
 */
package nl.selsato.app.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.ViewHolderStrategyGridItem;
import nl.selsato.app.model.ACEStrategy;
import nl.selsato.app.util.Utility;

public class ACEStrategyAdapter extends ArrayAdapter<ACEStrategy> {
    // Constants
    private final String LOG_TAG = ACEStrategyAdapter.class.getSimpleName();

    // Context
    private Context mContext;
    private ACEDBHelper mDbHelper;

    private int mLayoutResourceID;
    private ArrayList<ACEStrategy> mStrategies;

    private int mColorActive, mColorInactive;

    private int mColorStarBronze;
    private int mColorStarSilver;
    private int mColorStarGold;
    private int mColorStarPlatinum;

    private int mMemberType;
    /**
     * Both IDs default to zero and are read only in getView, so changing one takes effect on the
     * next redraw.
     */
    private long mStrategyID = 0;
    private long mAssignmentID = 0;
    private boolean mHighlightActiveStrategy = false;			//true: only highlight strategy with 'mStrategyID'
    /**
     * Takes precedence over mHighlightActiveStrategy: when true, the strategy ID is not consulted
     * at all.
     */
    private boolean mHighlightActiveStrategiesForAssignment = false;

    public ACEStrategyAdapter(Context context,
                              int layoutResourceID, ArrayList<ACEStrategy> data,
                              int color_active, int color_inactive,
                              boolean highlightActiveStrategy, boolean highlightActiveStrategiesForAssignment,
                              int memberType) {
        super(context, layoutResourceID, data);
        mContext = context;
        mLayoutResourceID = layoutResourceID;
        mStrategies = data;

        mColorActive = ContextCompat.getColor(context, color_active);
        mColorInactive = ContextCompat.getColor(mContext, color_inactive);

        // The four tier colors are resolved once, so the star logic can pick among them for each
        // row.
        mColorStarBronze = ContextCompat.getColor(mContext, R.color.colorStarBronze);
        mColorStarSilver = ContextCompat.getColor(mContext, R.color.colorStarSilver);
        mColorStarGold = ContextCompat.getColor(mContext, R.color.colorStarGold);
        mColorStarPlatinum = ContextCompat.getColor(mContext, R.color.colorStarPlatinum);

        mHighlightActiveStrategy = highlightActiveStrategy;
        mHighlightActiveStrategiesForAssignment = highlightActiveStrategiesForAssignment;

        mMemberType = memberType;
    }

    public void setStrategyID(long strategyID) {
        mStrategyID = strategyID;
    }
    public void setAssignmentID(long assignmentID) { mAssignmentID = assignmentID; }

    /**
     * This is also the list handed to ArrayAdapter, so it is refilled rather than swapped. Passing
     * that same list would clear it before the copy.
     */
    public void setData(ArrayList<ACEStrategy> data) {
        mStrategies.clear();

        mStrategies.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderStrategyGridItem vh;

        int img_width = 120;
        int img_height = 120;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.strategy_grid_item, parent, false);

            // Initialize viewholder and tag
            vh = new ViewHolderStrategyGridItem(row);
            row.setTag(vh);
        } else {
            // Set viewholder
            vh = (ViewHolderStrategyGridItem) row.getTag();
        }

        // Retrieve ACEStrategy object
        ACEStrategy strategy = mStrategies.get(position);

        // Set strategy name
        vh.nameView.setText(strategy.getName());

        // Determine if we want a larger thumbnail for tablet or phone
        if (mContext.getResources().getBoolean(R.bool.isTablet)) {
            // Tablets decode the thumbnail for a 150 px square instead of 120.
            img_width = 150;
            img_height = 150;
        }

        // Get strategy thumb
        Bitmap image = Utility.decodeSampledBitmapFromFile(mContext,
                "strategies/" + strategy.getImgFileName(),
                img_width, img_height);

        vh.imageView.setImageBitmap(image);

        // Are we in a specific Assignment that lists only applicable strategies?
        if (mHighlightActiveStrategiesForAssignment) {
            // Every branch below sets both the text color and the filter, so a recycled cell drops
            // the previous strategy's colors.
            if (strategy.isAvailableForAssignment(mAssignmentID)) {
                vh.nameView.setTextColor(mColorActive);
                vh.imageView.setColorFilter(mColorActive, PorterDuff.Mode.MULTIPLY);
            } else {
                vh.nameView.setTextColor(mColorInactive);
                vh.imageView.setColorFilter(mColorInactive, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (mHighlightActiveStrategy) {       // Are we in strategy overview?
                if (strategy.getID() == mStrategyID) {
                    vh.nameView.setTextColor(mColorActive);
                    vh.imageView.setColorFilter(mColorActive, PorterDuff.Mode.MULTIPLY);
                } else {
                    vh.nameView.setTextColor(mColorInactive);
                    vh.imageView.setColorFilter(mColorInactive, PorterDuff.Mode.MULTIPLY);
                }
            } else {				                // We are in assignment overview, so set all strategies inactive
                vh.nameView.setTextColor(mColorInactive);
                vh.imageView.setColorFilter(mColorInactive, PorterDuff.Mode.MULTIPLY);
            }
        }
        // For registered members (member type 2), show star
        if (mMemberType == 2) {
            // The count text and the first star share one scale: above 9 is platinum, 7 to 9 gold,
            // 4 to 6 silver, 1 to 3 bronze, and 0 or less inactive.
            int sessions = strategy.getSessionCount();
            vh.sessionCountView.setText(sessions + "" );
            vh.sessionCountView.setTextColor(
                    (sessions > 9) ? mColorStarPlatinum :
                            (sessions > 6 && sessions < 10) ? mColorStarGold :
                                    (sessions > 3 && sessions < 7) ? mColorStarSilver :
                                            (sessions > 0 && sessions < 4) ? mColorStarBronze :
                                                    mColorInactive
            );
            vh.imageViewStar1.setColorFilter(
                    (sessions > 9) ? mColorStarPlatinum :
                            (sessions > 6 && sessions < 10) ? mColorStarGold :
                                    (sessions > 3 && sessions < 7) ? mColorStarSilver :
                                            (sessions > 0 && sessions < 4) ? mColorStarBronze :
                                                    mColorInactive, PorterDuff.Mode.MULTIPLY
            );

            // The second star's thresholds are shifted up by one, so within a tier it lights one
            // session later. With 4 sessions the first star is silver and this one inactive; with
            // 5 both are silver.
            vh.imageViewStar2.setColorFilter(
                    (sessions > 10) ? mColorStarPlatinum :
                            (sessions > 7 && sessions < 10) ? mColorStarGold :
                                    (sessions > 4 && sessions < 7) ? mColorStarSilver :
                                            (sessions > 1 && sessions < 4) ? mColorStarBronze :
                                                    mColorInactive, PorterDuff.Mode.MULTIPLY
            );

            // The third star is shifted by two. 3 sessions light all three stars bronze and 6
            // light all three silver, while 5 leaves this one inactive as the other two show
            // silver.
            vh.imageViewStar3.setColorFilter(
                    (sessions > 11) ? mColorStarPlatinum :
                            (sessions > 8 && sessions < 10) ? mColorStarGold :
                                    (sessions > 5 && sessions < 7) ? mColorStarSilver :
                                            (sessions > 2 && sessions < 4) ? mColorStarBronze :
                                                    mColorInactive, PorterDuff.Mode.MULTIPLY
            );

        } else {	// For non-registered members, hide session count and stars
            // For non-members the count and stars are collapsed rather than left blank, so they
            // take no space in the cell.
            vh.sessionCountView.setVisibility(View.GONE);
            vh.imageViewStar1.setVisibility(View.GONE);
            vh.imageViewStar2.setVisibility(View.GONE);
            vh.imageViewStar3.setVisibility(View.GONE);
        }

        // Have the image view width 4/5 the column width of GridView
        int grid_item_col_width = (((GridView) parent).getColumnWidth());
        // With a 250 px column, 250 / 5 = 50, so the thumbnail becomes 200 by 200 px. The cast
        // above throws if parent is not a GridView.
        int remainder = grid_item_col_width - grid_item_col_width / 5;
        vh.imageView.getLayoutParams().width = remainder;
        vh.imageView.getLayoutParams().height = remainder;
        // Required so the reused view measures its changed layout params again.
        vh.imageView.requestLayout();

        return row;
    }

}
