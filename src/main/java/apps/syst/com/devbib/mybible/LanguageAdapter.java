/*
 * Keeps a full copy of the languages, lets the shown list be narrowed to those whose lowercased
 * name contains a given text, and labels each row with the language name.
 */
package apps.syst.com.devbib.mybible;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.faithcomesbyhearing.dbt.model.VolumeLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The languages of the library, by name; filter keeps those whose name contains the text typed.
 */
public class LanguageAdapter extends ArrayAdapter<VolumeLanguage> {
    private final List<VolumeLanguage> allLanguages;

    public LanguageAdapter(Activity activity, List<VolumeLanguage> languages) {
        // The adapter gets its own copy because filter clears and refills it; allLanguages keeps
        // every entry to filter from.
        super(activity, android.R.layout.simple_list_item_1, new ArrayList<>(languages));
        allLanguages = new ArrayList<>(languages);
    }

    public void filter(String text) {
        clear();
        for (VolumeLanguage language : allLanguages) {
            // Only the name is lowercased, so a text with an uppercase letter matches nothing,
            // while an empty text matches every language.
            if (language.getLanguageName().toLowerCase(Locale.getDefault()).contains(text)) {
                add(language);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getLanguageName());
        return view;
    }
}
