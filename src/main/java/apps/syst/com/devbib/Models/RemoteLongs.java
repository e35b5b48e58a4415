/*
 * Holds five long counters mapped from the Firebase Realtime Database. Unknown keys are ignored
 * through @IgnoreExtraProperties.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class RemoteLongs implements Serializable {
    /**
     * Each counter starts at 1, and the mapper calls a setter only for keys it finds, so a counter
     * missing from the stored record reads as 1, not 0.
     */
    private long bkm = 1;
    private long fav = 1;
    private long devs = 1;
    private long notes = 1;
    private long hgh = 1;

    public long getBkm() {
        return bkm;
    }

    public long getDevs() {
        return devs;
    }

    public long getFav() {
        return fav;
    }

    public long getHgh() {
        return hgh;
    }

    public long getNotes() {
        return notes;
    }

    public void setBkm(long bkm) {
        this.bkm = bkm;
    }

    public void setDevs(long devs) {
        this.devs = devs;
    }

    public void setFav(long fav) {
        this.fav = fav;
    }

    public void setHgh(long hgh) {
        this.hgh = hgh;
    }

    public void setNotes(long notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "RemoteLongs{" +
                "bkm=" + bkm +
                ", fav=" + fav +
                ", devs=" + devs +
                ", notes=" + notes +
                ", hgh=" + hgh +
                '}';
    }
}
