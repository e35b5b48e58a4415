/*
 * Devotional record mapped to and from the Firebase Realtime Database, with helpers for display.
 * The two value constructors set fields through setters, then procDate splits dv_date into day,
 * abbreviated month and year strings. getmIcon maps dv_mins to a drawable resource id. toMap
 * produces a reduced map of fields and is hidden from the mapper with @Exclude. The no-argument
 * constructor used by the mapper does not call procDate. Setting dv_date through setDv_date does
 * not refresh the derived date parts either.
 */
package apps.syst.com.devbib.Models;

import apps.syst.com.devbib.R;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class SwDevotionalTable implements Serializable {

    /**
     * Pinned so Java serialization of instances does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 2525696391783454514L;
    private String dv_did;
    private String dv_date;
    private String dv_mins;
    private String dv_title;
    private String dv_mv;
    private String dv_text;
    private String dv_prayer;
    private String dv_imgurl;
    private String dv_body;
    private String dv_saved;
    private String dv_iurl;
    private String _id;
    private String mDateMth;
    private String mDateDay;
    private String mDateYr;

    // Default constructor required for calls to DataSnapshot.getValue(SwDevotionalTable.class)
    public SwDevotionalTable() {
    }

    /**
     * Leaves _id, dv_saved and dv_iurl null. procDate runs after dv_date is set. getmIcon switches
     * on dv_mins, and a switch on a null String throws NullPointerException, so this constructor
     * fails when dv_mins is null.
     */
    public SwDevotionalTable(String dv_did, String dv_date, String dv_mins, String dv_title, String dv_mv,
                             String dv_text, String dv_prayer, String dv_imgurl, String dv_body) {
        this.setDv_did(dv_did);
        this.setDv_date(dv_date);
        this.setDv_mins(dv_mins);
        this.setDv_title(dv_title);
        this.setDv_text(dv_text);
        this.setDv_mv(dv_mv);
        this.setDv_imgurl(dv_imgurl);
        this.setDv_body(dv_body);
        this.setDv_prayer(dv_prayer);
        this.procDate(dv_date);
        getmIcon();

    }

    /**
     * Same steps as the nine-argument constructor, with dv_saved also set after the date is
     * processed.
     */
    public SwDevotionalTable(String dv_did, String dv_date, String dv_mins, String dv_title, String dv_mv,
                             String dv_text, String dv_prayer, String dv_imgurl, String dv_body, String dv_saved) {
        this.setDv_did(dv_did);
        this.setDv_date(dv_date);
        this.setDv_mins(dv_mins);
        this.setDv_title(dv_title);
        this.setDv_text(dv_text);
        this.setDv_mv(dv_mv);
        this.setDv_imgurl(dv_imgurl);
        this.setDv_body(dv_body);
        this.setDv_prayer(dv_prayer);
        this.procDate(dv_date);
        this.setDv_saved(dv_saved);
        getmIcon();


    }

    public String getDv_date() {
        return dv_date;
    }

    /**
     * Any value other than the four listed cases returns 0. For example, "rccg" gives
     * R.drawable.rccg. A null dv_mins throws NullPointerException.
     */
    public int getmIcon() {
        int icon = 0;
        switch (this.getDv_mins()) {
            case "dclm":
                icon = R.drawable.dclm2;
                break;
            case "rccg":
                icon = R.drawable.rccg;
                break;
            case "bg":
                icon = R.drawable.bg;
                break;
            case "jo":
                icon = R.drawable.jo;
                break;
        }
        return icon;

    }

    public String getDv_body() {
        return dv_body;
    }

    public String getDv_did() {
        return dv_did;
    }

    public String getDv_imgurl() {
        return dv_imgurl;
    }

    public String getDv_iurl() {
        return dv_iurl;
    }

    public String getDv_mins() {
        return dv_mins;
    }

    public String getDv_mv() {
        return dv_mv;
    }

    public String getDv_prayer() {
        return dv_prayer;
    }

    public String getDv_saved() {
        return dv_saved;
    }

    public String getDv_text() {
        return dv_text;
    }

    public String getDv_title() {
        return dv_title;
    }

    public String get_id() {
        return _id;
    }

    public String getmDateDay() {
        return mDateDay;
    }

    public String getmDateMth() {
        return mDateMth;
    }

    public String getmDateYr() {
        return mDateYr;
    }

    /**
     * Expects year-month-day. For example, "2021-03-07" gives day "07", month "Mar." and year
     * "2021". A null date or one with fewer than three parts throws before any field is set, and
     * the catch swallows the exception, so the earlier values remain.
     */
    public void procDate(String dv_date) {

        try {
            String[] dateParts = dv_date.split("-");
            this.mDateDay = dateParts[2];
            // setmDateMth only looks up the abbreviation and assigns nothing itself.
            this.mDateMth = this.setmDateMth(dateParts[1]);
            // setmDateYr already assigns mDateYr and returns it, so this line stores the same
            // value again.
            this.mDateYr = this.setmDateYr(dateParts[0]);
        } catch (Exception ignored) {
        }

    }

    public void setDv_body(String dv_body) {
        this.dv_body = dv_body;
    }

    public void setDv_date(String dv_date) {
        this.dv_date = dv_date;
    }

    public void setDv_did(String dv_did) {
        this.dv_did = dv_did;
    }

    public void setDv_imgurl(String dv_imgurl) {
        this.dv_imgurl = dv_imgurl;
    }

    public void setDv_iurl(String dv_iurl) {
        this.dv_iurl = dv_iurl;
    }

    public void setDv_mins(String dv_mins) {
        this.dv_mins = dv_mins;
    }

    public void setDv_mv(String dv_mv) {
        this.dv_mv = dv_mv;
    }

    public void setDv_prayer(String dv_prayer) {
        this.dv_prayer = dv_prayer;
    }

    public void setDv_saved(String dv_saved) {
        this.dv_saved = dv_saved;
    }

    public void setDv_text(String dv_text) {
        this.dv_text = dv_text;
    }

    public void setDv_title(String dv_title) {
        this.dv_title = dv_title;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Needs a zero-padded two-digit month. Unpadded or out-of-range input such as "3" or "13"
     * yields an empty string. A null argument throws NullPointerException, which procDate catches.
     */
    public String setmDateMth(String monthNumber) {
        String month = "";
        switch (monthNumber) {
            case "01":
                month = "Jan.";
                break;
            case "02":
                month = "Feb.";
                break;
            case "03":
                month = "Mar.";
                break;
            case "04":
                month = "Apr.";
                break;
            case "05":
                month = "May.";
                break;
            case "06":
                month = "Jun.";
                break;
            case "07":
                month = "Jul.";
                break;
            case "08":
                month = "Aug.";
                break;
            case "09":
                month = "Sep.";
                break;
            case "10":
                month = "Oct.";
                break;
            case "11":
                month = "Nov.";
                break;
            case "12":
                month = "Dec.";
                break;

        }
        return month;
    }

    /**
     * Assigns the field and returns the stored value, so procDate can use it in an assignment.
     */
    public String setmDateYr(String mDateYr) {
        this.mDateYr = mDateYr;
        return this.mDateYr;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("_id", this._id);
        result.put("dv_did", this.dv_did);
        result.put("dv_mins", this.dv_mins);
        result.put("dv_title", this.dv_title);
        result.put("dv_mv", this.dv_mv);
        result.put("dv_text", this.dv_text);
        result.put("dv_prayer", this.dv_prayer);
        result.put("dv_imgurl", this.dv_imgurl);
        result.put("dv_body", this.dv_body);
        return result;
    }

    @Override
    public String toString() {
        return "SwDevotionalTable{" +
                "_id='" + _id + "'" +
                "dv_did='" + dv_did + '\'' +
                ", dv_date='" + dv_date + '\'' +
                ", dv_mins='" + dv_mins + '\'' +
                ", dv_title='" + dv_title + '\'' +
                ", dv_mv='" + dv_mv + '\'' +
                ", dv_text='" + dv_text + '\'' +
                ", dv_prayer='" + dv_prayer + '\'' +
                ", dv_imgurl='" + dv_imgurl + '\'' +
                ", dv_body='" + dv_body + '\'' +
                ", dv_saved='" + dv_saved + '\'' +
                ", dv_iurl='" + dv_iurl + '\'' +
                ", mDateMth='" + mDateMth + '\'' +
                ", mDateDay='" + mDateDay + '\'' +
                ", mDateYr='" + mDateYr + '\'' +
                '}';
    }
}
