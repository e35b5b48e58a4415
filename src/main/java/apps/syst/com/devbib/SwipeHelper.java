/*
 * Lets list rows be dragged left to uncover buttons drawn behind them, and turns taps on those
 * buttons into callbacks that carry the row's adapter position. While a row is dragged,
 * onChildDraw asks the subclass once for that row's buttons, caches them by position and paints
 * them into the space the row leaves. When a swipe completes, onSwiped keeps that row's buttons
 * and records swipedPos. From then on, touches are fed to a gesture detector that checks each
 * button's last drawn region, and a hit or a new swipe rebinds the open row, which closes it.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swiping a row of the list to the left uncovers the buttons that instantiateUnderlayButton gives
 * for it; tapping one hands the row's position to its listener and closes the row again.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Width in pixels that each button may take; it also caps how far a row can be dragged.
     */
    private static final int BUTTON_WIDTH = 220;
    private final RecyclerView recyclerView;
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer = new HashMap<>();
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * -1 means no row is open, and touches are then not passed to the gesture detector.
     */
    private int swipedPos = -1;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // No drag directions and left swipe only; onMove never moves rows either.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : buttons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        closeSwipedRow();
                        break;
                    }
                }
                return true;
            }
        });
        // Returning false leaves the RecyclerView to scroll and swipe as usual; the detector only
        // watches the events.
        recyclerView.setOnTouchListener((view, event) -> {
            if (swipedPos >= 0) {
                gestureDetector.onTouchEvent(event);
            }
            return false;
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        closeSwipedRow();
        // The previous row is closed before the new position is recorded, since closeSwipedRow
        // resets swipedPos to -1.
        swipedPos = viewHolder.getAdapterPosition();
        buttons = buttonsBuffer.containsKey(swipedPos) ? buttonsBuffer.get(swipedPos) : new ArrayList<>();
        // Clearing the cache makes other rows build fresh buttons the next time they are dragged.
        buttonsBuffer.clear();
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // A row counts as swiped once it is dragged half its width.
        return 0.5f;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;
        if (pos >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = buttonsBuffer.get(pos);
            if (buffer == null) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                buttonsBuffer.put(pos, buffer);
            }
            // The drag is capped at the buttons' total width. With two buttons, a drag of -600
            // becomes -440 and each button gets 220 pixels, the first from right-220 to right. At
            // -100, each gets 50.
            translationX = Math.max(dX, -buffer.size() * BUTTON_WIDTH);
            float right = itemView.getRight();
            for (UnderlayButton button : buffer) {
                // Buttons are laid out right to left in list order, each taking an equal share of
                // the uncovered strip.
                float left = right + translationX / buffer.size();
                button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
                right = left;
            }
        }
        // The row itself is drawn with the capped offset, so it never slides past its buttons.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void closeSwipedRow() {
        if (swipedPos >= 0 && recyclerView.getAdapter() != null) {
            // Rebinding the row redraws it at rest, which closes it.
            recyclerView.getAdapter().notifyItemChanged(swipedPos);
        }
        swipedPos = -1;
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;
        private int pos;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        /**
         * Only a button drawn at least once has a region, and the position passed on is the one
         * from its last draw.
         */
        boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        void onDraw(Canvas c, RectF rect, int pos) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            c.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(36);
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
            clickRegion = rect;
            this.pos = pos;
        }
    }
}
