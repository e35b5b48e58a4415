/*
 * Turns raw touches on a RecyclerView into callbacks through a GestureDetector: a single tap, a
 * double tap or a long press on the row under the finger, and left or right swipes for the list as
 * a whole. onInterceptTouchEvent feeds events to the detector and reports a click when the
 * detector returns true, which happens on a single tap-up. The other gestures are reported from
 * the detector's own callbacks. Touches are never intercepted, so rows and scrolling still receive
 * them.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    /**
     * The distance is in pixels and the fling velocity in pixels per second. A horizontal swipe
     * must exceed both thresholds.
     */
    private static final int SWIPE_THRESHOLD = 80;
    private static final int SWIPE_VELOCITY_THRESHOLD = 50;

    private GestureDetector gestureDetector;
    private RecyclerClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                 final RecyclerClickListener listener) {
        clickListener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // Returning true makes the detector's onTouchEvent return true on a single tap's
                // up event, and onInterceptTouchEvent treats that as a click.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row
                    // being removed, and the listener receives it unchanged.
                    listener.onDoubleClick(child, recyclerView.getChildAdapterPosition(child));
                }
                // Not reported as handled, so the second tap is not also taken as a click.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && listener != null) {
                    listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }

            @Override

            public boolean onFling(MotionEvent event1, MotionEvent event2,

                                   float velocityX, float velocityY) {

                // A fling is never reported as handled, so it is not taken as a click where it
                // ends. Any exception, including a null listener on a swipe, is printed.
                try {

                    float diffY = event2.getY() - event1.getY();

                    float diffX = event2.getX() - event1.getX();

                    // The horizontal move must be larger than the vertical one. Example: diffX
                    // -120, diffY 30 and velocityX -400 pass both thresholds and call onSwipeLeft.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {

                                listener.onSwipeRight();
                            } else {

                                listener.onSwipeLeft();
                            }
                        }
                    }

                    else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // vertical swipes are not handled
                    }

                } catch (Exception exception) {

                    exception.printStackTrace();

                }

                return false;

            }

        });
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        // By short-circuit evaluation, the detector sees only events that land on a row while a
        // listener is set. An event between rows is not fed to it.
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // The detector returns true for a single tap-up, which is taken as a click.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(motionEvent)) {

            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));

        }
        // Returning false never claims the gesture. RecyclerView calls onTouchEvent below only for
        // a listener that intercepted.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Tap callbacks get the row view and its adapter position. The swipes apply to the whole list
     * and carry no position.
     */
    public interface RecyclerClickListener {

        void onClick(View view, int position);

        void onDoubleClick(View view, int position);

        void onLongClick(View view, int position);

        void onSwipeLeft();

        void onSwipeRight();
    }

}
