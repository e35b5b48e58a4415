package apps.syst.com.devbib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/** Test helper: drives screens as the app starts them, letting background work finish. */
public final class Screens {
    private Screens() {
    }

    /** Installs the bundled database as SetupActivity does (its last zip entry), with its prefs. */
    public static void installDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("DEV_BIBLE_DB");
        db.getParentFile().mkdirs();
        try (InputStream raw = context.getResources().openRawResource(R.raw.devb);
             ZipInputStream zip = new ZipInputStream(raw)) {
            while (zip.getNextEntry() != null) {
                try (FileOutputStream out = new FileOutputStream(db)) {
                    zip.transferTo(out);
                }
            }
        }
        ClassUtils.getSharedPref(context).edit().putBoolean("\u00efsStartDbInstalled", true)
                .putString("def_bib", "kjv_vtxt").putString("def_bib_aud", "ENGKJV_WM").commit();
    }

    /** Runs the main looper and background tasks until done holds, or 20 s of app time pass. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    public static void settle() throws InterruptedException {
        settle(() -> false);
    }

    /** Taps item id of the screen's options menu, as in its action bar (the item's own listener first). */
    public static void clickMenu(AppCompatActivity activity, int id) throws InterruptedException {
        settle(() -> ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id) != null);
        ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that from started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle(() -> false);
        return activity;
    }
}
