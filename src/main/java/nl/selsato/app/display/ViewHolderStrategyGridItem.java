package nl.selsato.app.display;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.selsato.app.R;

/**
 * Views of one cell of the strategy grid (layout strategy_grid_item), kept in the row's tag: the
 * name, the image, and the session count with its three stars.
 */
public class ViewHolderStrategyGridItem {
    public final TextView nameView;
    public final ImageView imageView;
    public final TextView sessionCountView;
    public final ImageView imageViewStar1;
    public final ImageView imageViewStar2;
    public final ImageView imageViewStar3;

    public ViewHolderStrategyGridItem(View row) {
        nameView = (TextView) row.findViewById(R.id.strategy_grid_item_name);
        imageView = (ImageView) row.findViewById(R.id.strategy_grid_item_image);
        sessionCountView = (TextView) row.findViewById(R.id.strategy_grid_item_session_count);
        imageViewStar1 = (ImageView) row.findViewById(R.id.strategy_grid_item_star1);
        imageViewStar2 = (ImageView) row.findViewById(R.id.strategy_grid_item_star2);
        imageViewStar3 = (ImageView) row.findViewById(R.id.strategy_grid_item_star3);
    }
}
