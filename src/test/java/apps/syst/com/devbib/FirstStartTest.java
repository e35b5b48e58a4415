/*
 * Runs the app's launch path under Robolectric from an empty state, splash then setup installing
 * the database then home, and checks where later launches and failure cases lead. A shared helper
 * walks from splash to setup, waits for the Continue button to be enabled and follows through to
 * MainActivity. Other cases seed the install flag or the database path directly, so the splash
 * meets an empty or unopenable database and must show its failure dialog. One test takes an
 * installed database back to version 7 and checks that opening it through SwSqliteDb brings it to
 * version 9, and another installs a package the splash reacts to as an ad blocker.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Unlike DevotionalTest, no database is installed here, so each test begins as a fresh
        // install unless it seeds state itself.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Splash -> Setup (install, Continue) -> Main, as on a fresh install. */
    private MainActivity install() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SetupActivity setup = Screens.follow(splash, SetupActivity.class);
        // Waits for the button to become enabled before clicking it.
        Screens.settle(() -> setup.findViewById(R.id.loginButton).isEnabled());
        setup.findViewById(R.id.loginButton).performClick();
        return Screens.follow(setup, MainActivity.class);
    }

    @Test
    public void freshInstallReachesHomeWithTodaysVerseFromTheInstalledDatabase() throws Exception {
        MainActivity main = install();

        assertTrue(ClassUtils.getSharedPref(app).getBoolean("\u00efsStartDbInstalled", false));
        // Today's verse is found by joining the _quo_ row whose _id_ is the day of year to
        // bobsVerses on bid, cid and vnum.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("DEV_BIBLE_DB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor verse = db.rawQuery("SELECT v.oref, v.kjv_vtxt FROM _quo_ q JOIN bobsVerses v ON v.bid = q.bid AND v.cid = q.cid AND v.vnum = q.vnum WHERE q._id_ = ?",
                     new String[]{String.valueOf(day)})) {
            assertTrue(verse.moveToFirst());
            // Home shows the verse as its oref, " - ", the kjv_vtxt text and " (KJV)".
            assertEquals(verse.getString(0) + " - " + verse.getString(1) + " (KJV)",
                    ((TextView) main.findViewById(R.id.quotxt)).getText().toString());
        }
    }

    @Test
    public void laterLaunchGoesFromSplashStraightHome() throws Exception {
        install();
        // Reset again so the second splash starts without the first run's singletons, while
        // installed files and prefs stay.
        Singletons.reset();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Screens.follow(splash, MainActivity.class);
    }

    @Test
    public void installedButEmptyDevotionalsOfferReinstall() throws Exception {
        // The flag claims an install although no database was copied, so the splash finds no
        // devotionals.
        ClassUtils.getInstance(app).saveBoolSharedPref("\u00efsStartDbInstalled", true);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops! Database Failure", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog must send the user back to SetupActivity to reinstall.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(SetupActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedDatabaseThatCannotBeOpenedOffersReinstall() throws Exception {
        ClassUtils.getInstance(app).saveBoolSharedPref("\u00efsStartDbInstalled", true);
        // A directory now sits at the database path, so it cannot be opened as a database.
        app.getDatabasePath("DEV_BIBLE_DB").mkdirs();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops! Database Failure", shadowOf(dialog).getTitle().toString());
    }

    /** A database from an older release gets every later schema step when it is opened. */
    @Test
    public void olderDatabaseGetsEachLaterStepOnOpen() throws Exception {
        Screens.installDatabase();
        try (SQLiteDatabase db = PlanTest.database()) {
            // Dropping amp_vtxt and setting version 7 makes the file look like one from an older
            // release.
            db.execSQL("ALTER TABLE bobsVerses DROP COLUMN amp_vtxt");
            db.setVersion(7);
        }

        // Opening through SwSqliteDb runs the upgrade steps from version 7; the query below then
        // needs both amp_vtxt and isBg to exist.
        SQLiteDatabase db = SwSqliteDb.getInstance(app).getReadableDatabase();

        try (Cursor verse = db.rawQuery("SELECT amp_vtxt, isBg FROM bobsVerses WHERE oref = 'Gen.1.1'", null)) {
            assertTrue(verse.moveToFirst());
        }
        assertEquals(9, db.getVersion());
    }

    @Test
    public void adBlockerWarningUsesOneChance() throws Exception {
        install();
        Singletons.reset();
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.adaway";
        // Installing a package under a blocker's package name is what makes the splash see an ad
        // blocker.
        shadowOf(app.getPackageManager()).installPackage(blocker);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ads Blocking Detected!", shadowOf(dialog).getTitle().toString());
        // The chance counter must be stored as 6; the default of 7 applies only if nothing was
        // written.
        assertEquals(6, ClassUtils.getSharedPref(app).getInt("_ads_blk_cnt_", 7));
        // While the warning is up the splash starts nothing; home follows only after the positive
        // button.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
