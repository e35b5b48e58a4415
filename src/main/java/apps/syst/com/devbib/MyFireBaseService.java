/*
 * Turns Firebase Cloud Messaging pushes into stored announcement data and a system notification,
 * and keeps the latest registration token. For a message with a notification part,
 * onMessageReceived saves the title and body to shared preferences with a flag, then passes them
 * to sendNotification. sendNotification builds the notification and creates its channel first on
 * Android 8.0 and later.
 */
package apps.syst.com.devbib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseService extends FirebaseMessagingService
{

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Recreated on each callback. sendNotification reads it, so onMessageReceived must set it
     * before that call.
     */
    public ClassUtils utils;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        utils = new ClassUtils(getApplicationContext());

        ClassUtils.showLogger(TAG + "  From: " + remoteMessage.getFrom());

        // Data-only messages have no notification part, so for them only the sender is logged.
        if (remoteMessage.getNotification() != null) {

            String stitle = "ANNOUNCEMENT";
            // The default stays only when getTitle throws; a null title returned by it replaces
            // the default.
            try {stitle = remoteMessage.getNotification().getTitle();} catch(Exception e){ClassUtils.showLogger(e);}

            // A failure while storing is logged and does not stop the notification below.
            try{
                utils.saveStrSharedPref("_upd_survey_title_", stitle);
                utils.saveStrSharedPref("_upd_survey_msg_", remoteMessage.getNotification().getBody());
                utils.saveBoolSharedPref("_upd_avail_", true);
            }catch(Exception e){ClassUtils.showLogger(e);}

            // Uses the payload title rather than stitle, so the notification never shows the
            // fallback text.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(@NonNull String s)
    {
        super.onNewToken(s);
        utils = new ClassUtils(getApplicationContext());
        // Overwrites the previous value, so the key holds the most recent token passed in.
        utils.saveStrSharedPref("_fbs_key_", s);
    }

    private void sendNotification(String messageTitle, String messageBody)
    {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
        // existing SplashScreenActivity instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.BigTextStyle bigTS = new NotificationCompat.BigTextStyle();
        bigTS.setBigContentTitle(messageTitle);
        bigTS.bigText(messageBody);
        bigTS.setSummaryText(getApplicationContext().getString(R.string.app_name));

        final String CHANNEL_ID = "channel-devb";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(utils.getNoteSmalIcon())
                .setLargeIcon(utils.getNoteLargIcon())
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setTicker(getApplicationContext().getString(R.string.app_name))
                .setStyle(bigTS)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_HIGH allows heads-up display. Creating a channel whose ID already exists
            // keeps that channel's current importance.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "DevBible Channel", NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try
        {
            // The fixed ID 0 makes each new notification replace the one still showing.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
