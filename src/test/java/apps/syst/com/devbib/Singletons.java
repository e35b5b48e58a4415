/*
 * Clears static state that would otherwise carry from one Robolectric test to the next, because
 * each test gets a new Application while classes stay loaded. reset first drains FirebaseService's
 * queued writes, then nulls cached instances, empties static lists and maps, and sets the process
 * name WorkManager checks. finishQueuedWrites can also be called on its own before a test replaces
 * the database. Both methods reach private static fields by name, so a renamed field makes them
 * throw NoSuchFieldException.
 */
package apps.syst.com.devbib;

import android.app.Application;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import apps.syst.com.devbib.services.callables.BkmCallable;
import apps.syst.com.devbib.services.callables.DevCallable;
import apps.syst.com.devbib.services.callables.HglCallable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Test helper: drops the app's process-wide singletons, which outlive Robolectric's per-test application. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        // Writes are drained before FirebaseService's instance is nulled, because that instance is
        // the only way to reach its executor.
        finishQueuedWrites();
        clear(ClassUtils.class, "sInstance");
        clear(SwSqliteDb.class, "sInstance");
        clear(apps.syst.com.devbib.services.FirebaseService.class, "instance");
        clear(apps.syst.com.devbib.remote_sync.RestService.class, "instance");
        clear(com.google.firebase.database.FirebaseDatabase.class, "instance");
        clear(com.google.firebase.auth.FirebaseAuth.class, "instance");
        clear(apps.syst.com.devbib.utilities.InAppBillingManager.class, "billingClient");
        clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clear(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        // WorkManager runs work only in the app's main process, named as on a device
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        ((List<?>) get(BkmCallable.class, "bkmList")).clear();
        ((List<?>) get(DevCallable.class, "dvList")).clear();
        ((List<?>) get(HglCallable.class, "hglList")).clear();
        // JobIntentService keeps, per service, the JobScheduler of the first application it saw
        ((Map<?, ?>) get(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // The Screens.Jobs queue and the remote config map are emptied too, so each test starts
        // with no pending jobs and an empty config.
        Screens.Jobs.queue.clear();
        Screens.remoteConfig(new java.util.HashMap<>());
        clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        // These lists are cleared in place rather than nulled, so code that holds them still finds
        // a usable, empty list.
        ClassUtils.verArrList.clear();
        ClassUtils.appvArrList.clear();
        ClassUtils.widgetArrList.clear();
        ((List<?>) get(ReadBibActivity.class, "hisArrList")).clear();
        MyNotesDialogFragment.currentNote = null;
    }

    /** Lets the writes that FirebaseService has queued land, so that none reaches a database a test replaces. */
    public static void finishQueuedWrites() throws Exception {
        Object firebaseService = get(apps.syst.com.devbib.services.FirebaseService.class, "instance");
        if (firebaseService != null) {
            // The private executorService is found on the instance's own class. shutdown lets
            // queued tasks finish but accepts no new ones. awaitTermination waits at most 20
            // seconds, and its result is ignored, so a timeout passes silently.
            Field writes = firebaseService.getClass().getDeclaredField("executorService");
            writes.setAccessible(true);
            java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) writes.get(firebaseService);
            executor.shutdown();
            executor.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Passing a null target sets a static field; a non-static field would throw
        // NullPointerException here.
        field.set(null, null);
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
