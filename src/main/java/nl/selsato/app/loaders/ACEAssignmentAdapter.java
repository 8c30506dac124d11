/*
 * Fills a grid with one cell per assignment, showing its name and a thumbnail decoded from a file
 * under "assignments/". The caller supplies the backing list and two color resources. setData
 * replaces the list contents in place and triggers a redraw, and setAssignmentID picks which
 * assignment counts as active. When highlighting is enabled, the active assignment is tinted with
 * the active color and every other one with the inactive color; otherwise all cells use the
 * inactive color. Each thumbnail is sized to four fifths of the grid's column width.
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
import nl.selsato.app.display.ViewHolderAssignmentGridItem;
import nl.selsato.app.model.ACEAssignment;
import nl.selsato.app.util.Utility;

public class ACEAssignmentAdapter extends ArrayAdapter<ACEAssignment> {
    // Constants
    private final String LOG_TAG = ACEAssignmentAdapter.class.getSimpleName();

    // Context
    private Context mContext;
    private ACEDBHelper mDbHelper;

    private int mLayoutResourceID;
    private ArrayList<ACEAssignment> mAssignments;

    private int mColorActive, mColorInactive;

    /**
     * Zero until setAssignmentID is called, and read only when mHighlightActiveAssignment is true.
     */
    private long mAssignmentID = 0;
    private boolean mHighlightActiveAssignment = false;

    public ACEAssignmentAdapter(Context context,
                                int layoutResourceID, ArrayList<ACEAssignment> data,
                                int color_active, int color_inactive, boolean highlightActiveAssignment) {
        super(context, layoutResourceID, data);
        mContext = context;
        mLayoutResourceID = layoutResourceID;
        mAssignments = data;

        // Resource IDs are resolved to color ints once here, so getView can apply them directly to
        // every row.
        mColorActive = ContextCompat.getColor(context, color_active);
        mColorInactive = ContextCompat.getColor(mContext, color_inactive);

        mHighlightActiveAssignment = highlightActiveAssignment;
    }

    /**
     * Stores the ID without redrawing, so it must be followed by setData or notifyDataSetChanged
     * before the highlight changes on screen.
     */
    public void setAssignmentID(long assignmentID) {
        mAssignmentID = assignmentID;
    }

    /**
     * The list given to the constructor is also the one ArrayAdapter counts, so it is cleared and
     * refilled in place rather than replaced. The argument must be a different list instance,
     * because clearing first would otherwise empty it before the copy.
     */
    public void setData(ArrayList<ACEAssignment> data) {
        mAssignments.clear();
        mAssignments.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderAssignmentGridItem vh;

        int img_width = 120;
        int img_height = 120;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.assignment_grid_item, parent, false);

            // Initialize viewholder and tag
            vh = new ViewHolderAssignmentGridItem(row);
            row.setTag(vh);
        } else {
            // Set viewholder
            vh = (ViewHolderAssignmentGridItem) row.getTag();
        }

        // Retrieve ACEAssignment object
        ACEAssignment assignment = mAssignments.get(position);

        // Set assignment name
        vh.nameView.setText(assignment.getName());

        // Determine if we want a larger thumbnail for tablet or phone
        if (mContext.getResources().getBoolean(R.bool.isTablet)) {
            img_width = 150;
            img_height = 150;
        }

        // Get assignment thumb
        Bitmap image = Utility.decodeSampledBitmapFromFile(mContext,
                "assignments/" + assignment.getImgFileName(),
                img_width, img_height);

        vh.imageView.setImageBitmap(image);

        // Every branch sets both the text color and the filter, because a recycled row keeps
        // whatever colors its previous item had.
        if (mHighlightActiveAssignment) {
            if (assignment.getID() == mAssignmentID) {
                vh.nameView.setTextColor(mColorActive);
                vh.imageView.setColorFilter(mColorActive, PorterDuff.Mode.MULTIPLY);
            } else {
                vh.nameView.setTextColor(mColorInactive);
                vh.imageView.setColorFilter(mColorInactive, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            vh.nameView.setTextColor(mColorInactive);
            vh.imageView.setColorFilter(mColorInactive, PorterDuff.Mode.MULTIPLY);
        }

        // Have the image view width 4/5 the column width of GridView
        int grid_item_col_width = (((GridView) parent).getColumnWidth());
        // Integer division: a 300 px column gives 300 - 60 = 240, and a 302 px column gives 302 -
        // 60 = 242. The cast above throws if parent is not a GridView.
        int remainder = grid_item_col_width - grid_item_col_width / 5;
        vh.imageView.getLayoutParams().width = remainder;
        vh.imageView.getLayoutParams().height = remainder;
        // Needed so the width and height written into the existing layout params are measured
        // again.
        vh.imageView.requestLayout();

        return row;
    }


}
