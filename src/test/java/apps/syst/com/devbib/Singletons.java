package apps.syst.com.devbib;

import java.lang.reflect.Field;

/** Test helper: drops the app's process-wide singletons, which outlive Robolectric's per-test application. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        clear(ClassUtils.class, "sInstance");
        clear(SwSqliteDb.class, "sInstance");
        clear(apps.syst.com.devbib.services.FirebaseService.class, "instance");
        clear(apps.syst.com.devbib.remote_sync.RestService.class, "instance");
        clear(com.google.firebase.database.FirebaseDatabase.class, "instance");
        clear(com.google.firebase.auth.FirebaseAuth.class, "instance");
        clear(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        ClassUtils.verArrList.clear();
        ClassUtils.appvArrList.clear();
        ClassUtils.widgetArrList.clear();
        Field history = ReadBibActivity.class.getDeclaredField("hisArrList");
        history.setAccessible(true);
        ((java.util.List<?>) history.get(null)).clear();
        MyNotesDialogFragment.currentNote = null;
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
