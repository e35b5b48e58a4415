/*
 * One Robolectric test of push messages. It hands MyFireBaseService a RemoteMessage built from a
 * notification bundle and reads back the posted notification. It then starts SplashScreenActivity
 * from that notification's content intent, follows it to MainActivity, and checks the message
 * banner and its dismiss button.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J31: a push message becomes a notification and the dismissable home banner. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each run starts from reset singletons and a freshly installed database.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
    }

    @Test
    public void pushMessageShowsANotificationAndAHomeBannerTheUserDismisses() throws Exception {
        // RemoteMessage is built straight from this bundle. The gcm.n.title and gcm.n.body entries
        // give the notification its title and body.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Prayer week");
        payload.putString("gcm.n.body", "Join us from Monday.");
        Robolectric.setupService(MyFireBaseService.class).onMessageReceived(new RemoteMessage(payload));

        // The notification is looked up by id 0 in the shadow NotificationManager.
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Prayer week", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Join us from Monday.", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent inside the content PendingIntent is what tapping the notification would
        // start.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                shadowOf(note.contentIntent).getSavedIntent()).setup().get();
        MainActivity main = Screens.follow(splash, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.msglay).getVisibility());
        // The banner joins the title and body with a newline.
        assertEquals("Prayer week\nJoin us from Monday.", ((TextView) main.findViewById(R.id.msgtv)).getText().toString());

        main.findViewById(R.id.disMsgBut).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.msglay).getVisibility());
        // Dismissing must clear _upd_avail_. The default of true makes the check fail if the key
        // were never written.
        assertFalse(ClassUtils.getSharedPref(app).getBoolean("_upd_avail_", true));
    }
}
