package nl.selsato.app.display;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe listener for the previous and next areas of a screen, which act as buttons: a tap on the
 * view calls onClick(), a swipe calls onSwipeLeft() or onSwipeRight().
 */
public class OnSwipeOrClickTouchListener extends OnSwipeTouchListener {

    public OnSwipeOrClickTouchListener(Context context) {
        super(context);
    }

    @Override
    protected boolean onGestureEnd(View view, MotionEvent event, float distanceX, float distanceY) {
        if (super.onGestureEnd(view, event, distanceX, distanceY)) {
            return true;
        }

        // A finger that came up where it went down is a tap
        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        if (Math.abs(distanceX) > touchSlop || Math.abs(distanceY) > touchSlop) {
            return false;
        }

        cancelViewTouch(view, event);
        onClick();
        return true;
    }

    public void onClick() {
    }
}
