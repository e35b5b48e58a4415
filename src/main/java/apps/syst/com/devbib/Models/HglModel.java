/*
 * Holds a highlight record with two strings for Firebase Realtime Database mapping, and skips
 * unknown keys on read. toMap yields only cr for writing.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class HglModel implements Serializable {
    private String vr, cr;


    public String getCr() {
        return cr;
    }


    public String getVr() {
        return vr;
    }


    public void setCr(String cr) {
        this.cr = cr;
    }


    public void setVr(String vr) {
        this.vr = vr;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("cr", cr);

        return result;
    }

    @Override
    public String toString() {
        return "HglModel{" +
                "vr='" + vr + '\'' +
                ", cr='" + cr + '\'' +
                '}';
    }
}
