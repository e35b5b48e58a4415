package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A verse of the day in the cloud: book, chapter and verse numbers; id is the node's key.
 */
@IgnoreExtraProperties
public class QuoteModel {
    private String id, b, c, v;

    @Exclude
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    @Override
    public String toString() {
        return id + ": " + b + "." + c + "." + v;
    }
}
