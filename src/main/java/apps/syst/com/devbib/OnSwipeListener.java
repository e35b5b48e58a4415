package apps.syst.com.devbib;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A convenient SimpleOnGestureListener that provides easy to use swipe detection.
 * <p/>
 * To use, extend this class and override <code>onSwipe()</code>.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Returns a direction given an angle.
         * <p/>
         * Directions are defined as follows:
         * <p/>
         * Up: [45, 135)
         * Right: [0,45) and [315, 360)
         * Down: [225, 315)
         * Left: otherwise
         *
         * @param angle an angle from 0 to 360
         * @return the direction of an angle
         */
        public static Direction get(double angle) {
            // Boundaries go to the higher sector: 45 is up, 135 left, 225 down, 315 right. For
            // example, 90 is up and 180 is left.
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            }
            else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            }
            else if (inRange(angle, 225, 315)) {
                return Direction.down;
            }
            else {
                return Direction.left;
            }

        }

        /**
         * @param angle an angle
         * @param init the initial bound
         * @param end the final bound
         * @return returns true if the given angle is in the interval [init, end).
         */
        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    };

    /**
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x-axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y-axis.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float x1 = e1.getX();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float y2 = e2.getY();

        Direction direction = getDirection(x1,y1,x2,y2);
        // Velocity is ignored; only the start and end points decide the direction.
        return onSwipe(direction);
    }

    /**
     * Override this method. The Direction enum will tell you how the user swiped.
     *
     * @param direction the direction
     * @return true if it has consumed the swipe event, else false
     */
    public boolean onSwipe(Direction direction){
        return false;
    }

    /**
     * Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
     * returns the direction that an arrow pointing from p1 to p2 would have.
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     * @return the direction
     */
    public Direction getDirection(float x1, float y1, float x2, float y2){
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.get(angle);
    }

    /**
     *
     * Finds the angle between two points in the plane (x1,y1) and (x2, y2)
     * The angle is measured with 0/360 being the X-axis to the right, angles
     * increase counter clockwise.
     *
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     * @return the angle between two points
     */
    public double getAngle(float x1, float y1, float x2, float y2){
        // Screen y grows downward, so y1 - y2 flips it to the usual math orientation. Adding PI
        // and then 180 degrees, taken mod 360, gives the atan2 angle in [0, 360). A swipe straight
        // up gives atan2 = PI/2, so rad = 3PI/2, 270 + 180 = 450, and 450 % 360 = 90, which is up.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }
}
