/*
 * Fills a grid with one cell per challenge, showing its name, the text from
 * getDescriptionEvaluated(true) and a thumbnail decoded from a file under "challenges/". The
 * caller supplies the backing list and two color resources, and setData replaces the list contents
 * in place before triggering a redraw. Each cell's name and image are tinted with the active color
 * when the challenge is passed, and with the inactive color otherwise.
 */
package nl.selsato.app.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import nl.selsato.app.R;
import nl.selsato.app.data.ACEDBHelper;
import nl.selsato.app.display.ViewHolderChallengeGridItem;
import nl.selsato.app.model.ACEChallenge;
import nl.selsato.app.util.Utility;

public class ACEChallengeAdapter extends ArrayAdapter<ACEChallenge>{
    // Constants
    private final String LOG_TAG = ACEChallengeAdapter.class.getSimpleName();

    // Context
    private Context mContext;
    private ACEDBHelper mDbHelper;

    private int mLayoutResourceID;
    private ArrayList<ACEChallenge> mChallenges;

    private int mColorActive, mColorInactive;

    public ACEChallengeAdapter(Context context,
                               int layoutResourceID, ArrayList<ACEChallenge> data,
                               int color_active, int color_inactive) {
        super(context, layoutResourceID, data);
        mContext = context;
        mLayoutResourceID = layoutResourceID;
        mChallenges = data;

        mColorActive = ContextCompat.getColor(context, color_active);
        mColorInactive = ContextCompat.getColor(mContext, color_inactive);
    }

    /**
     * Clears and refills the list shared with ArrayAdapter, so the adapter's count follows it. The
     * argument must be a different list instance, or it is emptied before being copied.
     */
    public void setData(ArrayList<ACEChallenge> data) {
        mChallenges.clear();
        mChallenges.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderChallengeGridItem vh;

        int img_width = 120;
        int img_height = 120;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.challenge_grid_item, parent, false);

            // Initialize viewholder and tag
            vh = new ViewHolderChallengeGridItem(row);
            row.setTag(vh);
        } else {
            // Set viewholder
            vh = (ViewHolderChallengeGridItem) row.getTag();
        }

        // Retrieve ACEChallenge object
        ACEChallenge challenge = mChallenges.get(position);

        // Set challenge name
        vh.nameView.setText(challenge.getName());

        //Set challenge description
        vh.descriptionView.setText(challenge.getDescriptionEvaluated(true));

        // Determine if we want a larger thumbnail for tablet or phone
        if (mContext.getResources().getBoolean(R.bool.isTablet)) {
            // Tablets request a 150 by 150 decode instead of 120 by 120.
            img_width = 150;
            img_height = 150;
        }

        Bitmap image = Utility.decodeSampledBitmapFromFile(mContext,
                "challenges/" + challenge.getImgFileName(),
                img_width, img_height);

        vh.imageView.setImageBitmap(image);

        // Both calls run for every row, so a recycled cell never keeps the tint of the challenge
        // it showed before. MULTIPLY scales the thumbnail's pixels by the chosen color.
        vh.nameView.setTextColor(challenge.getPassed() ? mColorActive : mColorInactive);
        vh.imageView.setColorFilter(challenge.getPassed() ? mColorActive : mColorInactive,
                                    PorterDuff.Mode.MULTIPLY);

        return row;
    }



}
