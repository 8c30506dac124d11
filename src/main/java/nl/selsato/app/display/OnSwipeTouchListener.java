package nl.selsato.app.display;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that calls onSwipeLeft() or onSwipeRight() when a finger moves across the view
 * it is set on, further sideways than up or down. The view keeps its own handling of every other
 * touch (a ScrollView still scrolls, a grid's items still take clicks), and a view that takes no
 * touches of its own, such as a plain LinearLayout, still gets the whole gesture.
 *
 * Activities build these listeners in field initialisers while their context is still null, so
 * nothing here needs the context; sizes come from the view when it is touched.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    // Shortest sideways move, in dp, that counts as a swipe
    private static final int SWIPE_DISTANCE_DP = 50;

    // Where the gesture that is being followed went down
    private float mDownX, mDownY;
    private boolean mTracking = false;

    public OnSwipeTouchListener(Context context) {
        // The context may be null and is not needed
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTracking = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    mTracking = false;
                    if (onGestureEnd(view, event, event.getX() - mDownX, event.getY() - mDownY)) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }

        // The view handles the event as it would without this listener. The event is taken here
        // even when the view does not take it, so that the rest of the gesture comes back here.
        view.onTouchEvent(event);
        return true;
    }

    /**
     * Called when a followed gesture ends with the distance it moved. Returns whether the gesture
     * was acted upon, after the view's own handling of it has been cancelled.
     */
    protected boolean onGestureEnd(View view, MotionEvent event, float distanceX, float distanceY) {
        float swipeDistance = SWIPE_DISTANCE_DP * view.getResources().getDisplayMetrics().density;
        if (Math.abs(distanceX) < swipeDistance || Math.abs(distanceX) <= Math.abs(distanceY)) {
            return false;
        }

        cancelViewTouch(view, event);
        if (distanceX > 0) {
            onSwipeRight();
        } else {
            onSwipeLeft();
        }
        return true;
    }

    /**
     * Ends the view's own handling of the gesture without a click or a fling.
     */
    protected void cancelViewTouch(View view, MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        cancel.recycle();
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
