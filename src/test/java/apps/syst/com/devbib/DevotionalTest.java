/*
 * Drives the devotional screens end to end under Robolectric and checks what a user sees, largely
 * against rows read from the installed database. Every test starts from reset singletons, a
 * freshly installed database and a stored "bselver" preference, then launches real activities and
 * waits on their views through Screens.settle before asserting. Small helpers open a devotional by
 * table and row id, read TextView text from a view or a whole screen, wait for list cards to
 * exist, and build one- or two-finger touches. The download test serves a generated file from a
 * local DevWebServer, so state flows from remote-config prefs through the download service into
 * the database the screens read.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.services.BackGroundJobIntentService;

import devbib.webserver.DevWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Issue 13, J16-J19: read, list, search, bookmark and download devotionals. */
@RunWith(RobolectricTestRunner.class)
public class DevotionalTest {
    /**
     * A fresh directory per test, removed afterwards by the rule, holds the file the download test
     * serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so singletons built by an earlier test are not reused here.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Installs the database before any screen opens, since every test reads devotionals or
        // verses from it.
        Screens.installDatabase();
        // commit() rather than apply() writes the preference synchronously, so it is stored before
        // the first activity starts.
        ClassUtils.getSharedPref(app).edit().putStringSet("bselver", Set.of("kjv_vtxt")).commit();
    }

    /** DevotionalActivity for day (a row id of table) as a list card starts it. */
    private DevotionalActivity open(String table, int day) throws InterruptedException {
        // The table and row id travel as the extras "extra.dev.tb" and "extra.dev.id"; day 0 is
        // tested below as meaning today.
        Intent intent = new Intent(app, DevotionalActivity.class).putExtra("extra.dev.tb", table).putExtra("extra.dev.id", day);
        // setup() drives the activity through create, start and resume, so the screen is fully
        // shown before the settle that follows.
        DevotionalActivity dev = Robolectric.buildActivity(DevotionalActivity.class, intent.addFlags(71303168)).setup().get();
        Screens.settle();
        return dev;
    }

    /**
     * Casts to TextView, so an id naming another kind of widget fails with a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks up from the window's decor view, so reading by id works the same for a whole screen as
     * for a single card.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static RecyclerView list(DevListActivity devs) throws InterruptedException {
        RecyclerView rv = devs.findViewById(R.id.recyclerview);
        // Waits until the adapter reports items, because items may arrive after setup returns and
        // callers would otherwise see an empty list.
        Screens.settle(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    private static View card(RecyclerView rv, int position) throws InterruptedException {
        // A holder exists only once the RecyclerView has laid that position out, so the wait comes
        // before the lookup that would otherwise return null.
        Screens.settle(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A touch with one finger per x, all at height y. */
    private static void touch(View view, int action, float y, float... xs) {
        // One PointerCoords per finger, in the order the xs are given, all sharing the same y.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Down time and event time are both the current uptime.
        long now = SystemClock.uptimeMillis();
        // Pointer ids are fixed as 0 and 1, so the helper serves one or two fingers; the trailing
        // arguments give meta state 0, x and y precision 1, and zero device id, edge flags, source
        // and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void todaysDevotionalFromHomeShowsSharesAndZooms() throws Exception {
        MainActivity main = PlanTest.startMain();
        // Home must show the devotional title before its card is tapped, hence the wait on dvt.
        Screens.settle(() -> ((TextView) main.findViewById(R.id.dvt)).length() > 0);
        main.findViewById(R.id.mdvtv).performClick();
        // Screens.follow takes the activity home started and hands it back as a
        // DevotionalActivity.
        DevotionalActivity dev = Screens.follow(main, DevotionalActivity.class);

        Calendar now = Calendar.getInstance();
        // The expected row is today's day of year in the swdev table, so both home and the opened
        // screen are compared with it.
        SwDevotionalTable row = SwSqliteDb.getInstance(app).getDev("swdev", now.get(Calendar.DAY_OF_YEAR));
        assertEquals(row.getDv_title(), text(main, R.id.dvt));
        // The screen shows the title upper-cased; Locale.UK keeps the expected casing independent
        // of the device locale.
        assertEquals(row.getDv_title().toUpperCase(Locale.UK), text(dev, R.id.mTitle));
        assertEquals(List.of(row.getDv_text(), row.getDv_mv(), row.getDv_prayer()),
                List.of(text(dev, R.id.mText), text(dev, R.id.mVer), text(dev, R.id.mPrayer)));
        // The date line is the weekday, month name, day and year formatted in UK English.
        assertEquals(new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK).format(now.getTime()), text(dev, R.id.mDate));
        String body = text(dev, R.id.mBody);
        // Passing body as the message prints the whole text if the check fails; paragraph tags are
        // expected to be rendered, not shown as "<p>".
        assertTrue(body, body.startsWith("The theme for today is") && !body.contains("<p>"));

