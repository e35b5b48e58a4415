/*
 * Stand-in for ColorPicker (petrov.kristiyan.colorpicker, not served here): a dialog with one
 * swatch per colour. Tapping a swatch closes it and hands its position and colour int to
 * onChooseColor; Cancel, back or a tap outside call onCancel.
 */
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;

public class ColorPicker {

    private final Activity activity;
    private final ArrayList<Integer> colors = new ArrayList<>();
    private OnChooseColorListener listener;
    private boolean roundColorButton;
    private String title;

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Colours as "#RRGGBB" (or "#AARRGGBB") strings. */
    public ColorPicker setColors(ArrayList<String> colors) {
        this.colors.clear();
        for (String color : colors) {
            this.colors.add(Color.parseColor(color));
        }
        return this;
    }

    public ColorPicker setRoundColorButton(boolean roundColorButton) {
        this.roundColorButton = roundColorButton;
        return this;
    }

    public ColorPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(5);
        grid.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), 0);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
        // When no colours were set, this stub shows an empty grid that only Cancel, back or an
        // outside tap can close, unlike the library, which falls back to its built-in default
        // palette.
        for (int i = 0; i < colors.size(); i++) {
            int position = i;
            int color = colors.get(i);
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(roundColorButton ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            swatch.setColor(color);
            swatch.setStroke((int) density, Color.GRAY);
            View button = new View(activity);
            button.setBackground(swatch);
            button.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onChooseColor(position, color);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = (int) (40 * density);
            params.height = (int) (40 * density);
            params.setMargins((int) (6 * density), (int) (6 * density), (int) (6 * density), (int) (6 * density));
            grid.addView(button, params);
        }
        dialog.show();
    }
}
