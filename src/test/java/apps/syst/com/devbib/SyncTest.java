/*
 * Checks the backup of user data to the Firebase realtime database and its restore, and the backup
 * worker that sends data to a REST server, all under Robolectric with the Screens.Jobs shadow.
 * makeLocalData saves one item of each kind and raises the change flags. localData reads those
 * items back as one pipe-joined string, so comparing that string before and after proves a round
 * trip. Sign-in, subscription and cloud reads come from PurchaseTest helpers. The REST tests start
 * a DevWebServer and stop it in a finally block.
 */
package apps.syst.com.devbib;

import static apps.syst.com.devbib.PurchaseTest.cloud;
import static apps.syst.com.devbib.PurchaseTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.HglModel;
import apps.syst.com.devbib.Models.Note;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import devbib.webserver.DevWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** J25 cloud backup, J26 restore (FirebaseService, RestoreDataWorker) and the REST backup worker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Jobs.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.installDatabase();
    }

    /** A favourite pair, a diary entry, a note, a highlight and a bookmarked devotional, as the editors leave them. */
    private static void makeLocalData() {
        SwSqliteDb db = SwSqliteDb.getInstance(RuntimeEnvironment.getApplication());
        // The two favourite verses are later expected in the cloud as one string joined by @.
        db.saveFav(new String[]{"Gen.1.1", "John.3.16"});
        BkmModel bkm = new BkmModel();
        bkm.setVr("Gen-1-2");
        bkm.setBkm("diary");
        bkm.setTs(5L);
        db.saveBkm(bkm);
        Note note = new Note();
        note.setNid("n1");
        note.setNt("Title");
        note.setNb("Body");
        note.setNd("2024-01-01");
        db.saveNote(note);
        HglModel hgl = new HglModel();
        hgl.setVr("Gen-1-3");
        hgl.setCr("-65536");
        db.saveHgl(hgl);
        // Devotional 3 is saved as bookmarked; the cloud and the REST server are expected to
        // receive it as DV_0003.
        db.insertSwDev(db.getDev("swdev", 3), "swdev_bkm", false);
        // Each change flag, plus the bsv ones, is set true, as the editors would after a save. The
        // backup test then expects five groups under devba-tupd, one per kind.
        for (String key : new String[]{"is_fav_changed", "is_diary_changed", "is_noted_saved", "_hgl_changed_", "_is_dev_saved",
                "bsv", "bsvf", "bsvv", "bsvn"}) {
            prefs().edit().putBoolean(key, true).commit();
        }
    }

    private static String localData() {
        // Each scalar subquery gives one value, or null when its item is missing. getString then
        // returns null, and the joined string contains "null" at that place.
        try (Cursor c = SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT (SELECT group_concat(oref) FROM bobsVerses WHERE isfav = 1), (SELECT com || comm_time FROM bobsVerses WHERE oref = 'Gen.1.2'),"
                        + " (SELECT myj_ntitle || _myj_nbody_ FROM _my_jotter_), (SELECT isBg || bgcolor FROM bobsVerses WHERE oref = 'Gen.1.3'),"
                        + " (SELECT dv_did || dv_title FROM swdev_bkm)", null)) {
            // A SELECT made only of scalar subqueries with no FROM always yields one row, so
            // moveToFirst always succeeds here.
            c.moveToFirst();
            return c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4);
        }
    }

    @Test
    public void backupThenAReinstallRestoresEachKind() throws Exception {
        MainActivity main = PurchaseTest.signedInHome("ann@example.com");
        String uid = prefs().getString("_log_userid_", "");
        PurchaseTest.subscribe(main, System.currentTimeMillis());
        makeLocalData();
        String before = localData();

        // A second home activity is built once the data and subscription exist; the test relies on
        // its start-up to queue the backup.
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.runJobs();
        // The condition watches devba-users/<uid>/uld, which the test treats as the mark that the
        // backup has finished.
        Screens.settle(() -> cloud("devba-users/" + uid + "/uld") != null);

        assertEquals("Gen.1.1@John.3.16", cloud("devba-favs/" + uid + "/favs"));
        assertEquals("diary", cloud("devba-bkms/" + uid + "/Gen-1-2/bkm"));
        assertEquals("Title", cloud("devba-notes/" + uid + "/n1/nt"));
        assertEquals("-65536", cloud("devba-hgh/" + uid + "/Gen-1-3/cr"));
        assertNotNull(cloud("devba-devs/" + uid + "/DV_0003/dv_title"));
        // Five change-time entries are expected, one for each kind saved by makeLocalData.
        assertEquals(5, ((Map<?, ?>) cloud("devba-tupd/" + uid)).size());

        // The whole cloud tree is kept, queued writes drained, and the database closed and
        // deleted. The app then starts empty, like a fresh install, before the tree is written
        // back.
        Object everything = cloud("");
        Singletons.finishQueuedWrites();
        SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).close();
        RuntimeEnvironment.getApplication().deleteDatabase("DEV_BIBLE_DB");
        Singletons.reset();
        prefs().edit().clear().putBoolean("bsv", true).commit();
        Screens.installDatabase();
        FirebaseDatabase.getInstance().getReference().setValue(everything);
        // The fresh database must differ, so the later equality proves a restore took place and
        // not leftover data.
        assertNotEquals(before, localData());
        main = PurchaseTest.signedInHome("ann@example.com");
        Screens.settle(() -> before.equals(localData()));

        assertEquals(before, localData());
        SQLiteDatabase local = SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Every kind is wiped locally before the restore button is pressed. A positive
        // _last_rest_time_ together with equal data shows the restore ran.
        local.execSQL("UPDATE bobsVerses SET isfav = NULL, com = NULL, comm_time = 0, isBg = 0, bgcolor = NULL");
        local.execSQL("DELETE FROM _my_jotter_");
        local.execSQL("DELETE FROM swdev_bkm");
        main.findViewById(R.id.restBut).performClick();
        Screens.runJobs();
        Screens.settle(() -> prefs().getLong("_last_rest_time_", 0) > 0 && before.equals(localData()));
        assertTrue(prefs().getLong("_last_rest_time_", 0) > 0);
        assertEquals(before, localData());
    }

    @Test
    public void backupWaitsForTheSubscription() throws Exception {
        MainActivity main = PurchaseTest.signedInHome("ann@example.com");
        String uid = prefs().getString("_log_userid_", "");
        makeLocalData();
        NavigationView drawer = main.findViewById(R.id.nav_view);

        // The sync item is fired through the drawer menu. Before any subscription, nothing may
        // appear under devba-favs.
        drawer.getMenu().performIdentifierAction(R.id.navsydb, 0);
        Screens.runJobs();
        assertNull(cloud("devba-favs"));

        PurchaseTest.subscribe(main, System.currentTimeMillis());
        drawer.getMenu().performIdentifierAction(R.id.navsydb, 0);
        Screens.runJobs();
        assertEquals("Gen.1.1@John.3.16", cloud("devba-favs/" + uid + "/favs"));
    }

    @Test
    public void remoteSyncWorkerSendsEachKindToTheRestServer() throws Exception {
        DevWebServer server = DevWebServer.start(0, null);
        try {
            PurchaseTest.signedInHome("ann@example.com");
            String uid = prefs().getString("_log_userid_", "");
            makeLocalData();
            // Remote config turns remote sync on, points _rest_url_ at the local server, and sets
            // the frequency to the string "24".
            Screens.remoteConfig(java.util.Map.of("_allow_remote_sync_", true, "_rest_url_", server.url() + "rest/v1/", "_allow_remote_sync_freq_", "24"));

            Robolectric.buildActivity(MainActivity.class).setup();
            // The condition waits on the devs backup before all five kinds are checked.
            Screens.settle(() -> server.backup("devs", uid) != null);

            assertEquals("Gen.1.1@John.3.16", server.backup("favs", uid));
            assertTrue(server.backup("notes", uid).contains("\"nid\":\"n1\""));
            assertTrue(server.backup("bkms", uid).contains("\"bkm\":\"diary\""));
            assertTrue(server.backup("hgls", uid).contains("\"col\":\"-65536\""));
            assertEquals("DV_0003", server.backup("devs", uid));
        } finally {
            server.stop();
        }
    }

    @Test
    public void remoteSyncWorkerStillSendsTheNotesOfAUserWithNoFavourites() throws Exception {
        DevWebServer server = DevWebServer.start(0, null);
        try {
            PurchaseTest.signedInHome("ann@example.com");
            String uid = prefs().getString("_log_userid_", "");
            makeLocalData();
            // With every favourite cleared, favs must never be sent, yet notes must still be.
            SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE bobsVerses SET isfav = NULL");
            Screens.remoteConfig(java.util.Map.of("_allow_remote_sync_", true, "_rest_url_", server.url() + "rest/v1/", "_allow_remote_sync_freq_", "24"));

            Robolectric.buildActivity(MainActivity.class).setup();
            Screens.settle(() -> server.backup("devs", uid) != null);

            assertNull(server.backup("favs", uid));
            assertTrue(server.backup("notes", uid).contains("\"nid\":\"n1\""));
        } finally {
            server.stop();
        }
    }

    /** A backup that cannot reach the server is not reported done: WorkManager runs it again later. */
    @Test
    public void remoteSyncWorkerIsRetriedWhenTheServerCannotBeReached() throws Exception {
        DevWebServer server = DevWebServer.start(0, null);
        String url = server.url();
        // The server is stopped right after its URL is taken, so the worker's calls go to an
        // address where nothing listens.
        server.stop();
        PurchaseTest.signedInHome("ann@example.com");
        makeLocalData();
        Screens.remoteConfig(java.util.Map.of("_allow_remote_sync_", true, "_rest_url_", url + "rest/v1/", "_allow_remote_sync_freq_", "24"));

        Robolectric.buildActivity(MainActivity.class).setup();
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        Screens.settle(() -> {
            try {
                // The unique work must be back in ENQUEUED with at least one attempt, meaning it
                // ran, failed and was queued again. A future that throws counts as not yet.
                WorkInfo info = work.getWorkInfosForUniqueWork("_remote_sync_").get().get(0);
                return info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Exactly one attempt is expected by the time the wait ends.
        assertEquals(1, work.getWorkInfosForUniqueWork("_remote_sync_").get().get(0).getRunAttemptCount());
    }
}
