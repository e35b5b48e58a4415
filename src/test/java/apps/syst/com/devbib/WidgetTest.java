/*
 * Robolectric tests drive the home-screen verse widget by placing widgets through the shadow
 * widget manager and running the widget job service's "updateWidget" work directly to draw them.
 * They then read the drawn verse text and click its views to check which activity intent each tap
 * starts. Before each test, setUp calls Singletons.reset and installs the database. The third test
 * follows scheduling: placing a widget queues a drawing job, the alarm job service arms an hourly
 * alarm, firing it queues further jobs, and disabling the widget leaves no alarm.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.WidgetJobIntentServce;
import apps.syst.com.devbib.widget.BibleVerseWidget;

/** J30: the home-screen verse widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void refresh() {
        // onHandleWork is called synchronously on a service Robolectric builds, so the widget is
        // drawn before refresh returns, without waiting on the job scheduler.
        Robolectric.setupService(WidgetJobIntentServce.class)
                .onHandleWork(new Intent(app, WidgetJobIntentServce.class).setAction("updateWidget"));
    }

    private TextView verse(int widgetId) {
        return widgets.getViewFor(widgetId).findViewById(R.id.bTxt);
    }

    /**
     * Clicks a view in the widget's drawn views and returns the next activity the application
     * started, or null if none; each call takes that intent off the queue.
     */
    private Intent tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetShowsAFavouriteOpensItSharesItAndOpensSettings() throws Exception {
        Screens.favourite("John.3.16");
        int id = widgets.createWidget(BibleVerseWidget.class, R.layout.hs_layout);
        refresh();
        String shown = verse(id).getText().toString();
        assertTrue(shown, shown.startsWith("John.3.16 - For God so loved the world"));

        Intent read = tap(id, R.id.bTxt);
        assertEquals(ReadBibActivity.class.getName(), read.getComponent().getClassName());
        // Book 43, chapter 3, verse 16 are the numeric ids expected for the favourite John.3.16
        // shown above.
        assertEquals(43, read.getIntExtra(ReadBibActivity.BKID, 0));
        assertEquals(3, read.getIntExtra(ReadBibActivity.CHID, 0));
        assertEquals(16, read.getIntExtra(ReadBibActivity.VRID, 0));

        Intent share = tap(id, R.id.bShare);
        // The share tap's intent is handed to MainActivity, whose dialog's neutral button starts a
        // chooser; the intent wrapped in it must carry exactly the text shown on the widget.
        Robolectric.buildActivity(MainActivity.class, share).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.shrv), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.settle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(shown, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        Intent settings = tap(id, R.id.bSet);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("showSetting", settings.getAction());

        // Two widgets show two favourites; each one's taps open and share its own verse.
        Screens.favourite("Ps.23.1");
        int second = widgets.createWidget(BibleVerseWidget.class, R.layout.hs_layout);
        ClassUtils.widgetArrList.clear();
        refresh();
        for (int w : new int[]{id, second}) {
            String text = verse(w).getText().toString();
            // Each widget's own text picks the expected verse: a John text must open verse 16, the
            // other verse 1. The text doubles as the failure message.
            assertEquals(text, text.startsWith("John") ? 16 : 1, tap(w, R.id.bTxt).getIntExtra(ReadBibActivity.VRID, 0));
            // Here the share tap's intent itself is checked, so its "verse" extra must equal that
            // widget's text.
            assertEquals(text, tap(w, R.id.bShare).getStringExtra("verse"));
        }
    }

    @Test
    public void widgetDrawsWithoutFavouritesAndGoesRoundThemAll() throws Exception {
        int id = widgets.createWidget(BibleVerseWidget.class, R.layout.hs_layout);
        refresh();
        // With no favourites yet, the widget shows Screens.verseOfTheDay for today's day of the
        // year.
        assertEquals(Screens.verseOfTheDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)), verse(id).getText().toString());

        Screens.favourite("John.3.16");
        Screens.favourite("Ps.23.1");
        Set<String> shown = new HashSet<>();
        WidgetJobIntentServce service = Robolectric.setupService(WidgetJobIntentServce.class);
        // Refreshes run on a daemon thread joined with a 60-second limit, so a refresh that never
        // returns fails the assertion below instead of hanging the run.
        Thread refreshes = new Thread(() -> {
            // one round: the day's verse shown before takes no favourite's turn
            for (int i = 0; i < 2; i++) {
                service.onHandleWork(new Intent(app, WidgetJobIntentServce.class).setAction("updateWidget"));
                // Keeps only the reference before " - ", e.g. "John.3.16" from "John.3.16 - For
                // God so loved the world".
                shown.add(verse(id).getText().toString().split(" - ")[0]);
            }
        });
        refreshes.setDaemon(true);
        refreshes.start();
        refreshes.join(60_000);
        assertFalse("a refresh never ends", refreshes.isAlive());
        // Two refreshes must show both favourites, so no favourite may get both turns.
        assertEquals(Set.of("John.3.16", "Ps.23.1"), shown);
    }

    @Test
    public void placedWidgetIsRefreshedHourlyUntilRemoved() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        widgets.createWidget(BibleVerseWidget.class, R.layout.hs_layout);
        assertTrue(ClassUtils.getSharedPref(app).getBoolean("isWidAdded", false));
        assertTrue("drawing queued", pending(jobs, WidgetJobIntentServce.JOB_ID));
        // Clears the drawing job queued on placement, so the later pending checks only see jobs
        // queued after the alarm fires.
        jobs.cancelAll();
        alarmJob("updateWidget");
        ShadowAlarmManager.ScheduledAlarm hourly = alarms.peekNextScheduledAlarm();
        assertEquals(MyAlarmReceiver.class.getName(), shadowOf(hourly.operation).getSavedIntent().getComponent().getClassName());
        // The alarm must be due about 3,600,000 ms (one hour) from now, within 60,000 ms either
        // way.
        assertTrue(Math.abs(hourly.triggerAtTime - System.currentTimeMillis() - 3600_000L) < 60_000L);
        alarms.fireAlarm(hourly);
        Screens.settle();
        assertTrue("redrawn", pending(jobs, WidgetJobIntentServce.JOB_ID));
        assertTrue("re-armed", pending(jobs, 1022));

        // After onDisabled, running the alarm job's "updateWidget" work again must leave no alarm
        // scheduled.
        new BibleVerseWidget().onDisabled(app);
        alarmJob("updateWidget");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void alarmJob(String action) {
        Robolectric.setupService(AlarmJobIntentService.class)
                .onHandleWork(new Intent(app, AlarmJobIntentService.class).setAction(action));
    }

    private static boolean pending(JobScheduler jobs, int jobId) {
        // Matches on job id alone, so any pending job with that id counts.
        return jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == jobId);
    }
}
