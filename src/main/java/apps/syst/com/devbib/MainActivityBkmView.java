/*
 * Inflates one row from bkm_view without attaching it and fills its two text views from the model.
 * The caller adds the view from getChildView to the parent. A tap starts ReadBibActivity with the
 * model's book, chapter and verse.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.syst.com.devbib.Models.VersesModel;

/**
 * One recent verse-diary entry on the home screen: the verse reference and the note, opening the
 * reader at the verse when tapped.
 */
public class MainActivityBkmView {
    private final View childView;

    public MainActivityBkmView(VersesModel model, LinearLayout parent) {
        Context context = parent.getContext();
        // attachToRoot is false, so the row takes the parent's layout params but the caller must
        // add it.
        childView = LayoutInflater.from(context).inflate(R.layout.bkm_view, parent, false);
        ((TextView) childView.findViewById(R.id.dt)).setText(model.getOsisRef());
        ((TextView) childView.findViewById(R.id.dtxt)).setText(model.getVerseText());
        childView.setOnClickListener(v -> {
            // The ids are parsed on each tap; a value that is not a number is logged and the tap
            // opens nothing.
            try {
                Intent intent = new Intent(context, ReadBibActivity.class);
                intent.putExtra("searchbible", true);
                intent.putExtra(ReadBibActivity.BKID, Integer.parseInt(model.getBookID()));
                intent.putExtra(ReadBibActivity.CHID, Integer.parseInt(model.getChapterID()));
                intent.putExtra(ReadBibActivity.VRID, Integer.parseInt(model.getVerseNum()));
                context.startActivity(intent);
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        });
    }

    public View getChildView() {
        return childView;
    }
}
