/*
 * Tests what the home screen and the background refresh do with server data. Values given to
 * Screens.remoteConfig become remote-config defaults, and when MainActivity starts they must reach
 * the shared prefs and the message layout. A required version code above the installed one must
 * raise an update dialog whose positive button opens the store URL, while "68" must raise none.
 * The third test seeds Firebase nodes, runs the two content-refresh actions directly on
 * BackGroundJobIntentService and reads the results back through a database handle that was opened
 * before the refresh. Before each test, setUp resets singletons and installs the bundled database.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import apps.syst.com.devbib.services.BackGroundJobIntentService;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** J32: the remote-config values reach the prefs when the home screen starts, and a forced update. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
    }


    /**
     * The four ForceUpdateChecker keys differ only in the required version code, so the tests can
     * compare "69", which must prompt, with "68", which must not.
     */
    private static Map<String, Object> forcedUpdate(String versionCode) {
        Map<String, Object> values = new HashMap<>();
        values.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, true);
        values.put(ForceUpdateChecker.KEY_CURRENT_VERSION, versionCode);
        values.put(ForceUpdateChecker.KEY_UPDATE_URL, "market://details?id=apps.syst.com.devbib");
        values.put(ForceUpdateChecker.KEY_UPDATE_MSG, "faster search");
        return values;
    }

    @Test
    public void remoteValuesLandInThePrefsAndANewerRequiredVersionAsksForTheUpdate() throws Exception {
        Map<String, Object> values = forcedUpdate("69");
        values.put("_dev_url_", "https://blogs.example/dev");
        // The survey date is set seven days ahead in yyyy-MM-dd form, and with it the test expects
        // msglay to be visible with the title and message joined by a newline.
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DATE, 7);
        values.put("_upd_survey_date_", new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(nextWeek.getTime()));
        values.put("_upd_survey_title_", "Survey");
        values.put("_upd_survey_msg_", "Tell us what to add.");
        Screens.remoteConfig(values);

        // setup() takes the activity through create, start and resume, so the remote-config copy
        // and the update check run before the assertions.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://blogs.example/dev", ClassUtils.getSharedPref(app).getString("_dev_url_", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.msglay).getVisibility());
        assertEquals("Survey\nTell us what to add.", ((TextView) main.findViewById(R.id.msgtv)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New version available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("faster search"));
        // Clicking the positive button, and then settling, must start an ACTION_VIEW intent for
        // the configured market URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=apps.syst.com.devbib", store.getDataString());
    }

    @Test
    public void noUpdateIsForcedForTheInstalledVersionCode() throws Exception {
        Screens.remoteConfig(forcedUpdate("68"));

        Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The content refresh reads each server node once, and the app's open database stays usable. */
    @Test
    public void contentRefreshReadsTheServerOnceAndLeavesTheDatabaseOpen() throws Exception {
        // Seeds quote node 5 with book 43, chapter 3, verse 16, which the query below joins into
        // "43.3.16".
        FirebaseDatabase.getInstance().getReference("devb-bdq/5").setValue(Map.of("b", "43", "c", "3", "v", "16"));
        Map<String, Object> devotional = new HashMap<>();
        for (String field : new String[]{"dv_body", "dv_text", "dv_mins", "dv_mv", "dv_prayer", "dv_imgurl"}) devotional.put(field, field);
        devotional.put("dv_title", "RENEWED");
        FirebaseDatabase.getInstance().getReference("devba-devsdb/7").setValue(devotional);
        // With _dev_art_ind_ set to 7, the test expects the devotional refresh to fill row 7 of
        // swdev from node 7.
        ClassUtils.getSharedPref(app).edit().putString("_dev_art_ind_", "7").commit();
        // This handle is opened before the refresh and queried after it, so the final reads also
        // check that it is still usable.
        SQLiteDatabase open = SwSqliteDb.getInstance(app).getReadableDatabase();

        for (String action : new String[]{"_upd_bdq_", "_upd_dev_"}) {
            Robolectric.setupService(BackGroundJobIntentService.class)
                    .onHandleWork(new Intent(app, BackGroundJobIntentService.class).setAction(action));
        }
        Screens.settle();
        // Changes the server value after the refresh has run; since row 5 must still read 43
        // afterwards, a later server change must not be written to the database.
        FirebaseDatabase.getInstance().getReference("devb-bdq/5/b").setValue("1");
        Screens.settle();

        try (Cursor quote = open.rawQuery("SELECT bid || '.' || cid || '.' || vnum FROM _quo_ WHERE _id_ = 5", null);
             Cursor dev = open.rawQuery("SELECT dv_title FROM swdev WHERE _id_ = 7", null)) {
            quote.moveToFirst();
            dev.moveToFirst();
            assertEquals("43.3.16", quote.getString(0));
            assertEquals("RENEWED", dev.getString(0));
        }
    }
}
