package apps.syst.com.devbib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/** Test helper: drives screens as the app starts them, letting background work finish. */
public final class Screens {
    private Screens() {
    }

    /** Sets what remote config answers (its defaults: no server answers here); MainActivity copies it to the prefs. */
    public static void remoteConfig(java.util.Map<String, Object> values) throws Exception {
        com.google.android.gms.tasks.Task<Void> set = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        settle(set::isComplete);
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

    /** The verse of the day day as the app shows it: "oref - text (KJV)", from the installed database. */
    public static String verseOfTheDay(int day) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DEV_BIBLE_DB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor verse = db.rawQuery("SELECT v.oref, v.kjv_vtxt FROM _quo_ q JOIN bobsVerses v ON v.bid = q.bid AND v.cid = q.cid AND v.vnum = q.vnum WHERE q._id_ = ?",
                     new String[]{String.valueOf(day)})) {
            verse.moveToFirst();
            return verse.getString(0) + " - " + verse.getString(1) + " (KJV)";
        }
    }

    /** Marks a verse of the installed database as a favourite, as the reader's heart does. */
    public static void favourite(String oref) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DEV_BIBLE_DB").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE bobsVerses SET isfav = 1 WHERE oref = ?", new Object[]{oref});
        }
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

    /**
     * Robolectric's JobScheduler, keeping the work JobIntentService.enqueueWork hands it (Robolectric
     * drops it) for runJobs. Use with @Config(shadows = Screens.Jobs.class).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> queue = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (queue) {
                queue.add(new Object[]{job.getService().getClassName(), work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    /** Runs the enqueued JobIntentService work (and the work it enqueues) as the system would. */
    public static void runJobs() throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (true) {
            Object[] next;
            synchronized (Jobs.queue) {
                if (Jobs.queue.isEmpty()) {
                    return;
                }
                next = Jobs.queue.remove(0);
            }
            Class<? extends Service> service = Class.forName((String) next[0]).asSubclass(Service.class);
            handle.invoke(Robolectric.buildService(service).create().get(), next[1]);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
