/*
 * Lists the given volumes as one text row each, labelled with the volume name.
 */
package apps.syst.com.devbib.mybible;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.faithcomesbyhearing.dbt.model.Volume;

import java.util.List;

/**
 * The volumes of one language, by name.
 */
public class VolumeAdapter extends ArrayAdapter<Volume> {

    public VolumeAdapter(Activity activity, List<Volume> volumes) {
        // ArrayAdapter works on the given list itself, so later changes to it show after
        // notifyDataSetChanged.
        super(activity, android.R.layout.simple_list_item_1, volumes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The base view shows the item's toString(); here that text is replaced with the name.
        view.setText(getItem(position).getVolumeName());
        return view;
    }
}
