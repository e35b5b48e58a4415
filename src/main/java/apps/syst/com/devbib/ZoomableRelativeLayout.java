/*
 * Lets the user pinch to zoom and drag to pan the first child view, at a scale from one to four
 * times. A touch listener set in init tracks the gesture mode and the finger offsets, and passes
 * every event to a ScaleGestureDetector whose onScale callback updates the shared scale. After
 * each event in drag or zoom mode, the listener clamps the offsets so the scaled child still
 * covers its unscaled bounds, then applies scale and offsets to the child. The layout needs at
 * least one child before any touch arrives.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4.0f;
    public enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private Mode mode = Mode.NONE;
    private float scale = 1.0f;
    /**
     * Last applied scale factor, or 0 when the next factor should be taken without comparing
     * signs.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offsets kept from the end of the last drag, so the next drag starts where the child was
     * left.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    private final static String TAG = "ZoomLayout";
    public ZoomableRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        this.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Handle touch events here...
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {

                    // Masking the action strips the pointer index, so pointer down and pointer up
                    // match whichever finger changes.
                    case MotionEvent.ACTION_DOWN:
                        ClassUtils.showLogger(TAG + " DOWN");
                        // Panning only starts when zoomed in. With prevDx 100 and a touch at x
                        // 300, startX is 200; moving to x 350 then gives dx 150, continuing from
                        // the old offset.
                        if (scale > 1f) {
                            mode = Mode.DRAG;
                            // We assign the current X and Y coordinate of the finger to startX and startY minus the previously translated amount for each coordinates
                            // This works even when we are translating the first time because the initial values for these two variables is zero.
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == Mode.DRAG) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        ClassUtils.showLogger(TAG + " UP");

                        mode = Mode.NONE;

                        // Saves the clamped offsets so the next ACTION_DOWN can resume from them.
                        prevDx = dx;
                        prevDy = dy;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = Mode.DRAG;
                        // The drag goes on from the finger that stays, at the current offset.
                        int stays = event.getActionIndex() == 0 ? 1 : 0;
                        startX = event.getX(stays) - dx;
                        startY = event.getY(stays) - dy;
                        break;
                }

                // Runs after the switch so that onScale updates scale before the clamp below uses
                // it for this same event.
                scaleDetector.onTouchEvent(event);

                if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                    // Stops a parent view, such as a scrolling container, from taking over the
                    // gesture while zooming or panning.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Largest offset that keeps the scaled child's edge at or past its unscaled
                    // edge, since scaling pivots on the view centre by default. For width 1000 at
                    // scale 2 this is (1000 - 500) / 2 * 2 = 500. At scale 1 it is 0, so no
                    // panning is possible.
                    float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    dx = Math.min(Math.max(dx, -maxDx), maxDx);
                    dy = Math.min(Math.max(dy, -maxDy), maxDy);
                    ClassUtils.showLogger(TAG, "Width: " + child().getWidth() + ", scale " + scale + ", dx " + dx
                            + ", max " + maxDx);
                    applyScaleAndTranslation();
                }

                // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scaleFactor = detector.getScaleFactor();
        ClassUtils.showLogger(TAG,"onScale" + scaleFactor);
        // Don't let the object get too small or too large.
        if (lastScaleFactor == 0.0f || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        }
        else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        ClassUtils. showLogger(TAG,"onScaleBegin");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        ClassUtils.showLogger(TAG,"onScaleEnd");
    }

    /**
     * The only view that is scaled and moved; any other children keep their size and place.
     */
    private View child() {
        return getChildAt(0);
    }

    private void applyScaleAndTranslation() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }
}
