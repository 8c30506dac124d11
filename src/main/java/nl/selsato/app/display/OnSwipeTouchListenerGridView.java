package nl.selsato.app.display;

import android.content.Context;

/**
 * Swipe listener for a GridView. The grid takes the touches on its items itself, so they never
 * reach the swipe listener of the container around it. Set on the grid, this catches a swipe over
 * the items, while a tap still clicks an item and a vertical move still scrolls the grid; a swipe
 * does not click the item it started on.
 */
public class OnSwipeTouchListenerGridView extends OnSwipeTouchListener {

    public OnSwipeTouchListenerGridView(Context context) {
        super(context);
    }
}
