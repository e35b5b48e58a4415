/*
 * Turns a reference string into verse rows from the bobsVerses table and hands the growing list to
 * a VerseFetchCallback. processDbr splits a comma-separated string into parts, adds a header row
 * for each part, and passes each part to procDbr. procDbr chooses between a verse-id range query
 * and a prefix match on oref. setCursor turns each query's rows into models, appends them, and
 * fires the callback, so a multi-part string yields one callback per query with the list built so
 * far. Construct the object, then call processDbr; queries and callbacks run directly on the
 * calling thread.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import apps.syst.com.devbib.Models.VersesModel;

import java.util.ArrayList;
import java.util.List;

public class VerseFetch {
    public SwSqliteDb db;
    public String dbr;
    public VerseFetchCallback callback;
    public int startVerseId, endVerseId;
    private List<VersesModel> verses;

    /**
     * The insertion position into verses. It is static, so every instance shares it, and each
     * constructor resets it to 0. Headers and rows are inserted at it in the order they are
     * produced.
     */
    private static int rowIndex = 0;

    public VerseFetch(Context context, String dbr, VerseFetchCallback callback) {
        db = SwSqliteDb.getInstance(context);
        rowIndex = 0;
        this.verses = new ArrayList<>();
        this.dbr = dbr;
        this.callback = callback;
    }

    private void bibleTask(String osisRef) {
        Cursor c;
        try {
            SQLiteDatabase readDB = db.getReadableDatabase();
            // Matches every row whose oref starts with the given reference followed by a dot. For
            // example, reference R matches R.1, R.2 and so on.
            c = readDB.rawQuery("SELECT * FROM bobsVerses WHERE oref LIKE ? ORDER BY vid ASC ", new String[]{osisRef + ".%"});

            setCursor(c);

        } catch (Exception e) {
            // If the query throws, setCursor is not reached and no callback fires for this
            // reference.
            ClassUtils.showLogger(e);
        }
    }

    private void bibleTask(String vStart, String vEnd) {
        Cursor c;
        ClassUtils.showLogger("vStart: " + vStart + " \tvEnd: " + vEnd);
        try {
            SQLiteDatabase readDB = db.getReadableDatabase();
            // Both bounds are inclusive, so every row with a vid between the two resolved ids is
            // returned.
            c = readDB.rawQuery("SELECT * FROM bobsVerses WHERE vid >=? AND vid <=? ORDER BY vid ASC ", new String[]{vStart, vEnd});

            setCursor(c);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    private void bibleTask(String[] arg) {
        Cursor c = null;
        try {
            SQLiteDatabase readDB = db.getReadableDatabase();
            // Length 1 selects a whole book by bid. Length 3 filters on bid and cid from the first
            // two elements. Any other length pages through all rows, with arg[0] as the offset and
            // arg[1] as the limit.
            if (arg.length == 1) {
                c = readDB.rawQuery("SELECT * FROM bobsVerses WHERE bid=? ORDER BY vid ASC ", new String[]{arg[0]});
                ClassUtils.showLogger("Bookid: " + arg[0]);
            } else if (arg.length == 3) {
                c = readDB.rawQuery("SELECT * FROM bobsVerses WHERE bid=? AND cid=?  ORDER BY vid ASC ", new String[]{arg[0], arg[1]});
            } else {
                c = readDB.rawQuery("SELECT * FROM bobsVerses  ORDER BY vid ASC LIMIT ? OFFSET ?", new String[]{arg[1], arg[0]});
                ClassUtils.showLogger("Limit: " + arg[1] + "  Offset: " + arg[0]);
            }
            ClassUtils.showLogger("Got to doInBackground  " + c.getCount());

            setCursor(c);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    private void procDbr(String r) {
        // A range needs the exact " - " separator; without it, the whole string is treated as one
        // reference.
        String[] range = r.split(" - ");

        if (range.length == 2) {
            ClassUtils.showLogger(range[0] + " procDbr() Count: " + range[0].split("\\.").length);

            // With more than two dot-separated parts, as in A.1.3, both ends are looked up
            // directly. An end id of 0 means no match, so the end is retried as range[1] plus "."
            // plus its getChaptVersesNum value.
            if (range[0].split("\\.").length > 2) {
                ClassUtils.showLogger("procDbr() Entered: " + r);
                startVerseId = db.getVerseId(range[0]);
                ClassUtils.showLogger("procDbr() vStart: " + startVerseId);
                endVerseId = db.getVerseId(range[1]);
                if (endVerseId == 0) {
                    endVerseId = db.getVerseId(range[1] + "." + db.getChaptVersesNum(range[1] + "."));
                }
                bibleTask(startVerseId + "", endVerseId + "");
            } else {
                // Otherwise the start becomes range[0] plus ".1", and the end becomes range[1]
                // plus "." plus its getChaptVersesNum value.
                startVerseId = db.getVerseId(range[0] + ".1");
                endVerseId = db.getVerseId(range[1] + "." + db.getChaptVersesNum(range[1] + "."));

                bibleTask(startVerseId + "", endVerseId + "");
            }
        } else {
            bibleTask(r);
        }
    }

    /**
     * The cursor is closed and the callback fires in finally, so both happen even for an empty
     * cursor or a failed read. With several ranges it fires once per range with the list built so
     * far.
     */
    private void setCursor(Cursor c) {
        try {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        VersesModel model = new VersesModel();
                        model.setVerseText(c.getString(c.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                        model.setAmpVerseTxt(c.getString(c.getColumnIndex("amp_vtxt")));
                        model.setKjvVerseTxt(c.getString(c.getColumnIndex("kjv_vtxt")));
                        model.setNkjvVerseTxt(c.getString(c.getColumnIndex("nkjv_vtxt")));
                        model.setNivVerseTxt(c.getString(c.getColumnIndex("niv_vtxt")));
                        model.setEsvVerseTxt(c.getString(c.getColumnIndex("esv_vtxt")));
                        model.setMsbVerseTxt(c.getString(c.getColumnIndex("msb_vtxt")));
                        model.setNltVerseTxt(c.getString(c.getColumnIndex("nlt_vtxt")));
                        model.setVerseNum(c.getString(c.getColumnIndex("vnum")));
                        model.setChapterID(c.getString(c.getColumnIndex("cid")));
                        model.setBookID(c.getString(c.getColumnIndex("bid")));
                        model.setVerseID(c.getInt(c.getColumnIndex("vid")) + "");
                        model.setOsisRef(c.getString(c.getColumnIndex("oref")));
                        model.setFav(c.getInt(c.getColumnIndex("isfav")));
                        model.setComment(c.getString(c.getColumnIndex("com")));
                        try {
                            model.setIsBg(c.getString(c.getColumnIndex("isBg")));
                            model.setBgColor(c.getInt(c.getColumnIndex("bgcolor")));
                        } catch (Exception e) {
                            model.setBgColor(0);
                            model.setIsBg("0");
                        }
                        // Inserting at rowIndex places each row after the header already added for
                        // its part.
                        verses.add(rowIndex++, model);
                    } while (c.moveToNext());

                }
                c.close();
            }
        } catch (Exception er) {
            ClassUtils.showLogger(er);
        } finally {
            c.close();
            callback.sendVerseFetchResult(verses);
        }
    }

    /**
     * Returns the same list object that is passed to the callback.
     */
    public List<VersesModel> getVerses(){
        return verses;
    }

    public void processDbr() {
        String[] dbArr;
        if (dbr.contains(",")) {
            // Hyphens are widened to " - " so procDbr can split ranges. A string without commas
            // skips this step, so a single range must already use " - ".
            dbArr = dbr.replace("-", " - ").split(",");

            for (String r : dbArr) {
                ClassUtils.showLogger("r: " + r);

                VersesModel headerModel = new VersesModel();
                headerModel.setVerseText(r);
                // vrType 1 marks the reference text as a header row ahead of its verses.
                headerModel.setVrType(1);
                verses.add(rowIndex++, headerModel);

                procDbr(r);//Bible refs
            }

        } else {
            procDbr(dbr);//Bible refs
        }
    }
}
