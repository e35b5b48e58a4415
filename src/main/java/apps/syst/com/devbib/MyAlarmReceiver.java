package apps.syst.com.devbib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.WidgetJobIntentServce;

/**
 * Arms and cancels the app's alarms: "_ltdayverse_" (the verse of the day at 06:15) and
 * "_launch_app" (the open-the-app reminder at "bstartm") go to MyReceiver, which re-arms them
 * when they fire; "updateWidget" comes back here each hour to refresh the widget.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("updateWidget".equals(intent.getAction())) {
            Intent widgetIntent = new Intent(context, WidgetJobIntentServce.class);
            widgetIntent.setAction("updateWidget");
            WidgetJobIntentServce.enqueueWork(context, widgetIntent);
            Intent rearm = new Intent(context, AlarmJobIntentService.class);
            rearm.setAction("updateWidget");
            AlarmJobIntentService.enqueueWork(context, rearm);
        }
    }

    /** Arms the next alarm for action; exact alarms fire on time even when the device idles. */
    public static void setAlarm(boolean exact, String action) {
        Context context = MainApplication.getInstance();
        long triggerAt = nextTime(action, Calendar.getInstance()).getTimeInMillis();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = pendingIntent(context, action);
        if (exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    public static void cancelAlarm(String action) {
        Context context = MainApplication.getInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context, action));
    }

    /** When the alarm for action next fires after now: today at its time, or else tomorrow. */
    static Calendar nextTime(String action, Calendar now) {
        Calendar next = (Calendar) now.clone();
        if ("updateWidget".equals(action)) {
            next.add(Calendar.HOUR_OF_DAY, 1);
            return next;
        }
        String dtime = "_launch_app".equals(action)
                ? ClassUtils.getSharedPref(MainApplication.getInstance()).getString("bstartm", "06:00")
                : "06:15";
        String[] time = dtime.split(":");
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    private static PendingIntent pendingIntent(Context context, String action) {
        Class<?> target = "updateWidget".equals(action) ? MyAlarmReceiver.class : MyReceiver.class;
        Intent intent = new Intent(context, target);
        intent.setAction(action);
        int requestCode = "_ltdayverse_".equals(action) ? 101 : 0;
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
