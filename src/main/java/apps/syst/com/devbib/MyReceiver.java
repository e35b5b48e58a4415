/*
 * Handles the app's broadcasts by action. After boot it shows or clears a sticky notification and
 * queues a background job. After this package is replaced it queues a widget update. Custom
 * actions open MainActivity, post the day's verse, reset preference flags or raise a database
 * notice. Longer work goes to JobIntentService subclasses through enqueueWork. The three
 * notification helpers all post on the channel "channel-devb", and on Android O and later each
 * creates that channel before posting.
 */
package apps.syst.com.devbib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.BackGroundJobIntentService;
import apps.syst.com.devbib.services.WidgetJobIntentServce;

import com.facebook.FacebookSdk;

import java.util.Calendar;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Last network state seen by isNetworkAvailable on this receiver instance; it is true only
     * after an active, connected network was found.
     */
    private boolean isConnected;
    public ClassUtils utils;
    public SwSqliteDb db;

    /**
     * Every branch, including the singleton lookups, runs inside one try, so any exception is only
     * logged and the broadcast still completes normally.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Both singletons are stored in fields before dispatch because showDbNotification and
            // notifyTodayVerse read the utils field.
            db = SwSqliteDb.getInstance(context);
            utils = ClassUtils.getInstance(context);
            // A null intent or action is ignored; the final else branch handles every other
            // non-null action by refreshing isConnected.
            if (intent != null && intent.getAction() != null) {
                // The boot action is compared case-insensitively; the sticky notice is set from
                // the "bstic" preference first, then the job is queued with the "_tdayverse_"
                // action.
                if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                    notifyIntent(context);
                    Intent jobIntent = new Intent(context, BackGroundJobIntentService.class);
                    jobIntent.setAction("_tdayverse_");
                    BackGroundJobIntentService.enqueueWork(context, jobIntent);
                }
                //replace app actions
                else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // The data URI of a package broadcast names the package, so for package name p
                    // only the exact, case-sensitive string "package:p" matches and updates of
                    // other apps are ignored.
                    Uri uri = intent.getData();
                    if (uri != null) {
                        String dp = uri.toString();
                        if (dp != null) {
                            String pn = "package:" + utils.getAppPackageName();
                            if (dp.equals(pn)) {
                                Intent jobIntent = new Intent(context, WidgetJobIntentServce.class);
                                jobIntent.setAction("updateWidget");
                                WidgetJobIntentServce.enqueueWork(context, jobIntent);
                            }
                        }
                    }
                }
                //share actiions
                else if (intent.getAction().equals(Intent.ACTION_SEND)) {
                    // ACTION_SEND opens MainActivity with the UpdateWidget extra;
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context, and SINGLE_TOP reuses an instance already on top.
                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("UpdateWidget", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                }
                //Alarm activities
                else if (intent.getAction().equalsIgnoreCase("_launch_app")) {
                    // Brings MainActivity forward, clearing any activities above an existing
                    // instance, then queues the alarm job under the same action.
                    Intent ai = new Intent(context, MainActivity.class);
                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    context.startActivity(ai);
                    Intent jobIntent = new Intent(context, AlarmJobIntentService.class);
                    jobIntent.setAction("_launch_app");
                    AlarmJobIntentService.enqueueWork(context, jobIntent);
                }
                //today verse
                else if (intent.getAction().equalsIgnoreCase("_ltdayverse_")) {
                    ClassUtils.showLogger("LAUNCH_VERSE_TODAY called! ");
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    // DAY_OF_YEAR runs from 1 to 366, for example 1 on the first of January, so
                    // each calendar day maps to one key for getQuote.
                    int day = c.get(Calendar.DAY_OF_YEAR);
                    String verse = "";
                    // With "bnotsfav" false, the default, the day's quote is used; with it true
                    // the text comes from db.getWidgetText instead.
                    boolean notsfav = ClassUtils.getSharedPref(context).getBoolean("bnotsfav", false);
                    if (!notsfav) {
                        verse = db.getQuote(day);
                    } else {
                        verse = db.getWidgetText();
                    }
                    // with no favourites yet, the day's verse
                    if (verse.isEmpty()) verse = db.getQuote(day);
                    // The text is "<oref>%<verse text> (<VER>)%<bid>%<cid>%<vnum>"; the first two
                    // pieces are shown as "<oref> - <verse text> (<VER>)".
                    String[] vb = verse.split("%");
                    // Worked example: "A 1:2%Some text (X)%3%4%2" splits into five pieces and is
                    // shown as "A 1:2 - Some text (X)". A text with no "%" leaves only vb[0], so
                    // vb[1] throws; the outer catch logs it, and the flag resets and the alarm job
                    // below are skipped.
                    notifyTodayVerse(context, vb[0] + " - " + vb[1]);
                    // Both flags are cleared only after the notice is posted, and then the alarm
                    // job is queued with the same "_ltdayverse_" action.
                    utils.saveBoolSharedPref("is_bday_set_today", false);
                    utils.saveBoolSharedPref("isNotsOn", false);
                    Intent alarmIntent = new Intent(context, AlarmJobIntentService.class);
                    alarmIntent.setAction("_ltdayverse_");
                    AlarmJobIntentService.enqueueWork(context, alarmIntent);
                } else if (intent.getAction().equalsIgnoreCase("chk_bday")) {
                    // Empties the static ClassUtils.widgetArrList and clears "is_bday_set_today";
                    // this action posts nothing and queues no job.
                    ClassUtils.widgetArrList.clear();
                    utils.saveBoolSharedPref("is_bday_set_today", false);
                } else if (intent.getAction().equalsIgnoreCase("_proc_db_")) {
                    showDbNotification(context);
                } else {
                    isNetworkAvailable(context);
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Posts or removes notification id 0 according to "bstic". When it is true, an ongoing notice
     * that opens MainActivity is posted. When it is false, which is also the default, id 0 is
     * cancelled, so a notice left from an earlier boot goes away.
     */
    private void notifyIntent(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean setalarm = ClassUtils.getSharedPref(context).getBoolean("bstic", false);
        if (setalarm) {
            //clicking the notification will open the app
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This method takes its own ClassUtils from FacebookSdk's application context instead
            // of the utils field and uses it only for the small icon.
            ClassUtils utils = ClassUtils.getInstance(FacebookSdk.getApplicationContext());
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent that already
            // exists is reused and has its extras replaced.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long when = System.currentTimeMillis();
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int importance = 0;
            // On O and later the N check also passes, so any channel created below gets
            // IMPORTANCE_HIGH; the value 0 remains only on versions that create no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so all
                // three helpers share the single "channel-devb" channel.
                NotificationChannel mChannel = new NotificationChannel("channel-devb", "DevBible Channel", importance);
                try {
                    notificationManager.createNotificationChannel(mChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel-devb")
                    .setSmallIcon(utils.getNoteSmalIcon())
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.bstict))
                    .setContentIntent(resultPendingIntent)
                    .setColor(Color.RED)
                    .setSound(soundUri)
                    .setWhen(when);
            Notification notification;
            // Builder.build() exists from Jelly Bean on; older versions fall back to the
            // deprecated getNotification().
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notification = mBuilder.build();
            } else {
                notification = mBuilder.getNotification();
            }
            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping or clearing the
            // notice; it stays until cancel(0) runs.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            // Id 0 is separate from the 101 used by the other two helpers, so their notices never
            // replace this one.
            notificationManager.notify(0, notification);
        } else {
            notificationManager.cancel(0);
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network reports
     * connected. A missing manager, no active network, or a network that is not connected all set
     * isConnected to false and return false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.isConnected()) {
                    if (!isConnected) {
                        isConnected = true;
                    }
                    return true;  // Connected to the internet
                } else {
                    isConnected = false;
                    return false; // No internet connection
                }
            }
        }
        isConnected = false;
        return false; // No active network
    }

    /**
     * Posts an auto-cancelling notice under id 101. notifyTodayVerse uses the same id, so
     * whichever of the two runs later replaces the other's notice.
     */
    public void showDbNotification(Context context) {
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The stack gets MainActivity's declared parents, then resultIntent, then resultIntent
        // again with its parents; getPendingIntent launches that whole stack as one task.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // The request code and flag match those in notifyTodayVerse, so the two calls resolve to
        // the same PendingIntent and the later call updates it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Expanded, the notice shows the setc title, the amry text and the app name as summary;
        // collapsed, it shows the app name and the same amry text.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.setc));
        bigTextStyle.bigText(context.getString(R.string.amry));
        bigTextStyle.setSummaryText(context.getString(R.string.app_name));
        int importance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("channel-devb", "DevBible Channel", importance);
            try {
                nm.createNotificationChannel(mChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Vibrate {0, 50} means no delay and then 50 ms of vibration, and the lights blink red
        // 3000 ms on and 3000 ms off; on O and later the channel's settings govern instead.
        Notification notification = new NotificationCompat.Builder(context, "channel-devb")
                .setAutoCancel(true)
                .setSmallIcon(utils.getNoteSmalIcon())
                .setLargeIcon(utils.getNoteLargIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(bigTextStyle)
                .setContentText(context.getString(R.string.amry))
                .setTicker(context.getString(R.string.amry))
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 50})
                .setLights(Color.RED, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setWhen(when)
                .build();
        nm.notify(101, notification);
    }

    /**
     * Posts bt as the daily notice. It is auto-cancelled on tap and opens MainActivity through the
     * same back stack as showDbNotification. From onReceive it receives text such as "A 1:2 - Some
     * text (X)".
     */
    public void notifyTodayVerse(Context context, String bt) {
        ClassUtils.showLogger("notifyTodayVerse() Entered...");
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        int importance = 0;
        // Here importance is set only inside the O branch, because it is used only to build the
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("channel-devb", "DevBible Channel", importance);
            try {
                nm.createNotificationChannel(mChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // notification
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.dlymd));
        // bt is used both as the expanded big text and as the collapsed content text, so a long
        // verse is cut short only in the collapsed view.
        bigTextStyle.bigText(bt);
        bigTextStyle.setSummaryText(context.getString(R.string.app_name));
        Notification notification = new NotificationCompat.Builder(context, "channel-devb")
                .setAutoCancel(true)
                .setSmallIcon(utils.getNoteSmalIcon())
                .setLargeIcon(utils.getNoteLargIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(bigTextStyle)
                .setContentText(bt)
                .setColor(0xE30200)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 50})
                .setLights(Color.RED, 3000, 3000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setWhen(when)
                .build();
        nm.notify(101, notification);
    }
}
