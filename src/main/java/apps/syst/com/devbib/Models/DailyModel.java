/*
 * Holds one daily reading: a day-number string, its text, a table name, and UI flags for saved
 * state and page. Setting the day number through setDno also fills the display date and the day,
 * month and year ints, which getThisDate then formats as a slash-separated date.
 */
package apps.syst.com.devbib.Models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DailyModel implements Serializable {
    private String date, dno, dtxt, table;
    public int day, month, year;
    public boolean saved = false;
    public int page = 0;

    /**
     * Despite the get prefix, this only sets fields. It treats d as a day of the current year: for
     * d = "45" it resolves to 14 February, so day is 14, month is 2 and year is the current one. A
     * non-numeric or null d makes parseInt throw NumberFormatException. In that case only the date
     * text is set, as "Day " plus d, and day, month and year keep their old values.
     */
    public void getCalDate(String d) {
        try {
            Calendar c = Calendar.getInstance();
            // Calendar is lenient by default, so a value past the year's last day rolls into the
            // next year instead of failing.
            c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(d));
            Date dt = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK);
            setDate( "Day " + d + ": " + sdf.format(dt));
            setDy(c.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based; it is stored one-based, so February is 2.
            setMth(c.get(Calendar.MONTH) + 1);
            setYr(c.get(Calendar.YEAR));
        } catch (NumberFormatException e) {
            setDate("Day " + d);
        }

    }

    public String getDate() {
        return date;
    }

    public String getDno() {
        return dno;
    }

    public String getDtxt() {
        return dtxt;
    }

    public int getPage() {
        return page;
    }

    public String getTable() {
        return table;
    }

    public String getThisDate() {
      // Only the month is zero-padded. Day 5 of February gives "y/02/5".
      return  (month < 10 ? year + "/0" + month + "/" + day : year + "/" + month + "/" + day);
    }

    public boolean isSaved() {
        return saved;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDno(String dno) {
        this.dno = dno;
        // Setting dno is what fills date, day, month and year; setting those fields alone leaves
        // dno null.
        getCalDate(dno);
    }

    public void setDtxt(String dtxt) {
        this.dtxt = dtxt;
    }

    public void setDy(int d) {
        day = d;
    }

    public void setMth(int m) {
        month = m;
    }

    public void setPage(int p) {
        page = p;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setYr(int yr) {
        this.year = yr;
    }

    @Override
    public String toString() {
        return "DailyModel{" +
                "dno='" + dno + '\'' +
                ", dtxt='" + dtxt + '\'' +
                ", table='" + table + '\'' +
                '}';
    }
}
