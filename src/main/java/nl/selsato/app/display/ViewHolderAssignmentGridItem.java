package nl.selsato.app.display;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.selsato.app.R;

/**
 * Views of one cell of the assignment grid (layout assignment_grid_item), kept in the row's tag.
 */
public class ViewHolderAssignmentGridItem {
    public final TextView nameView;
    public final ImageView imageView;

    public ViewHolderAssignmentGridItem(View row) {
        nameView = (TextView) row.findViewById(R.id.assignment_grid_item_name);
        imageView = (ImageView) row.findViewById(R.id.assignment_grid_item_image);
    }
}
