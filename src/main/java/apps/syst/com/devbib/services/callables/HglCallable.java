package apps.syst.com.devbib.services.callables;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.HglModel;
import apps.syst.com.devbib.SwSqliteDb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Saves one highlight unless its verse key was already handled. The list is static, so it covers
 * every HglCallable in the process.
 */
public class HglCallable implements Callable<Integer> {
    private static List<String> hglList = new ArrayList<>();
    private final HglModel hglModel;
    private final SwSqliteDb sql;

    public HglCallable(HglModel hglModel, SwSqliteDb sql) {
        this.hglModel = hglModel;
        this.sql = sql;
    }

    @Override
    public Integer call() {
        // The list is shared by every instance, so it is locked itself.
        synchronized (hglList) {
            // Returns 0 when the verse is a repeat; otherwise returns whatever saveHgl reports.
            if(hglList.contains(hglModel.getVr())) return 0;
            hglList.add(hglModel.getVr()); //remember each handled verse to avoid duplication
        }

        ClassUtils.showLogger(hglModel.toString());
        return sql.saveHgl(hglModel);
    }
}
