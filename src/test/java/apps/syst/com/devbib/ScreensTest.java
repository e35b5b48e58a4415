/*
 * Drives the home screen, the reader and the dialogs they open under Robolectric, and checks what
 * each step leads to: a started intent, a stored preference or text on screen. setUp must reset
 * the process-wide singletons before it installs the database, and only then read the application
 * and its shared preferences. Drawer and dialog steps reuse SettingsTest's select, press and
 * drawer helpers. Screens.follow is handed the activity that started something, together with the
 * class expected to be started.
 */
package apps.syst.com.devbib;

import static apps.syst.com.devbib.SettingsTest.drawer;
import static apps.syst.com.devbib.SettingsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** Issue 12, J36: credits, rate, invite, links, tours, widget how-to, verses of the day, locate. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the database is installed, so the new database is not
        // opened through an instance left from an earlier test's application.
        Singletons.reset();
        Screens.installDatabase();
        app = RuntimeEnvironment.getApplication();
        // Tests seed and check preferences through this one handle, taken from ClassUtils on the
        // fresh application.
        prefs = ClassUtils.getSharedPref(app);
    }

    private MainActivity home() throws Exception {
        // setup() runs create, start, resume and visible. Screens.settle is then given a condition
        // that is never true.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(() -> false);
        return main;
    }

    private static void clickLast(ViewGroup group) {
        // The last child is the one drawn on top of the others. Idling the main looper lets work
        // posted by the click run before the next step.
        group.getChildAt(group.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void creditsFromTheDrawer() throws Exception {
        CreditActivity credits = drawer(home(), R.id.navcrd, CreditActivity.class);

        assertTrue(credits.textView.getText().toString().endsWith("All glory to God"));
    }

    @Test
    public void rateFromTheDrawerOpensTheStoreAndStopsAsking() throws Exception {
        MainActivity main = home();
        SettingsTest.select(main, R.id.navfbk);

        // Accepting the rating dialog must both start the store intent and set rta_opt_out.
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("market://details?id=apps.syst.com.devbib", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rta_opt_out", false));
    }

    @Test
    public void rateDialogWaitsForTenLaunchesOverSevenDaysAndNotAfterOptOut() {
        // The activity is built without setup, so no lifecycle callback runs. The only RateThisApp
        // calls are the ones below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        long eightDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        // The install date is eight days back and 8 launches are stored. After the first onStart
        // the test expects no dialog. After the second it expects one, matching the ten-launch
        // rule in the test name.
        prefs.edit().putLong("rta_install_date", eightDaysAgo).putInt("rta_launch_times", 8).commit();
        RateThisApp.onStart(main);
        RateThisApp.showRateDialogIfNeeded(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RateThisApp.onStart(main);
        RateThisApp.showRateDialogIfNeeded(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Declining is pressed here; the call after the reset must not build a new dialog.
        press(AlertDialog.BUTTON_NEGATIVE);
        // reset clears Robolectric's record of the latest dialog, so a null after the next call
        // means no new dialog was made.
        ShadowAlertDialog.reset();
        RateThisApp.showRateDialogIfNeeded(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The opt-out is cleared and the install date moved to now, while the launch count is left
        // as it was. Only the seven-day rule can hold the dialog back now, and the test expects
        // none.
        prefs.edit().putLong("rta_install_date", System.currentTimeMillis()).putBoolean("rta_opt_out", false).commit();
        RateThisApp.showRateDialogIfNeeded(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void inviteSharesTheAppLinkThroughOtherApps() throws Exception {
        MainActivity main = home();
        SettingsTest.select(main, R.id.nav_share);

        // The neutral button of the invite dialog shares through other apps.
        press(AlertDialog.BUTTON_NEUTRAL);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT must
        // equal the shrapp string.
        assertEquals(app.getString(R.string.shrapp), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialLinksAndEmailOpenTheirApps() throws Exception {
        MainActivity main = home();

        // Each tap is checked against the exact URI of the next started intent, in the order the
        // taps are made.
        main.findViewById(R.id.fbtv).performClick();
        assertEquals("https://www.facebook.com/examplepage/", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.twtv).performClick();
        assertEquals("https://www.twitter.com/examplehandle", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.sam).performClick();
        // The email entry shows a dialog first, and only its positive button leads to the SENDTO
        // intent with a mailto: URI.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    @Test
    public void firstRunTourOnHomeEndsInSettings() throws Exception {
        MainActivity main = home();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();

        // Two taps on the top layer step through the home tour. The condition handed to settle
        // turns true once an activity has been started. The test expects app_tut_done_ to be set
        // and that activity to be settings.
        clickLast(decor);
        clickLast(decor);
        Screens.settle(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertTrue(prefs.getBoolean("app_tut_done_", false));
        Screens.follow(main, SettingsActivity.class);
    }

    @Test
    public void readerTourRunsOnceAndChosenTranslationsKeepSettingsClosed() throws Exception {
        // One translation is already chosen, so, per the test name, the reader has no reason to
        // open settings.
        prefs.edit().putStringSet("bselver", new HashSet<>(Arrays.asList("kjv_vtxt"))).commit();
        ReadBibActivity reader = Robolectric.buildActivity(ReadBibActivity.class, new Intent(app, ReadBibActivity.class)).setup().get();
        Screens.settle(() -> false);

        clickLast((ViewGroup) reader.getWindow().getDecorView());
        Screens.settle(() -> false);

        // Using true as the default makes the check strict: it passes only if the key is stored
        // and stored as false.
        assertFalse(prefs.getBoolean("app_tut_done_rbib_", true));
        // Nothing is started: the reader stays open and does not move on to settings.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void widgetHowToFromHome() throws Exception {
        MainActivity main = home();

        main.findViewById(R.id.widtv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The how-to dialog is found by its fragment tag, and its message is read from the bno
        // view inside that dialog.
        DialogFragment howTo = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("How-To");
        assertEquals(app.getString(R.string.hwtomsg), ((TextView) howTo.getDialog().findViewById(R.id.bno)).getText().toString());
    }

    @Test
    public void versesOfTheDayListOpensTodaysVerseInTheReader() throws Exception {
        TodayVerseListActivity list = drawer(home(), R.id.navtv, TodayVerseListActivity.class);
        // The list has no id here, so it is found by position: child 0 of the content root.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Rows are zero-based and quote ids one-based. On day-of-year 32 the test clicks position
        // 31 and queries _id_ 32.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        rows.performItemClick(null, day - 1, day - 1);

        Intent read = shadowOf(list).peekNextStartedActivity();
        // The query joins today's quote to its verse row. This gives the reference shown on the
        // row and the book, chapter and verse ids the reader intent must carry.
        try (Cursor quote = SwSqliteDb.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT v.oref, v.bid, v.cid, v.vnum FROM _quo_ q JOIN bobsVerses v ON v.bid = q.bid AND v.cid = q.cid AND v.vnum = q.vnum WHERE q._id_ = ?",
                new String[]{String.valueOf(day)})) {
            assertTrue(quote.moveToFirst());
            // The row text must be the verse reference followed by " - ".
            assertTrue(rows.getItemAtPosition(day - 1).toString().startsWith(quote.getString(0) + " - "));
            assertEquals(Arrays.asList(quote.getInt(1), quote.getInt(2), quote.getInt(3)), Arrays.asList(read.getIntExtra(ReadBibActivity.BKID, 0),
                    read.getIntExtra(ReadBibActivity.CHID, 0), read.getIntExtra(ReadBibActivity.VRID, 0)));
        }
        Screens.follow(list, ReadBibActivity.class);
    }

    @Test
    public void locateFromTheReaderMenuOpensThePassage() throws Exception {
        prefs.edit().putStringSet("bselver", new HashSet<>(Arrays.asList("kjv_vtxt"))).commit();
        ReadBibActivity reader = Robolectric.buildActivity(ReadBibActivity.class, new Intent(app, ReadBibActivity.class)).setup().get();
        // The locate menu item is clicked straight after setup, with no settle step in between.
        shadowOf(reader).clickMenuItem(R.id.bloc);
        LocateActivity locate = Screens.follow(reader, LocateActivity.class);
        // The form is found by position. Child 0 is the reference field and child 1 is the button
        // that submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) locate.findViewById(android.R.id.content)).getChildAt(0);
        EditText reference = (EditText) form.getChildAt(0);

        // A chapter written as a word is rejected: nothing is started and the field carries an
        // error.
        reference.setText("Genesis one");
        form.getChildAt(1).performClick();
        assertNull(shadowOf(locate).getNextStartedActivity());
        assertTrue(reference.getError() != null);

        reference.setText("1 John 4:8");
        form.getChildAt(1).performClick();
        Intent read = shadowOf(locate).peekNextStartedActivity();
        // "1 John 4:8" must become book 62, chapter 4, verse 8. A missing extra would read as the
        // default 0 and fail the check.
        assertEquals(Arrays.asList(62, 4, 8), Arrays.asList(read.getIntExtra(ReadBibActivity.BKID, 0),
                read.getIntExtra(ReadBibActivity.CHID, 0), read.getIntExtra(ReadBibActivity.VRID, 0)));
        Screens.follow(locate, ReadBibActivity.class);
    }
}
