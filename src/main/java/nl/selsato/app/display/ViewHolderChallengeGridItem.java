package nl.selsato.app.display;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.selsato.app.R;

/**
 * Views of one cell of the challenge grid (layout challenge_grid_item), kept in the row's tag.
 */
public class ViewHolderChallengeGridItem {
    public final TextView nameView;
    public final TextView descriptionView;
    public final ImageView imageView;

    public ViewHolderChallengeGridItem(View row) {
        nameView = (TextView) row.findViewById(R.id.challenge_grid_item_name);
        descriptionView = (TextView) row.findViewById(R.id.challenge_grid_item_description);
        imageView = (ImageView) row.findViewById(R.id.challenge_grid_item_image);
    }
}
