/*
 * Walks the app screen by screen from its launcher intent under Robolectric with native graphics.
 * For each screen it prints the activity class and visible text, and saves a PNG of the window and
 * of any dialog showing. Each round builds and sets up the activity for the current intent and
 * lets settle run. It then takes the next started intent from the activity, or failing that from
 * the application. The walk ends when nothing is started or after ten screens. On SetupActivity
 * with nothing started yet, it taps the enabled login button once to go on.
 */
package apps.syst.com.devbib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start, not a test (it asserts nothing): runs the app in Robolectric from its
 * launcher activity, follows each activity that a screen starts, and for each screen prints its
 * class and visible text and saves a PNG of it under target/screens/.
 * Run with: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The cap of ten screens stops the walk from going on forever if activities keep starting
        // one another.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            String name = intent.getComponent().getClassName();
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            System.out.println("== screen " + screen + ": " + name);
            show(activity.getWindow().getDecorView(), new File(dir, screen + "-" + cls.getSimpleName() + ".png"));
            // Only the newest dialog is shown, and only while it is still showing, so a dismissed
            // dialog from an earlier screen is skipped.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog on it:");
                show(dialog.getWindow().getDecorView(), new File(dir, screen + "-" + cls.getSimpleName() + "-dialog.png"));
            }
            intent = nextStarted(activity, app);
            View next = activity.findViewById(R.id.loginButton);
            // && short-circuits, so next.isEnabled() is reached only on SetupActivity, with
            // nothing started yet.
            if (intent == null && activity instanceof SetupActivity && next.isEnabled()) {
                // the first-run user's tap on Setup's Continue
                System.out.println("-- tapping " + ((TextView) next).getText());
                next.performClick();
                settle();
                intent = nextStarted(activity, app);
            }
        }
    }

    private static Intent nextStarted(Activity activity, Application app) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A start made through the activity is taken first; a start through the application
        // context is the fallback.
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /** Lets the main looper and background work run for a few seconds of the app's time. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 500 ms on the looper clock make ten seconds of app time. The 50 ms real
        // sleep in each round, one second in all, gives background threads time to post their
        // results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private static void show(View root, File png) throws Exception {
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // A view not yet laid out reports zero size, and createBitmap rejects a zero size, so 480
        // by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + png.getPath() + ")");
    }

    private static void collectText(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden view drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Blank text is dropped, and line breaks become spaces so each text prints on one
                // line.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }
}
