package apps.syst.com.devbib.services.callables;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.SwSqliteDb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Saves one bookmark unless its verse key was already handled. The list is static, so it covers
 * every BkmCallable in the process.
 */
public class BkmCallable implements Callable<Integer> {
    private static List<String> bkmList = new ArrayList<>();
    private final BkmModel bkmModel;
    private final SwSqliteDb sql;

    public BkmCallable(BkmModel bkmModel, SwSqliteDb sql) {
        this.bkmModel = bkmModel;
        this.sql = sql;
    }

    @Override
    public Integer call() {
        // Returns 0 when the verse is a repeat; otherwise returns whatever saveBkm reports.
        // The list is shared by every instance, so it is locked itself.
        synchronized (bkmList) {
            if(bkmList.contains(bkmModel.getVr())) return 0;
            bkmList.add(bkmModel.getVr()); //remember each handled verse to avoid duplication
        }

        ClassUtils.showLogger(bkmModel.toString());
        return sql.saveBkm(bkmModel);
    }
}
