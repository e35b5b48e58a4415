package apps.syst.com.devbib;

import java.lang.reflect.Field;

/** Test helper: drops the app's process-wide singletons, which outlive Robolectric's per-test application. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset() throws Exception {
        clear(ClassUtils.class, "sInstance");
        clear(SwSqliteDb.class, "sInstance");
        ClassUtils.verArrList.clear();
        ClassUtils.appvArrList.clear();
        ClassUtils.widgetArrList.clear();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
