/*
 * Turns one Firebase DataSnapshot into a devotional record, with the snapshot key as its id, and
 * inserts it into swdev_bkm. call returns 1 for an inserted row. It returns 0 for an id already
 * seen, a row already in the table, or a logged exception.
 */
package apps.syst.com.devbib.services.callables;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.SwSqliteDb;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DevCallable implements Callable<Integer> {
    /**
     * Holds the ids seen by any instance in this process. An id is added before the database
     * check, so a later callable with the same id returns 0 whatever happened to the first one.
     */
    private static List<String> dvList = new ArrayList<>();
    private final SwSqliteDb sql;
    private final SwDevotionalTable devModel;

    public DevCallable(DataSnapshot dataSnapshot, SwSqliteDb sql) {
        devModel = dataSnapshot.getValue(SwDevotionalTable.class);
        if(devModel != null) devModel.setDv_did(dataSnapshot.getKey());
        this.sql = sql;
    }

    private synchronized int procDev() {
        int count = 0;
        try {
            // The list is shared by every instance, so it is locked itself.
            synchronized (dvList) {
                if(dvList.contains(devModel.getDv_did())) return 0;
                dvList.add(devModel.getDv_did()); //add to avoid duplication
            }
            if (devModel != null) {
                if (!sql.isPresent("swdev_bkm", "dv_did", devModel.getDv_did())) {
                    sql.insertSwDev(devModel, "swdev_bkm", false);
                    count = 1;
                } else {
                    ClassUtils.showLogger("DevCallable procDev()  dev exists already:  " + devModel.getDv_did());
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return count;
    }

    @Override
    public Integer call(){
        return procDev();
    }
}
