/*
 * Holds a note record as seven strings for Firebase Realtime Database mapping, and ignores unknown
 * database keys on read. toMap turns a note into a map for writing. The short-named text fields
 * carry values in that map, while the long-named ones are set to null.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Note implements Serializable {
    private String nid, nt, nb, nd, nTitle, nBody, nupd;



    public String getNb() {
        return nb;
    }

    public String getNd() {
        return nd;
    }

    public String getNid() {
        return nid;
    }

    public String getNt() {
        return nt;
    }

    public  String getNupd() { return nupd; };

    public String getnBody() { return nBody; }

    public String getnTitle() { return nTitle; }

    public void setNb(String nb) {
        this.nb = nb;
    }

    public void setNd(String nd) {
        this.nd = nd;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public void setNupd(String nd) {
        this.nd = nd;
    }

    public void setnBody(String nb) {
        this.nb = nb;
    }

    public void setnTitle(String nt) {
        this.nt = nt;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("nt", nt);
        result.put("nb", nb);
        result.put("nd", nd);
        result.put("nTitle", null);
        result.put("nBody", null);
        result.put("nupd", null);

        return result;
    }

    @Override
    public String toString() {
        return "Note{" +
                "nid='" + nid + '\'' +
                ", nt='" + nt + '\'' +
                ", nb='" + nb + '\'' +
                ", nd='" + nd + '\'' +
                ", nTitle='" + nTitle + '\'' +
                ", nBody='" + nBody + '\'' +
                ", nupd='" + nupd + '\'' +
                '}';
    }
}
