/*
 * Tests the app's alarm-driven reminders under Robolectric. Each test first runs an alarm or
 * background job service's work for an action, or sends a broadcast. It then finds the scheduled
 * alarm by the action of its saved intent and fires it. Screens.settle lets the main looper and
 * background tasks finish before the test checks the posted notification or the started activity.
 * Every enqueue reaches the shared Screens.Jobs queue through the shadow named in @Config, and
 * pending reads that queue to confirm that work was handed to a job service.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.BackGroundJobIntentService;

/** J27-J29: the daily verse notification, the open-the-app reminder and the sticky notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Jobs.class)
public class RemindersTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // The bundled database must be in place before any job runs, because the verse
        // notifications and verseOfTheDay both read their text from it.
        Screens.installDatabase();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Calling onHandleWork on a service that Robolectric has set up runs the work at once on the
     * test thread, without going through JobScheduler.
     */
    private void alarmJob(String action) {
        Robolectric.setupService(AlarmJobIntentService.class)
                .onHandleWork(new Intent(app, AlarmJobIntentService.class).setAction(action));
    }

    private void backgroundJob(String action) {
        Robolectric.setupService(BackGroundJobIntentService.class)
                .onHandleWork(new Intent(app, BackGroundJobIntentService.class).setAction(action));
    }

    /** Work enqueued for service in this test, whichever application's JobScheduler took it. */
    private static boolean pending(Class<?> service) {
        // The Jobs shadow adds to the queue under this same lock, and enqueues can happen on
        // background threads while a test settles.
        synchronized (Screens.Jobs.queue) {
            return Screens.Jobs.queue.stream().anyMatch(work -> work[0].equals(service.getName()));
        }
    }

    /**
     * Returns the first alarm whose PendingIntent carries the action, or null if none does; the
     * last check of the verse test relies on that null.
     */
    private ScheduledAlarm alarmFor(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Formats the trigger time in the default time zone; a trigger at 6:15 in the morning local
     * time gives "06:15".
     */
    private static String time(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void verseAlarmPostsTheDaysVerseOrAFavouriteAndIsArmedAgain() throws Exception {
        alarmJob("_ltdayverse_");
        ScheduledAlarm alarm = alarmFor("_ltdayverse_");
        // With no reminder prefs set, the test expects the verse alarm at 06:15.
        assertEquals("06:15", time(alarm));

        alarms.fireAlarm(alarm);
        Screens.settle();
        // The expected verse is the _quo_ row whose id is today's day of the year, so on 1
        // February it is row 32.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertEquals(Screens.verseOfTheDay(day), text(notes.getNotification(101)));
        assertTrue("re-armed through the alarm job", pending(AlarmJobIntentService.class));

        // With bnotsfav on, the first pass has no favourite and must still show the day's verse;
        // the second marks John.3.16 and expects that verse instead.
        ClassUtils.getSharedPref(app).edit().putBoolean("bnotsfav", true).commit();
        for (String favourite : new String[]{null, "John.3.16"}) {
            if (favourite != null) Screens.favourite(favourite);
            // Clearing the earlier notification makes sure that notification 101 read below is the
            // one this pass posted.
            app.getSystemService(NotificationManager.class).cancelAll();
            alarmJob("_ltdayverse_");
            alarms.fireAlarm(alarmFor("_ltdayverse_"));
            Screens.settle();
            String shown = text(notes.getNotification(101));
            assertTrue(shown, favourite == null ? shown.equals(Screens.verseOfTheDay(day))
                    : shown.startsWith("John.3.16 - For God so loved the world"));
        }

        // With bnots off, running the job must leave no verse alarm scheduled.
        ClassUtils.getSharedPref(app).edit().putBoolean("bnots", false).commit();
        alarmJob("_ltdayverse_");
        assertNull(alarmFor("_ltdayverse_"));
    }

    @Test
    public void launchReminderOpensTheHomeScreenAtItsTime() throws Exception {
        // Turns the launch reminder on at 21:30, and the test expects the alarm to trigger at
        // exactly that time.
        ClassUtils.getSharedPref(app).edit().putBoolean("bstart", true).putString("bstartm", "21:30").commit();
        alarmJob("_launch_app");
        ScheduledAlarm alarm = alarmFor("_launch_app");
        assertEquals("21:30", time(alarm));

        alarms.fireAlarm(alarm);
        Screens.settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the test
        // checks that the flag is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue("re-armed through the alarm job", pending(AlarmJobIntentService.class));
    }

    @Test
    public void aShareSentToTheReceiverOpensTheHomeScreen() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SEND).setClass(app, MyReceiver.class));
        Screens.settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootPostsTheStickyNotificationAndArmsTheAlarms() throws Exception {
        // With bstic on, the boot broadcast must post notification 0 as ongoing and hand work to
        // the background job service.
        ClassUtils.getSharedPref(app).edit().putBoolean("bstic", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.settle();
        Notification sticky = notes.getNotification(0);
        assertEquals(app.getString(R.string.bstict), text(sticky));
        assertTrue((sticky.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(pending(BackGroundJobIntentService.class));

        // Running the day-verse background action must post notification 10099 and enqueue
        // alarm-job work.
        backgroundJob("_tdayverse_");
        assertNotNull(notes.getNotification(10099));
        assertTrue("the daily alarms are armed", pending(AlarmJobIntentService.class));

        // Turning bstic off and running the sticky action must remove notification 10099 again.
        ClassUtils.getSharedPref(app).edit().putBoolean("bstic", false).commit();
        backgroundJob("_bstic_not_");
        assertNull(notes.getNotification(10099));
    }
}