        Screens.clickMenu(dev, R.id.shr);
        // Sharing goes through an alert dialog whose neutral button shares; the looper must idle
        // before the chooser is recorded as a started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT
        // holds the message.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with home's title, a blank line, then the mVer text shown on
        // the screen.
        assertTrue(shared, shared.startsWith(text(main, R.id.dvt) + "\n\n" + text(dev, R.id.mVer)));

        // a touch, then a two-finger pinch outwards over the text
        ViewGroup zoom = dev.findViewById(R.id.container);
        // Touches fall 10 px below the top of mBody so they land on the text inside the zoom
        // container.
        float y = dev.findViewById(R.id.mBody).getTop() + 10;
        // A single-finger tap first, then a new press that a second finger joins.
        touch(zoom, MotionEvent.ACTION_DOWN, y, 60);
        touch(zoom, MotionEvent.ACTION_UP, y, 60);
        touch(zoom, MotionEvent.ACTION_DOWN, y, 60);
        // Pointer index 1 is shifted into the action's index bits, marking the second finger, at x
        // 260, as the one going down.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, 60, 260);
        // d runs 20, 40, 60, spreading the fingers to 40/280, 20/300 and 0/320, so the gap grows
        // from 200 to 240, 280 and 320.
        for (int d = 20; d <= 60; d += 20) {
            touch(zoom, MotionEvent.ACTION_MOVE, y, 60 - d, 260 + d);
        }
        // Only a lower bound on the child's scale is asserted, so the exact span-to-scale mapping
        // may change without breaking the test.
        assertTrue(zoom.getChildAt(0).getScaleX() > 1.2f);
        // the first finger lifts; the other drags the text on from where it is
        touch(zoom, MotionEvent.ACTION_POINTER_UP, y, 0, 320);
        // 330 lies 10 px right of 320, where the remaining finger last was, which gives the 10 px
        // translation asserted next with a 0.01 tolerance.
        touch(zoom, MotionEvent.ACTION_MOVE, y, 330);
        assertEquals(10f, zoom.getChildAt(0).getTranslationX(), 0.01f);
    }

    /** Day 0, as home sends it before it has worked out the day, is today's devotional. */
    @Test
    public void dayZeroOpensTodaysDevotional() throws Exception {
        // Today's row is read before the screen opens so both sides use the same day of year.
        Calendar now = Calendar.getInstance();
        SwDevotionalTable today = SwSqliteDb.getInstance(app).getDev("swdev", now.get(Calendar.DAY_OF_YEAR));

        DevotionalActivity dev = open("swdev", 0);

        assertEquals(today.getDv_title().toUpperCase(Locale.UK), text(dev, R.id.mTitle));
        assertEquals(new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK).format(now.getTime()), text(dev, R.id.mDate));
    }

    @Test
    public void listJumpsToTodaySearchesTitlesAndOpensOne() throws Exception {
        DevListActivity devs = Robolectric.buildActivity(DevListActivity.class).setup().get();
        RecyclerView rv = list(devs);
        // Card positions start with day 1 at position 0, so today's card sits at DAY_OF_YEAR - 1
        // and must already have a holder, meaning the list scrolled to it.
        assertNotNull("today's card is in view", rv.findViewHolderForAdapterPosition(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1));

        Screens.clickMenu(devs, R.id.srch);
        // The search field lives in the newest dialog; its root view is kept so the button beside
        // the field can be found too.
        View search = ShadowDialog.getLatestDialog().findViewById(R.id.plyText).getRootView();
        ((TextView) search.findViewById(R.id.plyText)).setText("living BY");
        search.findViewById(R.id.nxtBut).performClick();
        // The wait ends once the list has shrunk below 10 items, which shows the filter has run.
        Screens.settle(() -> rv.getAdapter().getItemCount() < 10);
        // The query's mixed case still yields six matches, so matching is expected to ignore case.
        assertEquals(6, rv.getAdapter().getItemCount());
        View card = card(rv, 1);
        assertEquals("LIVING BY FAITH", text(card, R.id.dtxt));
        // A filtered card keeps its day number, here day 159, not its position in the list.
        assertTrue(text(card, R.id.dt).startsWith("Day 159: "));

        card.performClick();
        DevotionalActivity dev = Screens.follow(devs, DevotionalActivity.class);
        assertEquals("LIVING BY FAITH", text(dev, R.id.mTitle));
    }

    @Test
    public void bookmarkAppearsInTheBookmarkListAndUnbookmarks() throws Exception {
        // Bookmarks day 159 of swdev through the screen's menu; the toast is awaited because
        // saving may finish after the click returns.
        Screens.clickMenu(open("swdev", 159), R.id.bkm);
        Screens.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bookmarking Saved Successfully", ShadowToast.getTextOfLatestToast());

        // The controller is kept so the list can later be stopped and brought back through its
        // lifecycle.
        ActivityController<DevListActivity> controller = Robolectric.buildActivity(DevListActivity.class).setup();
        DevListActivity devs = controller.get();
        // The full list is awaited first so the bookmark menu item acts on a loaded list.
        list(devs);
        Screens.clickMenu(devs, R.id.bkm);
        RecyclerView rv = list(devs);
        // Only the one devotional bookmarked above should be listed.
        assertEquals(1, rv.getAdapter().getItemCount());
        View card = card(rv, 0);
        // A bookmark card shows "Bookmarked" in dt and the title in dtxt.
        assertEquals("Bookmarked: LIVING BY FAITH", text(card, R.id.dt) + ": " + text(card, R.id.dtxt));

        card.performClick();
        // The list is paused and stopped as when another screen covers it, which the restart call
        // later depends on.
        controller.pause().stop();
        DevotionalActivity saved = Screens.follow(devs, DevotionalActivity.class);
        assertEquals("LIVING BY FAITH", text(saved, R.id.mTitle));
        // The date line follows the bookmarked day, day 159 of the current year, not today.
        Calendar day159 = Calendar.getInstance();
        day159.set(Calendar.DAY_OF_YEAR, 159);
        assertEquals(new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK).format(day159.getTime()), text(saved, R.id.mDate));
        Screens.clickMenu(saved, R.id.bkm);
        // Tapping the bookmark item again removes the row, leaving swdev_bkm empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(SwSqliteDb.getInstance(app).getReadableDatabase(), "swdev_bkm"));

        // back on the list, which shows every devotional again, the menu item shows the (now no) bookmarks
        controller.restart().start().resume();
        list(devs);
        Screens.clickMenu(devs, R.id.bkm);
        // Waits until the bookmark view has emptied, since the adapter may still hold the earlier
        // card.
        Screens.settle(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void newDevotionalsDownloadFromTheServerWhenAvailable() throws Exception {
        // The packaged sample is read as UTF-8 and must hold at least two devotional objects.
        JSONArray sample = new JSONArray(new String(getClass().getResourceAsStream("/webserver/devotionals.json").readAllBytes(), StandardCharsets.UTF_8));
        JSONArray year = new JSONArray();
        // Builds a 366-day year: odd days copy sample 0 and even days sample 1, so day 1 is sample
        // 0 and day 366 is sample 1, matching the titles checked at the end.
        for (int i = 1; i <= 366; i++) {
            // Copied through its JSON text so the put calls below never change the sample objects
            // themselves.
            JSONObject dev = new JSONObject(sample.getJSONObject((i - 1) % 2).toString());
            // Each day gets its number as _id_ and a four-digit zero-padded did, for example day 7
            // gives DV_0007.
            year.put(dev.put("_id_", "" + i).put("did", String.format(Locale.UK, "DV_%04d", i)));
        }
        File dir = folder.newFolder();
        Files.write(new File(dir, "devotionals.json").toPath(), year.toString().getBytes(StandardCharsets.UTF_8));
        // The server serves the directory holding devotionals.json; the finally block stops it
        // even when an assertion fails.
        DevWebServer server = DevWebServer.start(0, dir);
        try {
            // what remote config leaves in the prefs: new devotionals are available from this server
            Screens.remoteConfig(java.util.Map.of("_isdevavail_", true, "_dev_url_", server.url() + "dev",
                    "_isdevavail_stdate_", new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new java.util.Date())));
            MainActivity main = PlanTest.startMain();
            View button = main.findViewById(R.id.dwnDevBut);
            // The download button is expected visible with the availability prefs above in place.
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The confirmation is an androidx dialog, hence the cast above; idling the main looper
            // lets its handler run and show the schedule message.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Download Schedule created"));

            // the system runs the queued work (Robolectric's job scheduler keeps no work items)
            Robolectric.setupService(BackGroundJobIntentService.class)
                    .onHandleWork(new Intent(app, BackGroundJobIntentService.class).setAction("_dev_dwn_"));

            // After the work the availability flag must be false; the default of true makes a
            // missing key fail too.
            assertFalse(ClassUtils.getSharedPref(app).getBoolean("_isdevavail_", true));
            // The stored start date is read as a long and must lie in the future; the default of 0
            // makes a missing key fail.
            assertTrue(ClassUtils.getSharedPref(app).getLong("_isdevavail_stdate_", 0) > System.currentTimeMillis());
        } finally {
            server.stop();
        }
        // Day 1 and day 366 come from the served file, showing the screens now read the downloaded
        // rows.
        DevotionalActivity dev = open("swdev", 1);
        assertEquals("A NEW BEGINNING", text(dev, R.id.mTitle));
        assertEquals("Evang. Billy Graham", text(dev, R.id.mAuthor));
        assertEquals("Source: billygraham.org/devotions", text(dev, R.id.mRef));
        dev.findViewById(R.id.mauthc).performClick();
        // Tapping the author image starts an activity whose data is the author page URL from the
        // new row.
        assertEquals("https://billygraham.org/about/biographies/billy-graham/", shadowOf(dev).getNextStartedActivity().getDataString());
        assertEquals("LIGHT FOR THE PATH", text(open("swdev", 366), R.id.mTitle));
    }
}
