/*
 * Opens the settings screen under Robolectric, either from the home drawer or on its own, and
 * checks the keys it stores and their effects on the reader, the daily-verse alarm and
 * text-to-speech. The static helpers here are shared with ScreensTest. select fires a drawer item
 * and waits until an activity starts or a new dialog appears. press clicks a button on the newest
 * dialog. tap clicks the preference with a given key. Every test runs with the Screens.Jobs
 * shadow, and setUp resets singletons before installing the database.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Issue 12, J35: the settings screen writes the keys the app reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Jobs.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.installDatabase();
        prefs = ClassUtils.getSharedPref(RuntimeEnvironment.getApplication());
    }

    /** Picks a drawer item on the home screen and waits for what it opens. */
    static void select(MainActivity main, int item) throws Exception {
        // The current latest dialog is kept so the condition below can tell a newly shown dialog
        // from an old one, compared by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        // The menu item is passed straight to onNavigationItemSelected, without opening the
        // drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        Screens.settle(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before);
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs select, then returns the activity of the expected class that the drawer item started.
     */
    static <T extends Activity> T drawer(MainActivity main, int item, Class<T> expected) throws Exception {
        select(main, item);
        return Screens.follow(main, expected);
    }

    private static SettingsActivity settings() {
        // Builds and sets up settings directly from an explicit intent, with no home screen or
        // drawer.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
    }

    /** Taps the preference with this key in the settings list. */
    static void tap(SettingsActivity settings, String key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        // Walks the adapter rows in order, skips items that are not Preference objects, and clicks
        // the first one whose key matches. If none matches, an AssertionError naming the key is
        // thrown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row is clicked with a null view and its position as the id. The idle
                // afterwards runs the click handlers before returning.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void openedFromTheDrawerItHoldsTheReadersDefaultsAndSetsTheWidgetColour() throws Exception {
        SettingsActivity settings = drawer(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.navset, SettingsActivity.class);

        // getAll returns stored values with their types. So the flags must be stored as Boolean,
        // and values such as "20" and "0.8f" as strings, not numbers. A key that was never written
        // reads as null and fails its check.
        Map<String, ?> all = prefs.getAll();
        for (String on : new String[]{"bkm", "tts_v", "bnots", "bstart", "bstic"}) assertEquals(on, true, all.get(on));
        for (String off : new String[]{"showVers", "bshrc", "bnight", "bnotsfav", "bsv", "bsvf", "bsvv", "bsvn"}) assertEquals(off, false, all.get(off));
        assertEquals(new HashSet<>(Arrays.asList("kjv_vtxt")), all.get("bselver"));
        assertEquals(Arrays.asList("kjv_vtxt", "20", "0.8f", "0.8f", "06:00", "ENGKJV_WM"), Arrays.asList(all.get("def_bib"),
                all.get("bfsize"), all.get("tts_p"), all.get("tts_sr"), all.get("bstartm"), all.get("def_bib_aud")));

        tap(settings, "FCOLOR");
        // The colour swatches sit in the first child of the dialog's custom frame. Swatch 1 must
        // store Color.BLACK; RED is the default, so an unwritten key fails.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        swatches.getChildAt(1).performClick();
        assertEquals(Color.BLACK, prefs.getInt("FCOLOR", Color.RED));
    }

    @Test
    public void aTranslationChosenInSettingsAppearsAsATabInTheReader() throws Exception {
        prefs.edit().putStringSet("bselver", new HashSet<>(Arrays.asList("kjv_vtxt"))).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With only kjv_vtxt chosen, the home screen must leave verArrList holding just kjv before
        // anything changes.
        assertEquals(Arrays.asList("kjv"), ClassUtils.verArrList);
        SettingsActivity settings = drawer(main, R.id.navset, SettingsActivity.class);

        tap(settings, "bselver");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Row 4 of the translation list is ticked and confirmed, then row 4 of the default-bible
        // list is picked. The checks below expect niv to be that translation, shown and selected.
        choice.getListView().performItemClick(null, 4, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        tap(settings, "def_bib");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
        // showVers is flipped from its stored value, which the first test expects to default to
        // false.
        tap(settings, "showVers");
        settings.finish();
        ReadBibActivity reader = drawer(main, R.id.navrb, ReadBibActivity.class);
        // The reader is given until the niv tab exists before its state is checked.
        Screens.settle(() -> reader.findViewById(R.id.niv) != null);

        assertTrue(reader.findViewById(R.id.niv).isShown());
        assertTrue(reader.findViewById(R.id.niv).isSelected());
        assertTrue(reader.findViewById(R.id.kjv).isShown());
        assertFalse(reader.findViewById(R.id.amp).isShown());
    }

    @Test
    public void aReminderSwitchedOffCancelsItsAlarm() throws Exception {
        // bnots starts false, so the first run of jobs must leave no daily-verse alarm. Each tap
        // then flips the setting, giving 1 alarm and then 0.
        prefs.edit().putBoolean("bnots", false).commit();
        SettingsActivity settings = settings();
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        Screens.runJobs();
        assertEquals(0, verseAlarms(alarms));

        tap(settings, "bnots");
        Screens.runJobs();
        assertEquals(1, verseAlarms(alarms));

        tap(settings, "bnots");
        Screens.runJobs();
        assertEquals(0, verseAlarms(alarms));
    }

    private static long verseAlarms(AlarmManager alarms) {
        // Counts only the scheduled alarms whose PendingIntent carries the _ltdayverse_ action;
        // alarms for anything else are not counted.
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> "_ltdayverse_".equals(shadowOf(alarm.operation).getSavedIntent().getAction())).count();
    }

    @Test
    public void voiceTestSpeaksWithTheChosenVoice() throws Exception {
        SettingsActivity settings = settings();

        // tts_v is flipped before the test phrase is requested, and the voice checked below is the
        // one expected for that setting.
        tap(settings, "tts_v");
        tap(settings, "tts_test");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The newest TextToSpeech is the one the tap created, and its onInit is called by hand
        // with SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals("Who is like unto thee Oh Lord! Halleluyah", shadowOf(tts).getLastSpokenText());
        assertEquals("en-us-x-sfg#female_2-local", shadowOf(tts).getCurrentVoice().getName());
        // settle with no condition gives the engine time to be shut down after the phrase is
        // spoken.
        Screens.settle();
        assertTrue("the engine is let go once the phrase is spoken", shadowOf(tts).isShutdown());
    }
}
