/*
 * Hosts one preference fragment that reacts to edits of the shared preferences while it is on
 * screen. The activity only places the fragment. The fragment wires two click-only entries, a
 * speech test and a colour picker. Between onResume and onPause it listens for changed keys, and
 * each key it knows maps to one reaction: clearing and re-fetching ClassUtils state, queueing work
 * with a fixed action on one of two job services, or switching the default night mode.
 */
package apps.syst.com.devbib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Arrays;

import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.BackGroundJobIntentService;
import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * The app's preference screen (res/xml/settings.xml), writing the keys the app reads through
 * ClassUtils.getSharedPref. A changed translation choice refreshes ClassUtils' static lists, a
 * changed reminder re-arms or cancels its alarm, and night mode applies at once.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views built afterwards take
        // it.
        setTheme(MainApplication.getInstance().getAppTheme(false));
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the old fragment itself, and adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // These entries store nothing by themselves; returning true marks the click as
            // handled.
            findPreference("tts_test").setOnPreferenceClickListener(preference -> {
                new TtsTest(getActivity()).testTts();
                return true;
            });
            findPreference("FCOLOR").setOnPreferenceClickListener(preference -> {
                new ColorPicker(getActivity())
                        .setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                            @Override
                            public void onChooseColor(int position, int color) {
                                // Only a non-negative position saves the colour under FCOLOR; a
                                // negative one leaves the stored value as it was.
                                if (position >= 0)
                                    ClassUtils.getInstance(getActivity()).saveIntSharedPref("FCOLOR", color);
                            }

                            @Override
                            public void onCancel() {
                            }
                        })
                        .setColors(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.widget_colors))))
                        .setTitle("Widget text colour")
                        .show();
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Changes made while the screen is paused get no reaction here, since the listener is
            // only registered between onResume and onPause.
            ClassUtils.getSharedPref(getActivity()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            ClassUtils.getSharedPref(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            // A null key has to be skipped before the switch, because switching on a null String
            // throws.
            if (key == null) return;
            switch (key) {
                case "bselver":
                    // Unlike def_bib, a version change also empties the static version list before
                    // getInstance is called.
                    ClassUtils.verArrList.clear();
                    ClassUtils.getInstance(getActivity());
                    break;
                case "def_bib":
                    ClassUtils.getInstance(getActivity());
                    break;
                case "bnots":
                    AlarmJobIntentService.enqueueWork(getActivity(),
                            new Intent(getActivity(), AlarmJobIntentService.class).setAction("_ltdayverse_"));
                    break;
                // Both launch keys fall through to the same _launch_app work.
                case "bstart":
                case "bstartm":
                    AlarmJobIntentService.enqueueWork(getActivity(),
                            new Intent(getActivity(), AlarmJobIntentService.class).setAction("_launch_app"));
                    break;
                case "bstic":
                    BackGroundJobIntentService.enqueueWork(getActivity(),
                            new Intent(getActivity(), BackGroundJobIntentService.class).setAction("_bstic_not_"));
                    break;
                case "bnight":
                    // true forces night mode; false, or a missing value, follows the system
                    // setting rather than forcing day.
                    AppCompatDelegate.setDefaultNightMode(sp.getBoolean("bnight", false)
                            ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }
    }
}
