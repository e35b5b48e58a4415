/*
 * Holds a bookmark record with three strings and a timestamp, laid out for Firebase Realtime
 * Database mapping. @IgnoreExtraProperties lets reading skip database keys that have no matching
 * property, and toMap yields only the fields meant for writing.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class BkmModel implements Serializable {
    private String vr, bkm, cr;
    /**
     * Starts at 0 rather than null, so toMap puts 0 under ts when setTs was never called.
     */
    private Long ts = 0L;

    public String getBkm() {
        return bkm;
    }

    public String getCr() {
        return cr;
    }

    public Long getTs() {
        return ts;
    }

    public String getVr() {
        return vr;
    }

    public void setBkm(String bkm) {
        this.bkm = bkm;
    }

    public void setCr(String cr) {
        this.cr = cr;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setVr(String vr) {
        this.vr = vr;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("bkm", bkm);
        result.put("ts", ts);

        return result;
    }

    @Override
    public String toString() {
        return "BkmModel{" +
                "vr='" + vr + '\'' +
                ", bkm='" + bkm + '\'' +
                ", ts=" + ts +
                ", cr='" + cr + '\'' +
                '}';
    }
}
