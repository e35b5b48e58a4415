/*
 * Re-arms or cancels one of three repeating alarms, chosen by the incoming intent's action,
 * according to an on/off flag kept in shared preferences, and then hands a "_bstic_not_" request
 * to BackGroundJobIntentService whatever the action was. Each alarm helper reads its flag and
 * calls either MyAlarmReceiver.setAlarm or cancelAlarm with the same action string that selected
 * it. Every step logs its exceptions instead of throwing them.
 */
package apps.syst.com.devbib.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.MyAlarmReceiver;

public class AlarmJobIntentService extends JobIntentService {

    /**
     * JobIntentService keys queued work by this id, so every enqueue for this class has to pass
     * the same value.
     */
    private static final int JOB_ID=1022;
    public static void enqueueWork(Context context,   Intent work) {
        try {
            enqueueWork(context, AlarmJobIntentService.class, JOB_ID, work);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }


    @Override
    public void onHandleWork(@NonNull Intent intent) {

        try {
            String action = intent.getAction();
            // These are separate ifs, not else-ifs, and an unmatched or null action skips all
            // three and still reaches the hand-off below.
            if ("_ltdayverse_".equalsIgnoreCase(action))
                setTvAlarm();

            if ("_launch_app".equalsIgnoreCase(action))
                setLaunchAlarm();

            if ("updateWidget".equalsIgnoreCase(action))
                setBWidgetAlarm();

            Intent serv = new Intent(getApplicationContext(), BackGroundJobIntentService.class);
            serv.setAction("_bstic_not_");
            BackGroundJobIntentService.enqueueWork(getApplicationContext(),serv);

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    public void setLaunchAlarm() {
        try {
            // Defaults to true, so the alarm is armed until the user has turned the setting off.
            boolean isOn = ClassUtils.getSharedPref(getApplicationContext())
                    .getBoolean("bstart", true);
            if (isOn)
                MyAlarmReceiver.setAlarm(true, "_launch_app");
            else
                MyAlarmReceiver.cancelAlarm("_launch_app");
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    public void setTvAlarm() {
        try {
            boolean isOn = ClassUtils.getSharedPref(getApplicationContext())
                    .getBoolean("bnots", true);
            if (isOn)
                MyAlarmReceiver.setAlarm(true, "_ltdayverse_");
            else
                MyAlarmReceiver.cancelAlarm("_ltdayverse_");
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    private void setBWidgetAlarm() {
        try {
            // Defaults to false, unlike the other two, so the widget alarm is armed only once this
            // flag has been stored as true.
            boolean isOn = ClassUtils.getSharedPref(getApplicationContext())
                    .getBoolean("isWidAdded", false);
            if (isOn)
                MyAlarmReceiver.setAlarm(true, "updateWidget");
            else
                MyAlarmReceiver.cancelAlarm("updateWidget");
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }
}
