/*
 * Wraps the app's SQLite database in one shared SQLiteOpenHelper that holds Bible books, chapters
 * and verses in several translations, devotionals and their bookmarks, daily readings, quote
 * slots, notes and _btd_ posts, plus per-verse favourite, highlight and comment columns. Callers
 * take the instance from getInstance and then call the lookup, export and save methods, which open
 * the database through the helper when they run. Every open passes through onOpen, which reruns
 * the IF NOT EXISTS table creation, turns off write-ahead logging and calls migrateNoteToDb, where
 * shared-preference flags guard one-time data patches; version steps run earlier, in onUpgrade.
 * User data leaves as delimited strings, JSON arrays or a map keyed by hyphenated verse
 * references, and saveBkm and saveHgl turn such hyphens back into the dotted oref form. The column
 * named in ClassUtils._DEF_BIB_SET_ decides which translation getQuote, getWidgetText and
 * getVerseVersions read as the main text.
 */
package apps.syst.com.devbib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;

import apps.syst.com.devbib.Models.BdayModel;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.BooksModel;
import apps.syst.com.devbib.Models.ChaptersModel;
import apps.syst.com.devbib.Models.HglModel;
import apps.syst.com.devbib.Models.Note;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.services.BackGroundJobIntentService;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwSqliteDb extends SQLiteOpenHelper {

    private static final String LOG = "SwSqliteDbHelper";
    /**
     * Formatted once, when the instance is built, as a two-digit year, month and day joined by
     * hyphens in the UK locale. Because getInstance keeps a single instance, this value stays at
     * the day that instance was made. getNotificationSwDev does not read this field; it formats
     * the current date again with the same pattern.
     */
    public final String todayDate = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());
    public static final String VERSES_TB = "bobsVerses";
    public static final String BOOKS_TB = "bobs";
    /**
     * Shared instance handed out by getInstance. It is built lazily under the class lock and then
     * kept for the rest of the process.
     */
    private static SwSqliteDb sInstance;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the new value. onUpgrade has steps
     * for 7, 8 and 9.
     */
    public static final int VERSION = 9;

    public static final String TABLE_SWDEV = "swdev";
    public static final String TABLE_SWDEV_BKM = "swdev_bkm";
    /**
     * Column names shared by swdev, swdev_bkm and insp_tb. setSwDev and insertSwDev read and write
     * rows through these names, so renaming one changes every table built with it.
     */
    public static final String KEY_DID = "dv_did";
    private static final String KEY_DATE = "dv_date";
    public static final String KEY_MINS = "dv_mins";
    public static final String KEY_TITLE = "dv_title";
    public static final String KEY_MV = "dv_mv";
    public static final String KEY_TEXT = "dv_text";
    public static final String KEY_PRAYER = "dv_prayer";
    public static final String KEY_IMGURL = "dv_imgurl";
    public static final String KEY_BODY = "dv_body";
    public static final String KEY_MTH = "dv_mth";
    public static final String KEY_SAVED = "dv_saved";
    public static final String KEY_IURL = "dv_iurl";
    public static final String KEY_DBR = "dv_dbr";
    /**
     * Quote slots. Each _id_ points at a verse by book, chapter and verse number, and getQuote
     * resolves that verse against the verse table.
     */
    public static final String QUO_TB = "_quo_";
    /**
     * Daily-reading table. Each _id_ maps to a comma-separated list of passages or ranges in
     * dv_dbr, such as the Isa.54,Eph.6,Ps.91 row that migrateNoteToDb inserts.
     */
    public static final String DBR_TB = "_dbr_";

    /**
     * Table of uid and oref pairs; its UNIQUE constraint ignores a pair that is already stored.
     */
    public static final String FAV_TB="_my_fav_";
    /**
     * Note table columns. saveNote, deleteNote and getNoteJson key every note on MYJ_NID, the only
     * unique column.
     */
    public static final String MYJ_TB="_my_jotter_";
    public static final String MYJ_NB="_myj_nbody_";
    public static final String MYJ_TIME="_myj_time_";
    public static final String MYJ_NID="myj_nid";
    public static final String MYJ_NT="myj_ntitle";

    /**
     * Column names for the verse, book and chapter tables. Ids such as bid, cid and vnum are
     * stored as text, so lookups bind them as strings, e.g. book "23", chapter "1", verse "18".
     */
    public static final String verseNum = "vnum";
    public static final String bookId = "bid";
    public static final String verseId = "vid";
    public static final String chapterId = "cid";
    public static final String osisRef = "oref";
    public static final String isFav = "isfav";

    /**
     * One text column per translation. ClassUtils._DEF_BIB_SET_ holds one of these names, and
     * getQuote, getWidgetText and getVerseVersions read whichever column it names; the isBibVerStr
     * methods map these names to labels.
     */
    public static final String kjvVerseTxt = "kjv_vtxt";
    public static final String ampVerseTxt = "amp_vtxt";
    public static final String nkjvVerseTxt = "nkjv_vtxt";
    public static final String nivVerseTxt = "niv_vtxt";
    public static final String nltVerseTxt = "nlt_vtxt";
    public static final String esvVerseTxt = "esv_vtxt";
    public static final String msbVerseTxt = "msb_vtxt";
    /**
     * A verse's user comment and its timestamp. saveBkm writes them, and getVerDairyJson and
     * getVerDairyToMap export the rows whose comment is not empty.
     */
    public static final String comm = "com";
    public static final String commTime = "comm_time";
    /**
     * Highlight flag and colour. saveHgl writes both together, and getHglJson reads them back.
     */
    public static final String isBg = "isBg";
    public static final String redTxt = "redtxt";
    public static final String bgColor = "bgcolor";
    public static final String bookName = "bkname";
    public static final String bookDiv = "bdiv";
    public static final String numOfChapters= "noc";
    public static final String numOfVerses = "nverse";
    public static final String shortName = "sname";
    public static final String osisName= "oname";
    public static final String testament= "testa";

    public  static final  String ENGKJVNT_M="ENGKJVN2DA";
    public static final  String ENGKJVNT_WM="ENGKJVN1DA";
    public static final String ENGKJVOT_M="ENGKJVO2DA";
    public static final String ENGKJVOT_wM="ENGKJVO1DA";
    public static final String ENGESVNT_M="ENGESVN2DA";
    public static final String ENGESVOT_M="ENGESVO2DA";

    /**
     * UNIQUE(bid, cid, vnum) with ON CONFLICT IGNORE means inserting a verse that is already
     * stored adds nothing instead of failing. A repeated load through insVerses therefore keeps
     * the existing row, with its favourite, highlight and comment values. isBg defaults to 0, so a
     * new verse is not picked up by getHglJson, and comm_time defaults to 0, which getVerDairyJson
     * exports as ts for comments saved without a time.
     */
    private static final String CREATE_VERSES_TB = "CREATE TABLE IF NOT EXISTS " + VERSES_TB + "("
            + verseNum + " VARCHAR(3), "+ chapterId +" VARCHAR(3),"+ osisRef +" VARCHAR(20), " + verseId + " INT( 5 ), "+ kjvVerseTxt +" VARCHAR, " + bookId +" VARCHAR(2), "
            + nivVerseTxt + " VARCHAR, "+ nltVerseTxt+" VARCHAR, "+ampVerseTxt+" TEXT, "+esvVerseTxt+" VARCHAR, "
            + msbVerseTxt + " VARCHAR, "+ nkjvVerseTxt + " VARCHAR, "+isBg+" VARCHAR(1) DEFAULT 0, "
            + bgColor +" INT, "+isFav+" INT, " + redTxt + " VARCHAR, "
            + comm + " TEXT, "+commTime+" LONG  DEFAULT 0, "+
            " UNIQUE(" + bookId + "," + chapterId + "," + verseNum + ") ON CONFLICT IGNORE )";
    /**
     * _id_ is a plain INTEGER here, not a key. Uniqueness comes only from dv_did, so inserting a
     * devotional whose dv_did is already stored is ignored, while two rows may share an _id_.
     */
    private static final String CREATE_TABLE_SWDEV = "CREATE TABLE IF NOT EXISTS " + TABLE_SWDEV + "(" + "_id_" + " INTEGER, "
            + KEY_DID + " VARCHAR(10), " + KEY_DATE + " VARCHAR(10), " + KEY_MINS + " VARCHAR(10), "+ KEY_TITLE +" VARCHAR(255), "
            + KEY_MV + " TEXT, " + KEY_TEXT + " VARCHAR(100), " + KEY_PRAYER + " TEXT, " + KEY_BODY
            + " TEXT, " + KEY_IMGURL + " VARCHAR(255), " + KEY_SAVED + " VARCHAR(1) DEFAULT 0, " +
            "UNIQUE(" + KEY_DID + ") ON CONFLICT IGNORE )";
    /**
     * Same columns as swdev, but _id_ is the INTEGER PRIMARY KEY and so doubles as the rowid. A
     * clash on _id_ makes an insert fail, while a clash on dv_did is silently ignored.
     */
    private static final String CREATE_TABLE_SWDEV_BKM = "CREATE TABLE IF NOT EXISTS " + TABLE_SWDEV_BKM + "("
            + "_id_" + " INTEGER PRIMARY KEY, " + KEY_DID + " VARCHAR(10), " + KEY_DATE + " VARCHAR(10), "
            + KEY_MINS + " VARCHAR(10), "+ KEY_TITLE +" VARCHAR(255), " + KEY_MV
            + " TEXT, " + KEY_TEXT + " VARCHAR(100), " + KEY_PRAYER + " TEXT, " + KEY_BODY + " TEXT, "
            + KEY_IMGURL + " VARCHAR(255), " + KEY_SAVED + " VARCHAR(1) DEFAULT 0, " +
            "UNIQUE(" + KEY_DID + ") ON CONFLICT IGNORE )";
    /**
     * Here dv_did is the INTEGER PRIMARY KEY rather than a text id. insertInsp does not set it, so
     * SQLite assigns a new number to each row.
     */
    private static final String CREATE_TABLE_INSP = "CREATE TABLE IF NOT EXISTS " + "insp_tb" + "("
            + KEY_DID + " INTEGER PRIMARY KEY, " + KEY_TITLE +" VARCHAR, " + KEY_MV
            + " VARCHAR, " + KEY_IURL + " VARCHAR, " + KEY_IMGURL + " VARCHAR, "
            + KEY_SAVED + " VARCHAR(1) DEFAULT 0)";
    /**
     * _id_ is the primary key, so inserting an id that already exists fails. The patches in
     * onUpgrade and migrateNoteToDb therefore change existing reading rows with update, matched on
     * _id_.
     */
    private static final String CREATE_TABLE_DBR = "CREATE TABLE IF NOT EXISTS " + DBR_TB + "(" + "_id_"
            + " INTEGER PRIMARY KEY, " + KEY_DBR + " VARCHAR)";
    /**
     * Each slot has its own _id_. A second slot naming the same book, chapter and verse is ignored
     * by the UNIQUE clause.
     */
    private static final String CREATE_QUO_TB = "CREATE TABLE IF NOT EXISTS " + QUO_TB + "("
            + "_id_" + " INTEGER PRIMARY KEY, " + chapterId + " VARCHAR(3), " + verseNum + " VARCHAR(3),"
            + bookId + " VARCHAR(2), " + "UNIQUE(" + bookId + "," + chapterId + "," + verseNum + ") ON CONFLICT IGNORE )";
    /**
     * One row per book, keyed by bid, and a repeated bid is ignored. getBookId, getBookName and
     * getBookOsisName translate between bid, bkname and oname through this table.
     */
    private static final String CREATE_BOOKS_TB = "CREATE TABLE IF NOT EXISTS " + BOOKS_TB + "("
            + bookName + " VARCHAR(20), " + bookDiv+" VARCHAR ," + numOfChapters + " VARCHAR(3),"
            + shortName+" VARCHAR(4), " + osisName+" VARCHAR(4), " + testament+" VARCHAR(3), "
            +bookId + " VARCHAR(2), " + "UNIQUE(" + bookId + ") ON CONFLICT IGNORE )";
    /**
     * One row per book and chapter, with the verse count stored as text; getChaptVersesNum parses
     * it with Integer.parseInt.
     */
    private static final String CREATE_CHAPS_TB = "CREATE TABLE IF NOT EXISTS " + "bobsChapts" + "("
            +chapterId + " VARCHAR(3), " + numOfVerses + " VARCHAR(3)," + bookId + " VARCHAR(2), "
            + "UNIQUE(" + bookId + "," + chapterId + ") ON CONFLICT IGNORE )";
    /**
     * onCreate does not create this table; saveBirthPost runs this statement before each insert.
     * _bsta_ starts at 0, the only status getBirthPosts returns, and a repeated _bfr_ and _bsfr_
     * pair is ignored.
     */
    private static final String CREATE_TABLE_BTD = "CREATE TABLE IF NOT EXISTS " + "_btd_" + "("
            + "_id_ INTEGER PRIMARY KEY, _bfr_ VARCHAR, "+ "_bsfr_ VARCHAR, "+ "_bmsg_ VARCHAR,"
            +"_bsta_ VARCHAR(1) DEFAULT 0, UNIQUE(_bfr_,_bsfr_) ON CONFLICT IGNORE )";
    private static final String CREATE_TABLE_FAV = "CREATE TABLE IF NOT EXISTS " + FAV_TB + "("
        +"uid VARCHAR , "+ "oref VARCHAR, "+ " UNIQUE(uid,oref) ON CONFLICT IGNORE )";
    /**
     * myj_nid is the only unique column, and inserting an id that already exists is ignored. That
     * is why saveNote checks isPresent and updates an existing note instead of inserting it.
     */
    private static final String CREATE_MYJ_TB = "CREATE TABLE IF NOT EXISTS " + MYJ_TB + "("
            +MYJ_NB + " TEXT, "+ MYJ_NT + " VARCHAR, "+ MYJ_TIME + " VARCHAR, "+ MYJ_NID + " VARCHAR, "
            + "UNIQUE(" + MYJ_NID + ") ON CONFLICT IGNORE )";

    /**
     * Only the one-argument constructor sets this. copyFavDevToBkm, migrateNoteToDb and the
     * fallback text in getQuote and getWidgetText read it.
     */
    public Context context;
    /**
     * Shared-preference keys for the chosen Bible column. The v651 step of migrateNoteToDb stores
     * kjv_vtxt under WH_BIB_SET.
     */
    public static final String WH_BIB_SET="def_bib";
    public static final String WH_BIB_SET_AUD="def_bib_aud";
    public ClassUtils classUtils;

    /**
     * Opens DEV_BIBLE_DB at VERSION with the default cursor factory. getInstance passes the
     * application context, so the kept instance is tied to the application rather than to one
     * screen.
     */
    public SwSqliteDb(Context cons) {
        super(cons, "DEV_BIBLE_DB", null, VERSION);
        this.context = cons;
        classUtils = ClassUtils.getInstance(context);
    }

    /**
     * Leaves context and classUtils unset. An instance made this way cannot complete
     * migrateNoteToDb, which onOpen calls on every open, or any other method that reads those
     * fields.
     */
    public SwSqliteDb(Context cons, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(cons, name, factory, version);
    }

    /**
     * Copies every swdev row with dv_saved = 1 into swdev_bkm, in _id_ order, keeping each row's
     * _id_. A row whose dv_did is already bookmarked is skipped by the bookmark table's UNIQUE
     * clause. Afterwards it queues a BackGroundJobIntentService job with action _app_sync_ through
     * enqueueWork, so it needs the context that the one-argument constructor sets. Only the v635
     * step of migrateNoteToDb calls it.
     */
    private void copyFavDevToBkm(SQLiteDatabase db) {
        ClassUtils.showLogger("SwSqliteDb copyFavDevToBkm() Entered .... ");
        Cursor cursor=db.rawQuery("INSERT INTO "+TABLE_SWDEV_BKM+"(_id_,dv_did,dv_date,dv_mins,dv_title,dv_text,dv_mv,dv_body,dv_prayer,dv_imgurl," +
                "dv_saved ) SELECT   _id_,dv_did,dv_date,dv_mins,dv_title,dv_text,dv_mv,dv_body,dv_prayer,dv_imgurl,dv_saved FROM " + TABLE_SWDEV + " WHERE " + KEY_SAVED +
                "=1 ORDER BY _id_ ASC", null);
        // rawQuery only prepares the INSERT; calling getCount makes the cursor step through it,
        // which is when the rows are actually copied. Closing the cursor without that call would
        // leave the copy unrun.
        ClassUtils.showLogger("SwSqliteDb copyFavDevToBkm() Entered ... 2\t"+cursor.getCount());
        cursor.close();
        Intent intent=new Intent(context, BackGroundJobIntentService.class);
        intent.setAction("_app_sync_");
        BackGroundJobIntentService.enqueueWork(context, intent);
    }

    /**
     * Synchronized lazy singleton. Offline persistence for the Firebase Realtime Database is
     * switched on only when the instance is first built. That library throws if persistence is set
     * after the database has been used, and the catch keeps such a failure from stopping the
     * helper from being returned.
     */
    public static synchronized SwSqliteDb getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SwSqliteDb(context.getApplicationContext());
            try {
                FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sInstance;
    }

    /**
     * Turns the column named in ClassUtils._DEF_BIB_SET_ into the bracketed label that getQuote
     * and getWidgetText append to the verse text, e.g. niv_vtxt gives (NIV). kjv_vtxt and any name
     * not listed give (KJV).
     */
    private String isBibVerStr() {
        String verStr;
        switch (ClassUtils._DEF_BIB_SET_){
            case ampVerseTxt:
                verStr="(AMP)";
                break;
            case nivVerseTxt:
                verStr="(NIV)";
                break;
            case nltVerseTxt:
                verStr="(NLT)";
                break;
            case esvVerseTxt:
                verStr="(ESV)";
                break;
            case msbVerseTxt:
                verStr="(MSB)";
                break;
            case nkjvVerseTxt:
                verStr="(NKJV)";
                break;
            default:
                verStr="(KJV)";
                break;
        }
        return verStr;
    }

    /**
     * Runs on every open, from onOpen. First it moves a note left in the MY_NOTES preference into
     * the note table as an Untitled note, with a new Firebase push key as its id. The rest of the
     * method runs only when the boolean preference tested further down is true, and applies
     * numbered data patches, each at most once.
     */
    private void migrateNoteToDb(SQLiteDatabase db) {
        String note=ClassUtils.getSharedPref(context).getString("MY_NOTES", "");
        if(!note.equalsIgnoreCase("")) {
            ContentValues contentValues=new ContentValues();
            contentValues.put(MYJ_NB, note);
            // The time is stored as the current epoch milliseconds in text form.
            contentValues.put(MYJ_TIME, ""+(new Date()).getTime());
            contentValues.put(MYJ_NT, "Untitled");
            // push().getKey() generates the key on the device without writing anything to
            // Firebase. The same key is then stored as NOTE_DEF.
            String noteId= FirebaseDatabase.getInstance().getReference().child("devba-notes").push().getKey();
            contentValues.put(MYJ_NID, noteId);
            long rowId=db.insert(MYJ_TB, null, contentValues);
            // insert returns -1 on failure, so only a stored row clears MY_NOTES and sets NOTE_DEF
            // and is_noted_saved. A failed insert leaves the preference in place, so the move is
            // tried again on the next open.
            if(rowId>0){
                classUtils.saveStrSharedPref("MY_NOTES", "");
                classUtils.saveStrSharedPref("NOTE_DEF", noteId);
                classUtils.saveBoolSharedPref("is_noted_saved", true);
            }
            ClassUtils.showLogger("");
        }
        // Each patch below checks its own boolean preference and sets it after it has run. A patch
        // whose flag did not get saved runs again on the next open.
        if(ClassUtils.getSharedPref(context).getBoolean("\u00efsStartDbInstalled", false)) {
            // Adds comm_time to verse tables created before that column existed. ALTER TABLE fails
            // when the column is already present, as it is in tables made by the current
            // CREATE_VERSES_TB, so the flag is saved in both branches to stop the attempt from
            // repeating.
            if(!ClassUtils.getSharedPref(context).getBoolean("_setbktime_", false)) {
                try {
                    db.execSQL("ALTER TABLE " + VERSES_TB + " ADD " + commTime + " LONG DEFAULT 0");
                    classUtils.saveBoolSharedPref("_setbktime_", true);
                }catch (SQLException se){
                    ClassUtils.showLogger(se);
                    classUtils.saveBoolSharedPref("_setbktime_", true);
                }
            }
            // Rewrites the NKJV text of the listed verses, matched by oref. An update that matches
            // no reference changes nothing and does not throw. The flag is saved only when no
            // SQLException is thrown, so a failed run repeats on the next open.
            if(!ClassUtils.getSharedPref(context).getBoolean("v626", false)) {
                try {
                    ContentValues contentValues=new ContentValues();
                    contentValues.put(nkjvVerseTxt, "Then He said to them, \"Follow Me, and I will make you fishers of men.\"");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.19"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "They immediately left their nets and followed Him.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.20"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Going on from there, He saw two other brothers, James the son of Zebedee, and John his brother, " +
                            "in the boat with Zebedee their father, mending their nets. He called them,");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.21"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "and immediately they left the boat and their father, and followed Him.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.22"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "And Jesus went about all Galilee, teaching in their synagogues, preaching the gospel of the kingdom, " +
                            "and healing all kinds of sickness and all kinds of disease among the people.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.23"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Then His fame went throughout all Syria; and they brought to Him all sick people who were afflicted with various diseases and torments, " +
                             "and those who were demon-possessed, epileptics, and paralytics; and He healed them.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.24"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Great multitudes followed Him--from Galilee, and from Decapolis, Jerusalem, Judea, and beyond the Jordan.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Matt.4.25"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "The headdresses, the leg ornaments, and the headbands; The perfume boxes,");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.20"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "the charms, The nose jewels, ");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.21"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "the outer garments,");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.22"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "the purses, The fine linen, the turbans, and the robes.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.23"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "And so it shall be: Instead of a sweet smell there will be a stench; Instead of a sash, a rope; " +
                            "Instead of well-set hair, baldness; Instead of a rich robe, a girding of sackcloth; And branding instead of beauty.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.24"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Your men shall fall by the sword, And your mighty in the war.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.25"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Her gates shall lament and mourn, And she being desolate shall sit on the ground.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Isa.3.26"});
                    contentValues.clear();
                    //SAVE RESUlT
                    classUtils.saveBoolSharedPref("v626", true);
                } catch (SQLException se) {
                    ClassUtils.showLogger(se);
                }
            }
            // Sets the four change preferences to true, copies saved devotionals into bookmarks
            // and queues a sync, then rewrites reading row 125 and the title of DV_0288. The
            // preferences are written before copyFavDevToBkm queues its job. There is no try here,
            // and the v635 flag is saved however many rows the updates matched.
            if(!ClassUtils.getSharedPref(context).getBoolean("v635", false)) {
                classUtils.saveBoolSharedPref("_is_dev_saved", true);
                classUtils.saveBoolSharedPref("_hgl_changed_", true);
                classUtils.saveBoolSharedPref("is_noted_saved", true);
                classUtils.saveBoolSharedPref("is_diary_changed", true);
                copyFavDevToBkm(db);
                ContentValues contentValues = new ContentValues();
                // _id_ is set to the same value it is matched on, so only dv_dbr changes; the
                // title update below works the same way with dv_did.
                contentValues.put("_id_", "125");
                contentValues.put("dv_dbr", "Judg.2.6-Judg.3.31,John.4.27-John.4.42,Ps.56");
                db.update(DBR_TB, contentValues, "_id_=?", new String[]{"125"});
                contentValues.clear();
                contentValues.put(KEY_DID, "DV_0288");
                contentValues.put(KEY_TITLE, "Obedience Is Key");
                db.update(TABLE_SWDEV, contentValues, KEY_DID + "=?", new String[]{"DV_0288"});
                //SAVE RESUlT
                classUtils.saveBoolSharedPref("v635", true);
            }
            // Same pattern as the v626 step, applied to three more NKJV verses.
            if(!ClassUtils.getSharedPref(context).getBoolean("v643", false)) {
                try {
                    ContentValues contentValues=new ContentValues();
                    contentValues.put(nkjvVerseTxt, "Draw me away! We will run after you. The king has brought me into his chambers. We will be glad and rejoice in you. We will remember your love more than wine. Rightly do they love you.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"Song.1.4"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "So it was, when Hiram heard the words of Solomon, that he rejoiced greatly and said, Blessed be the LORD this day, for He has given David a wise son over this great people!");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"1Kgs.5.7"});
                    contentValues.clear();
                    contentValues.put(nkjvVerseTxt, "Then Hiram sent to Solomon, saying: I have considered the message which you sent me, and I will do all you desire concerning the cedar and cypress logs.");
                    db.update(VERSES_TB, contentValues, osisRef+"=?", new String[]{"1Kgs.5.8"});
                    contentValues.clear();
                    classUtils.saveBoolSharedPref("v643", true);
                }catch (SQLException se){
                    ClassUtils.showLogger(se);
                }
            }
            // Resets the chosen Bible column to kjv_vtxt, then adds reading row 366.
            // SQLiteDatabase.insert reports a clash with an existing _id_ by returning -1 rather
            // than throwing, so the flag is saved even when the row already existed.
            if(!ClassUtils.getSharedPref(context).getBoolean("v651", false)) {
                classUtils.saveStrSharedPref(WH_BIB_SET, kjvVerseTxt);
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_id_", "366");
                    contentValues.put("dv_dbr", "Isa.54,Eph.6,Ps.91");
                    db.insert(DBR_TB, null, contentValues);
                    contentValues.clear();
                    classUtils.saveBoolSharedPref("v651", true);
                } catch (SQLException se) {
                    ClassUtils.showLogger(se);
                }
            }
        }
    }

    /**
     * getReadableDatabase opens the database if it is closed, so this call may open it only to
     * close it. The next query method reopens it, and that reopening runs onOpen, with
     * migrateNoteToDb, again.
     */
    public void closeDB() {
        SQLiteDatabase sqDb = this.getReadableDatabase();
        if (sqDb != null && sqDb.isOpen())
            sqDb.close();
    }

    /**
     * Returns the number of notes removed, which is 0 when no note has that id.
     */
    public int deleteNote(String nid) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(MYJ_TB, MYJ_NID+" =?", new String[]{nid});
    }

    /**
     * Removes a bookmark only when both its dv_did and its _id_ match. For example, (12,
     * "DV_0012") leaves a DV_0012 row that is stored under another _id_.
     */
    public int deleteSwDev(int ndid, String dvid) {
        SQLiteDatabase db = this.getWritableDatabase();
        return (db.delete(TABLE_SWDEV_BKM, KEY_DID
                + "=?  AND _id_ = ?", new String[]{dvid, ndid + ""}));
    }

    /**
     * Matches on dv_did alone, which is unique in swdev_bkm, so at most one bookmark is removed;
     * the return value is that count.
     */
    public int deleteSwDev(SwDevotionalTable swDevotionalTable) {
        SQLiteDatabase db = this.getWritableDatabase();
        return (db.delete(TABLE_SWDEV_BKM, KEY_DID + "=?", new String[]
                {swDevotionalTable.getDv_did()}));
    }

    /**
     * Builds every devotional id in swdev into one string with a comma after each, so two rows
     * give "DV_0001,DV_0002," with a trailing comma. An empty table gives an empty string, and so
     * does any exception.
     */
    public String getAllDev() {
        SQLiteDatabase swDevDb = null;
        StringBuilder devId = new StringBuilder();
        try {
            swDevDb = this.getReadableDatabase();
            Cursor cursor = swDevDb.rawQuery("SELECT dv_did FROM " + TABLE_SWDEV, null);
            if (cursor.moveToFirst()) {
                do {
                    devId.append(cursor.getString(cursor.getColumnIndex(KEY_DID)));
                    devId.append(",");
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
            return "";
        }
        return devId.toString();
    }

    /**
     * Returns only the posts whose _bsta_ is "0". _btd_ exists only after saveBirthPost has run
     * once, so before that the query throws, the exception is logged and the list comes back
     * empty.
     */
    public ArrayList<BdayModel> getBirthPosts() {
        SQLiteDatabase db;
        ArrayList<BdayModel> birthPosts = new ArrayList<>();
        try {
            db = this.getReadableDatabase();
            Cursor bCur = db.rawQuery("SELECT  * FROM " + "_btd_" + " WHERE " + " _bsta_=?", new String[]{"0"});
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    do {
                        BdayModel birthPost = new BdayModel();
                        birthPost.setBid("" + bCur.getInt(bCur.getColumnIndex("_id_")));
                        birthPost.setMsg(bCur.getString(bCur.getColumnIndex("_bmsg_")));
                        birthPost.setUser_fbid(bCur.getString(bCur.getColumnIndex("_bfr_")));
                        birthPost.setUser_send_fbid(bCur.getString(bCur.getColumnIndex("_bsfr_")));
                        birthPosts.add(birthPost);
                    } while (bCur.moveToNext());
                }
            }
            bCur.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        ClassUtils.showLogger("getBirthPosts: " + birthPosts.toString());
        return birthPosts;
    }

    /**
     * Selects bid under the alias _id, the column name Android's CursorAdapter requires, with
     * bkname alongside. The cursor is returned open, and the caller must close it; if the query
     * fails the result is null.
     */
    public Cursor getBookCursor() {
        Cursor bookCursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            bookCursor=db.rawQuery("SELECT " + bookId +" AS _id," +bookName+" FROM "+BOOKS_TB, null);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return bookCursor;
    }

    /**
     * The list starts with Whole Bible, Old Testament and New Testament, followed by each distinct
     * bdiv value in the order the query returns them. If the query fails, the three fixed entries,
     * plus any divisions already read, are still returned.
     */
    public ArrayList<String> getBookDivArr() {
        SQLiteDatabase db;
        ArrayList<String> divArr = new ArrayList<>();
        try {
            divArr.add("Whole Bible");
            divArr.add("Old Testament");
            divArr.add("New Testament");
            db = this.getReadableDatabase();
            Cursor bCur = db.rawQuery("SELECT " + " DISTINCT "+bookDiv+" FROM " + BOOKS_TB, null);
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    do {
                        divArr.add(bCur.getString(bCur.getColumnIndex(bookDiv)));
                    } while (bCur.moveToNext());
                }
            }
            bCur.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return divArr;
    }

    /**
     * Looks a book up by oname and returns its bid as text. An unknown name, or a query failure,
     * gives an empty string.
     */
    public String getBookId(String bName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String biD="";
        try {
            Cursor bCur = db.rawQuery("SELECT * FROM " + BOOKS_TB + "  WHERE  " + osisName + " = ?",
                    new String[]{bName});
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    biD = bCur.getString(bCur.getColumnIndex(bookId));
                }
                bCur.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return biD;
    }

    /**
     * The opposite lookup to getBookId: bid to bkname, or an empty string when no book matches.
     */
    public String getBookName(String bId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String bName="";
        try {
            Cursor bCur = db.rawQuery("SELECT * FROM " + BOOKS_TB + "  WHERE  " + bookId + " =?",
                    new String[]{bId});
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    bName = bCur.getString(bCur.getColumnIndex(bookName));
                }
                bCur.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return bName;
    }

    /**
     * Same lookup as getBookName, but returns the book's oname.
     */
    public String getBookOsisName(String bId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String bName="";
        try {
            Cursor bCur = db.rawQuery("SELECT * FROM " + BOOKS_TB + "  WHERE  " + bookId + " =?",
                    new String[]{bId});
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    bName = bCur.getString(bCur.getColumnIndex(osisName));
                }
                bCur.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return bName;
    }

    /**
     * Counts the verse rows whose oref begins with the given text, because the argument goes to
     * LIKE with % appended. SQLite's LIKE ignores ASCII case, and any % or _ inside the argument
     * also acts as a wildcard. Any error gives 0.
     */
    public int getChaptVersesNum(String osisRef) {
        SQLiteDatabase db;
        int vsNum = 0;
        ClassUtils.showLogger("getChaptVersesNum(): "+osisRef);
        try {
            db = this.getReadableDatabase();
            Cursor vCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " +
                    SwSqliteDb.osisRef + " LIKE ?", new String[]{osisRef + "%"});
            vsNum = vCur.getCount();
            vCur.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vsNum;
    }

    /**
     * Reads the stored verse count for one chapter from bobsChapts rather than counting verse
     * rows. A missing row gives 0, and a value that does not parse is logged and also gives 0.
     */
    public int getChaptVersesNum(String bookId, String chapt) {
        SQLiteDatabase db;
        int vsNum = 0;
        try {
            db = this.getReadableDatabase();
            Cursor ccur = db.rawQuery("SELECT " + numOfVerses + " FROM " + "bobsChapts" +
                " WHERE "+ SwSqliteDb.bookId +"=? AND "+SwSqliteDb.chapterId+"=?", new String[]{bookId, chapt});
            int count = ccur.getCount();
            if (count > 0) {
                if (ccur.moveToFirst()) {
                    vsNum = Integer.parseInt(ccur.getString(ccur.getColumnIndex(numOfVerses)));
                } else ClassUtils.showLogger("Verse Count Move2First Failed");
                ccur.close();
            }else ClassUtils.showLogger("Verse Count Null");
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return vsNum;
    }

    /**
     * The argument is compared with bid, not with a book name; e.g. passing "23" reads that book's
     * noc. A missing book, or a noc that does not parse, gives 0.
     */
    public int getChaptsNum(String bName) {
        SQLiteDatabase db;
        int chapts = 0;
        try {
            db = this.getReadableDatabase();
            Cursor bCur = db.rawQuery("SELECT " + numOfChapters + " FROM " + SwSqliteDb.BOOKS_TB +
                    " WHERE " + bookId + " = ?", new String[]{bName});
            int count = bCur.getCount();
            if (count > 0) {
                if (bCur.moveToFirst()) {
                    chapts = Integer.parseInt(bCur.getString(bCur.getColumnIndex(numOfChapters)));
                }
                bCur.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return chapts;
    }

    /**
     * Returns one reading row's dv_dbr text, e.g. Judg.2.6-Judg.3.31,John.4.27-John.4.42,Ps.56 for
     * row 125 after the v635 patch. A missing row or any error gives an empty string.
     */
    public String getDailyRead(String id) {
        SQLiteDatabase db;
        String dbr;
        try {
            db = this.getReadableDatabase();
            Cursor dCur = db.rawQuery("SELECT  * FROM " + DBR_TB + " WHERE " + " _id_=?", new String[]{id});
            int count = dCur.getCount();
            if (count > 0 && dCur.moveToFirst()) {
                dbr = dCur.getString(dCur.getColumnIndex(KEY_DBR));
            } else {
                dbr = "";
            }
            dCur.close();
        } catch (Exception e) {
            dbr = "";
            ClassUtils.showLogger(e);
        }
        return dbr;
    }

    /**
     * The table name is concatenated into the SQL, so it must be one of this class's tables that
     * has _id_ and the devotional columns, such as swdev or swdev_bkm. The model is created before
     * the query, so a missing row or a failure still returns an empty model rather than null.
     */
    public SwDevotionalTable getDev(String tableName, int devId) {
        SQLiteDatabase swDevDb;
        SwDevotionalTable swDevotionalTable = null;
        try {
            swDevotionalTable = new SwDevotionalTable();
            swDevDb = this.getReadableDatabase();
            Cursor swDevCursor = swDevDb.rawQuery("SELECT  * FROM " + tableName + " WHERE " + "_id_=?"
                    , new String[]{devId + ""});
            int count = swDevCursor.getCount();
            if (count > 0) {
                if (swDevCursor.moveToFirst()) {
                    setSwDev(swDevCursor, swDevotionalTable);
                }
                swDevCursor.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return swDevotionalTable;
    }

    /**
     * Despite the name, returns plain text: the dv_did of every bookmark joined with @, with no
     * separator after the last, e.g. "DV_0001@DV_0002". No bookmarks give an empty string.
     */
    public String getDevJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder builder = new StringBuilder();
        Cursor bCur = db.rawQuery("SELECT * FROM " + TABLE_SWDEV_BKM, null);
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    try {
                        builder.append(bCur.getString(bCur.getColumnIndex(KEY_DID)));
                        if(!bCur.isLast()){
                            builder.append("@");
                        }
                    } catch (Exception e) {
                        ClassUtils.showLogger(e);
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return builder.toString();
    }

    /**
     * Builds a JSON array with one {vr, col} entry per verse whose isBg is "1", where vr is the
     * oref and col is the colour as a string. A stored colour of -1 still adds an entry, but an
     * empty one: saveHgl with cr "-1" sets isBg 1 and bgcolor -1, which exports as {}.
     */
    public String getHglJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor bCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " + isBg
                + " = ?", new String[]{"1"});
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    try {
                        JSONObject object = new JSONObject();
                        String vr = bCur.getString(bCur.getColumnIndex(osisRef));
                        int col = bCur.getInt(bCur.getColumnIndex(bgColor));
                        if (col != -1) {
                            object.put("vr", vr);
                            object.put("col", String.valueOf(col));
                        }
                        array.put(object);
                    } catch (JSONException jse) {
                        ClassUtils.showLogger(jse);
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return array.toString();
    }

    /**
     * One JSON object per note: nid from myj_nid, nby from the body column, ntt from the title and
     * ntm from the time string. An empty table gives [].
     */
    public String getNoteJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor bCur = db.rawQuery("SELECT * FROM " + MYJ_TB, null);
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("nid", bCur.getString(bCur.getColumnIndex(MYJ_NID)));
                        object.put("nby", bCur.getString(bCur.getColumnIndex(MYJ_NB)));
                        object.put("ntt", bCur.getString(bCur.getColumnIndex(MYJ_NT)));
                        object.put("ntm", bCur.getString(bCur.getColumnIndex(MYJ_TIME)));
                        array.put(object);
                    } catch (JSONException jse) {
                        ClassUtils.showLogger(jse);
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return array.toString();
    }

    /**
     * Looks for the devotional dated today, in yy-MM-dd form, with the given dv_mins. If there is
     * none, it falls back to the latest dv_date with that dv_mins; yy-MM-dd strings within one
     * century sort in date order. If neither query finds a row, setSwDev has nothing to copy and
     * the model comes back empty.
     */
    public SwDevotionalTable getNotificationSwDev(String mins) {
        SQLiteDatabase swDevDb = this.getReadableDatabase();
        Cursor swDevCursor;
        SwDevotionalTable swDevotionalTable = new SwDevotionalTable();
        swDevCursor = swDevDb.rawQuery("SELECT  * FROM " + TABLE_SWDEV + " WHERE " + KEY_DATE
                        + " = ? AND " + KEY_MINS+ "= ?", new String[]{new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date()), mins});
        int count=swDevCursor.getCount();
        if(count<=0){
            swDevCursor=swDevDb.rawQuery("SELECT  * FROM " + TABLE_SWDEV + " WHERE " + KEY_MINS+ "= ? ORDER BY "+KEY_DATE+" DESC LIMIT 1",
                    new String[]{mins});
        }
        setSwDev(swDevCursor, swDevotionalTable);
        swDevCursor.close();
        return swDevotionalTable;
    }

    /**
     * Resolves a quote slot to its verse and returns oref%text (LABEL)%bid%cid%vnum. The text
     * comes from the column named in ClassUtils._DEF_BIB_SET_, and the label from isBibVerStr(). A
     * missing slot or verse gives an empty string. Any exception, such as a column name the verse
     * table lacks making getColumnIndex return -1, returns the meetcoursystr resource followed by
     * fixed numbers in the same layout. The finally block closes whichever cursors are open.
     */
    public String getQuote(int id) {
        SQLiteDatabase quoDb;
        Cursor sCur=null;
        Cursor verCur=null;
        String quote = "";
        try {
            quoDb = this.getReadableDatabase();
            sCur = quoDb.rawQuery("SELECT  * FROM " + SwSqliteDb.QUO_TB + " WHERE " + "_id_=?",
                            new String[]{id+""});
            ClassUtils.showLogger("getQuote() Exception 1: \t"+sCur.getCount());
            int count = sCur.getCount();
            if (count > 0 && sCur.moveToFirst()) {
                String bId = sCur.getString(sCur.getColumnIndex(SwSqliteDb.bookId));
                String cId = sCur.getString(sCur.getColumnIndex(SwSqliteDb.chapterId));
                String vId = sCur.getString(sCur.getColumnIndex(SwSqliteDb.verseNum));
                verCur=quoDb.rawQuery("SELECT * FROM "+ SwSqliteDb.VERSES_TB+ " WHERE "+ bookId
                        +" = ?  AND "+ chapterId +" = ?  AND "+ verseNum +" = ?  ORDER BY "+ verseId +" DESC",
                        new String[]{bId, cId, vId});
                if (verCur.getCount() > 0 && verCur.moveToFirst()) {
                    // For example, slot values 23, 1 and 18 with kjv_vtxt chosen give the verse's
                    // oref, then %, its KJV text and " (KJV)", then %23%1%18.
                    quote=verCur.getString(verCur.getColumnIndex(osisRef))+ "%" +verCur.getString(verCur.getColumnIndex(ClassUtils._DEF_BIB_SET_))
                            +" "+isBibVerStr()+"%"+ bId +"%"+ cId +"%"+ vId;
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger("getQuote() Exception: \t"+e.getMessage());
            quote = this.context.getString(R.string.meetcoursystr) + "%52%5%8";
        }finally {
            if((sCur!=null) && (!sCur.isClosed())) sCur.close();
            if((verCur!=null) && (!verCur.isClosed())) verCur.close();
        }
        return quote;
    }

    /**
     * Counts rows by loading the whole table into a cursor and reading its size. A missing table
     * is logged and gives 0. The name is concatenated into the SQL, so it must be a real table
     * name.
     */
    public int getTableCount(String tName) {
        // starts a background task that does nothing with the table name
        new AsyncTask<String, Void, Integer>() {
            @Override
            public Integer doInBackground(String... names) {
                return null;
            }
        }.execute(tName);
        SQLiteDatabase db = this.getReadableDatabase();
        int rowCount = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + tName, null);
            int count = cursor.getCount();
            if (count > 0) {
                rowCount = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return rowCount;
    }

    /**
     * Counts the rows whose vcol is neither NULL nor an empty string: NULL != '' is not true in
     * SQL, and COUNT skips NULLs anyway. For example, rows holding 'a', '' and NULL give 1. The
     * aggregate always returns one row, so 0 means no row qualified or the query failed.
     */
    public int getTableCount(String tName, String vcol) {
        int rowCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(" + vcol + ") AS CNTNO FROM " + tName +
                    " WHERE "+vcol+"!=?", new String[]{""});
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    rowCount = cursor.getInt(cursor.getColumnIndex("CNTNO"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return rowCount;
    }

    /**
     * Reads the devotional whose dv_date yields the same month and day as 'now' under SQLite's
     * strftime, ignoring the year. SQLite's 'now' is UTC, so near midnight it can be a different
     * day from the device's local date. With no match, one random devotional is read instead; with
     * several matches, setSwDev leaves the last one in the model.
     */
    public SwDevotionalTable getTodayDev(int colid, int nowid) {
        SQLiteDatabase swDevDb;
        SwDevotionalTable swDevotionalTable;
        Cursor swDevCursor;
        swDevDb = this.getReadableDatabase();
        swDevotionalTable = new SwDevotionalTable();
        swDevCursor = swDevDb.rawQuery("SELECT  * FROM " + TABLE_SWDEV + " WHERE  strftime('%m', "
                + KEY_DATE + ") = strftime('%m','now') AND strftime('%d', " +KEY_DATE + ") = strftime('%d','now')", null);
        int count=swDevCursor.getCount();
        if(count<=0){
            swDevCursor = swDevDb.rawQuery("SELECT  * FROM " + TABLE_SWDEV +" ORDER BY RANDOM() LIMIT 1", null);
        }
        setSwDev(swDevCursor, swDevotionalTable);
        swDevCursor.close();
        return swDevotionalTable;
    }

    /**
     * Exports every verse with a non-empty comment as {vr: oref, bkm: comment, ts: comm_time}.
     * NULL comments are left out, because NULL != '' is not true.
     */
    public String getVerDairyJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor bCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " + comm
                + " != ?", new String[]{""});
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    try {
                        JSONObject object = new JSONObject();
                        String vr = bCur.getString(bCur.getColumnIndex(osisRef));
                        String bk = bCur.getString(bCur.getColumnIndex(comm));
                        long ts =bCur.getLong(bCur.getColumnIndex(commTime));
                        object.put("vr", vr);
                        object.put("bkm", bk);
                        object.put("ts", ts);
                        array.put(object);
                    } catch (JSONException jse) {
                        ClassUtils.showLogger(jse);
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return array.toString();
    }

    /**
     * Covers the same verses as getVerDairyJson, as a map from oref, with dots turned into
     * hyphens, to the comment text; e.g. Matt.4.19 becomes the key Matt-4-19, and saveBkm turns
     * the hyphens back into dots. A row that throws is logged and skipped.
     */
    public HashMap getVerDairyToMap() {
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, String> hashmap = new HashMap<>();
        Cursor bCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " + comm
                + " != ?", new String[]{""});
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    try {
                        String vr = bCur.getString(bCur.getColumnIndex(osisRef)).replace(".", "-");
                        String bk = bCur.getString(bCur.getColumnIndex(comm));
                        hashmap.put(vr, bk);
                    } catch (Exception jse) {
                        ClassUtils.showLogger(jse);
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return hashmap;
    }

    public String getVerFavStr() {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder builder = new StringBuilder();
        Cursor bCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " + isFav
                + " = ?", new String[]{"1"});
        int count = bCur.getCount();
        if (count > 0) {
            if (bCur.moveToFirst()) {
                do {
                    builder.append(bCur.getString(bCur.getColumnIndex(osisRef)));
                    if(!bCur.isLast()){
                        builder.append("@");
                    }
                } while (bCur.moveToNext());
            }
        }
        bCur.close();
        return builder.toString();
    }

    /**
     * COUNT(vcol) skips NULLs, so naming a translation column counts the verses in that chapter
     * that have text in that translation. For example, a chapter of 20 rows of which 3 lack
     * amp_vtxt gives 17 for amp_vtxt. The loop body runs once, because an aggregate returns a
     * single row.
     */
    public int getVerseCount(String tableName, String bId, String cId, String vcol) {
        int verseCount = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(" + vcol + ") AS CNTNO FROM " + tableName +
                    " WHERE "+SwSqliteDb.bookId+"= ? AND "+SwSqliteDb.chapterId+"=?", new String[]{bId, cId});
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        verseCount = cursor.getInt(cursor.getColumnIndex("CNTNO"));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return verseCount;
    }

    /**
     * Returns the vid of the verse with this oref, or 0 when the verse is missing or the query
     * fails. The finally block closes the cursor when an exception came before the close in the
     * try.
     */
    public int getVerseId(String osisRef) {
        SQLiteDatabase db;
        int vid = 0;
        ClassUtils.showLogger("getVerseId: "+osisRef);
        Cursor dCur=null;
        try {
            db = this.getReadableDatabase();
            dCur = db.rawQuery("SELECT  * FROM " + VERSES_TB + " WHERE " + SwSqliteDb.osisRef + "=?", new String[]{osisRef});
            int count = dCur.getCount();
            if (count > 0) {
                if (dCur.moveToFirst()) {
                    vid = dCur.getInt(dCur.getColumnIndex(verseId));
                }
            }
            dCur.close();
        } catch (Exception e) {
            vid=0;
            ClassUtils.showLogger(e);
        }finally {
            if(dCur!=null){
                if(!dCur.isClosed()) dCur.close();
            }
        }
        return vid;
    }

    /**
     * The opposite lookup to getVerseId: the vid, bound as text, to its oref. A missing verse or a
     * failure gives an empty string.
     */
    public String getVerseOsisRef(String vid) {
        SQLiteDatabase db;
        String ors="";
        Cursor dCur=null;
        try {
            db = this.getReadableDatabase();
            dCur = db.rawQuery("SELECT  * FROM " + VERSES_TB + " WHERE " + verseId + "=?", new String[]{vid});
            int count = dCur.getCount();
            if (count > 0) {
                if (dCur.moveToFirst()) {
                    ors = dCur.getString(dCur.getColumnIndex(osisRef));
                }
            }
            dCur.close();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }finally {
            if(dCur!=null){
                if(!dCur.isClosed()) dCur.close();
            }
        }
        return ors;
    }

    /**
     * Returns null when the verse is missing or the query fails. Otherwise it returns a model
     * carrying all seven translations, the ids, the favourite flag and the comment, with the text
     * of the currently chosen column as the main verse text.
     */
    public VersesModel getVerseVersions(String bookId, String chapter, String verseNum) {
        VersesModel versesModel = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor dCur = db.rawQuery("SELECT * FROM " + VERSES_TB + " WHERE " + SwSqliteDb.bookId + " =?" +
                    " AND " + SwSqliteDb.chapterId + "=? " + " AND " + SwSqliteDb.verseNum + "=?" +
                    " ORDER BY " + verseId + " DESC", new String[]{bookId, chapter, verseNum});
            int count = dCur.getCount();
            if (count > 0) {
                if (dCur.moveToFirst()) {
                    versesModel = new VersesModel();
                    versesModel.setVerseText(dCur.getString(dCur.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                    versesModel.setAmpVerseTxt(dCur.getString(dCur.getColumnIndex(ampVerseTxt)));
                    versesModel.setKjvVerseTxt(dCur.getString(dCur.getColumnIndex(kjvVerseTxt)));
                    versesModel.setNkjvVerseTxt(dCur.getString(dCur.getColumnIndex(nkjvVerseTxt)));
                    versesModel.setNivVerseTxt(dCur.getString(dCur.getColumnIndex(nivVerseTxt)));
                    versesModel.setEsvVerseTxt(dCur.getString(dCur.getColumnIndex(esvVerseTxt)));
                    versesModel.setMsbVerseTxt(dCur.getString(dCur.getColumnIndex(msbVerseTxt)));
                    versesModel.setNltVerseTxt(dCur.getString(dCur.getColumnIndex(nltVerseTxt)));
                    versesModel.setVerseNum(dCur.getString(dCur.getColumnIndex(SwSqliteDb.verseNum)));
                    versesModel.setChapterID(dCur.getString(dCur.getColumnIndex(SwSqliteDb.chapterId)));
                    versesModel.setBookID(dCur.getString(dCur.getColumnIndex(SwSqliteDb.bookId)));
                    versesModel.setVerseID("" + dCur.getInt(dCur.getColumnIndex(verseId)));
                    versesModel.setOsisRef(dCur.getString(dCur.getColumnIndex(osisRef)));
                    versesModel.setFav(dCur.getInt(dCur.getColumnIndex(isFav)));
                    versesModel.setComment(dCur.getString(dCur.getColumnIndex(comm)));
                    versesModel.setComment(true);
                }
                dCur.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return versesModel;
    }

    /**
     * Picks one random verse whose isfav is "1" and formats it the same way as getQuote: oref%text
     * (LABEL)%bid%cid%vnum. No favourites give an empty string, and an exception gives the same
     * fallback string as getQuote.
     */
    public String getWidgetText() {
        String widgetText = "";
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + SwSqliteDb.VERSES_TB + " WHERE " + SwSqliteDb.isFav + "=?  ORDER BY RANDOM() LIMIT 1", new String[]{"1"});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    String bkId=cursor.getString(cursor.getColumnIndex(SwSqliteDb.bookId));
                    String cId=cursor.getString(cursor.getColumnIndex(SwSqliteDb.chapterId));
                    String vId=cursor.getString(cursor.getColumnIndex(SwSqliteDb.verseNum));
                    widgetText=cursor.getString(cursor.getColumnIndex(osisRef))+"%"+cursor.getString(cursor.getColumnIndex(ClassUtils._DEF_BIB_SET_))
                            +" "+isBibVerStr()+"%"+bkId+"%"+cId+"%"+vId;
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
            widgetText = (this.context.getString(R.string.meetcoursystr) + "%52%5%8");
        }
        return widgetText;
    }

    /**
     * Returns true only when insert gives back a positive row id; insert returns -1 on failure
     * instead of throwing. A bid that is already stored is ignored by the UNIQUE clause, so no
     * second row is added.
     */
    public boolean insBooks(BooksModel booksModel) {
        SQLiteDatabase db;
        try {
            long rowid;
            db = this.getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(bookId, booksModel.getBookID());
            cValues.put(bookName, booksModel.getBookName());
            cValues.put(osisName, booksModel.getOsisName());
            cValues.put(testament, booksModel.getTestament());
            cValues.put(numOfChapters, booksModel.getNumOfChapters());
            cValues.put(shortName, booksModel.getShortName());
            rowid = db.insert(BOOKS_TB, null, cValues);
            if (rowid > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return false;
    }

    /**
     * Same pattern as insBooks, for one chapter row; a repeated book and chapter pair is ignored
     * by the UNIQUE clause.
     */
    public boolean insChapts(ChaptersModel chaptsModel) {
        SQLiteDatabase db;
        try {
            long rowid;
            db = this.getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(bookId, chaptsModel.getBookID());
            cValues.put(chapterId, chaptsModel.getChapterID());
            cValues.put(numOfVerses, chaptsModel.getNumOfVerses());
            rowid = db.insert("bobsChapts", null, cValues);
            if (rowid > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return false;
    }

    /**
     * Writes the ids and all seven translation texts. isBg and comm_time take their defaults,
     * while isfav, bgcolor, redtxt and com stay NULL. Each call sleeps 10 ms after its insert, so
     * loading 31,000 verses takes at least 310 seconds. An interrupt during that sleep returns
     * false even though the row was already inserted.
     */
    public boolean insVerses(VersesModel vModel) {
        SQLiteDatabase db;
        try {
            long rowid;
            db = this.getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(bookId, vModel.getBookID());
            cValues.put(verseNum, vModel.getVerseNum());
            cValues.put(ampVerseTxt, vModel.getAmpVerseTxt());
            cValues.put(kjvVerseTxt, vModel.getKjvVerseTxt());
            cValues.put(nkjvVerseTxt, vModel.getNkjvVerseTxt());
            cValues.put(nivVerseTxt, vModel.getNivVerseTxt());
            cValues.put(nltVerseTxt, vModel.getNltVerseTxt());
            cValues.put(esvVerseTxt, vModel.getEsvVerseTxt());
            cValues.put(msbVerseTxt, vModel.getMsbVerseTxt());
            cValues.put(osisRef, vModel.getOsisRef());
            cValues.put(chapterId, vModel.getChapterID());
            cValues.put(verseId, vModel.getVerseID());
            rowid = db.insert(VERSES_TB, null, cValues);
            Thread.sleep(10);
            if (rowid > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
            return false;
        }
    }

    /**
     * Leaves dv_did out, so SQLite assigns the INTEGER PRIMARY KEY. Returns whether a row id above
     * 0 came back.
     */
    public boolean insertInsp(SwDevotionalTable swDevotionalTable) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, swDevotionalTable.getDv_title());
        values.put(KEY_IURL, swDevotionalTable.getDv_iurl());
        values.put(KEY_MV, swDevotionalTable.getDv_mv());
        values.put(KEY_IMGURL, swDevotionalTable.getDv_imgurl());
        values.put(KEY_SAVED, swDevotionalTable.getDv_saved());
        long id = db.insert("insp_tb", null, values);
        return id > 0;
    }

    /**
     * Synchronized on the helper, like isPresent and isPresentAndEqual, so calls to these methods
     * run one at a time. tabName goes straight into the statement, so it needs a table with these
     * columns and _id_, such as swdev or swdev_bkm.
     */
    public synchronized long insertSwDev(SwDevotionalTable swDevotionalTable, String tabName, boolean update) {
        SQLiteDatabase swDevDb = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = 0;
        values.put(KEY_DID, swDevotionalTable.getDv_did());
        values.put(KEY_DATE, swDevotionalTable.getDv_date());
        values.put(KEY_MINS, swDevotionalTable.getDv_mins());
        values.put(KEY_TITLE, swDevotionalTable.getDv_title());
        values.put(KEY_TEXT, swDevotionalTable.getDv_text());
        values.put(KEY_MV, swDevotionalTable.getDv_mv());
        values.put(KEY_BODY, swDevotionalTable.getDv_body());
        values.put(KEY_PRAYER, swDevotionalTable.getDv_prayer());
        values.put(KEY_IMGURL, swDevotionalTable.getDv_imgurl());
        values.put(KEY_SAVED, swDevotionalTable.getDv_saved());
        if (swDevDb != null) {
            // The return means two different things. On insert it is the new row id, or -1. On
            // update it is the number of rows changed, matched on get_id(). An insert keeps the
            // devotional's own _id_ (its day of year), as copyFavDevToBkm does; when there is none,
            // or another bookmark holds it, swdev_bkm gives the row a new rowid.
            if(!update) {
                values.put("_id_", swDevotionalTable.get_id());
                id = swDevDb.insert(tabName, null, values);
                if (id == -1) {
                    values.remove("_id_");
                    id = swDevDb.insert(tabName, null, values);
                }
            }else  id = swDevDb.update(tabName, values, "_id_=?", new String[]{swDevotionalTable.get_id()+""});
        }
        return id;
    }

    /**
     * Maps a version index to its verse column. Any index outside 1 to 6 falls to amp_vtxt; e.g. 4
     * gives niv_vtxt, while 0 or 7 gives amp_vtxt.
     */
    public String isBibVerStr(int versionIndex) {
        String verStr;
        switch (versionIndex){
            case 1:
                verStr=esvVerseTxt;
                break;
            case 2:
                verStr=kjvVerseTxt;
                break;
            case 3:
                verStr=msbVerseTxt;
                break;
            case 4:
                verStr=nivVerseTxt;
                break;
            case 5:
                verStr=nltVerseTxt;
                break;
            case 6:
                verStr=nkjvVerseTxt;
                break;
            default:
                verStr=ampVerseTxt;
                break;
        }
        return verStr;
    }

    /**
     * Labels a verse column without brackets, e.g. esv_vtxt gives ESV. kjv_vtxt and any unlisted
     * value fall to the default, which is "(KJV)" with brackets.
     */
    public String isBibVerStr(String verseColumn) {
        String verStr;
        switch (verseColumn){
            case ampVerseTxt:
                verStr="AMP";
                break;
            case nivVerseTxt:
                verStr="NIV";
                break;
            case nltVerseTxt:
                verStr="NLT";
                break;
            case esvVerseTxt:
                verStr="ESV";
                break;
            case msbVerseTxt:
                verStr="MSB";
                break;
            case nkjvVerseTxt:
                verStr="NKJV";
                break;
            default:
                verStr="(KJV)";
                break;
        }
        return verStr;
    }

    /**
     * True when at least one row has colId equal to id. The table and column names are
     * concatenated into the SQL, while the value is bound. setSwDev calls this once per devotional
     * row to decide dv_saved.
     */
    public synchronized boolean isPresent(String tableName, String colId, String id ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + colId + " = ?", new String[]{id});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * True when a row matches both the id value and the second column's value. saveNote uses it to
     * skip a note whose id and time are already stored together.
     */
    public synchronized boolean isPresentAndEqual(String tableName, String idname, String idval, String colName, String tdVal ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " +idname+ " = ? AND "+colName+"=?", new String[]{idval, tdVal});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Creates every table except _btd_, which saveBirthPost creates when it is first needed. Every
     * statement uses IF NOT EXISTS, so onOpen can run this again on each open without error.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create tables
        db.execSQL(CREATE_BOOKS_TB);
        db.execSQL(CREATE_CHAPS_TB);
        db.execSQL(CREATE_VERSES_TB);
        db.execSQL(CREATE_TABLE_SWDEV);
        db.execSQL(CREATE_TABLE_SWDEV_BKM);
        db.execSQL(CREATE_TABLE_INSP);
        db.execSQL(CREATE_TABLE_DBR);
        db.execSQL(CREATE_QUO_TB);
        db.execSQL(CREATE_TABLE_FAV);
        db.execSQL(CREATE_MYJ_TB);
    }

    /**
     * SQLiteOpenHelper calls this after any onCreate or onUpgrade. Rerunning onCreate recreates
     * any of its tables that were dropped since, for example by reSetTable with a name it does not
     * rebuild. Write-ahead logging is turned off on API 16 and later, where
     * disableWriteAheadLogging exists. migrateNoteToDb then runs its patches on this same
     * connection.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
        super.onOpen(db);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) db.disableWriteAheadLogging();
        }catch (Exception e){
            ClassUtils.showLogger(e);
        }
        migrateNoteToDb(db);
    }

    /**
     * Runs only when the stored version is below VERSION, and before onOpen. The blocks are
     * written newest first, so a database at 7 gets the isBg, bgcolor and reading-row changes
     * before amp_vtxt is added, and a database at 6 gets the version-7 quote and title fixes last.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every version older than it, so a database at 6 or 7 also gets the
        // 7 and 8 changes on its way to 9.
        if(oldVersion < 9){
            // Add New Columns isBg and bgcolor
            try {
                // If the isBg ALTER throws, the bgcolor ALTER in the same try is skipped as well,
                // and the reading-row updates below still run.
                db.execSQL("ALTER TABLE " + VERSES_TB + " ADD " + isBg + " VARCHAR(1) DEFAULT 0");
                db.execSQL("ALTER TABLE " + VERSES_TB + " ADD " + bgColor + " INT");
            }catch (Exception e){
                // columns may already exist
            }
            // Rewrites the passage lists of reading rows 48, 240, 241, 283 and 309. Rows that do
            // not exist stay missing, because these are updates, and setting _id_ to its own value
            // changes nothing.
            ContentValues values=new ContentValues();
            values.put("_id_", "48");
            values.put("dv_dbr", "Exod.21-Exod.22,Mark.2.18-Mark.3.30,Prov.5.1-Prov.5.14");
            db.update(DBR_TB, values, "_id_=?", new String[]{"48"});
            values.clear();
            values.put("_id_", "240");
            values.put("dv_dbr", "2Chr.31.2-2Chr.33.20,2Cor.1.23-2Cor.2.11,Prov.21.5-Prov.21.16");
            db.update(DBR_TB, values, "_id_=?", new String[]{"240"});
            values.clear();
            values.put("_id_", "241");
            values.put("dv_dbr", "2Chr.33.21-2Chr.35.19,2Cor.2.12-2Cor.3.6,Ps.104.1-Ps.104.18");
            db.update(DBR_TB, values, "_id_=?", new String[]{"241"});
            values.clear();
            values.put("_id_", "283");
            values.put("dv_dbr", "Jer.21.1-Jer.23.8,1Thess.2.17-1Thess.3,Ps.119.9-Ps.119.16");
            db.update(DBR_TB, values, "_id_=?", new String[]{"283"});
            values.clear();
            values.put("_id_", "309");
            values.put("dv_dbr", "Ezek.7-Ezek.9,Heb.6.13-Heb.7.10,Ps.119.161-Ps.119.168");
            db.update(DBR_TB, values, "_id_=?", new String[]{"309"});
        }
        // Adds the Amplified text column that insVerses writes and getVerseVersions reads.
        if(oldVersion < 8){
            // Add New Column amp_vtxt
            db.execSQL("ALTER TABLE " + VERSES_TB + " ADD " + ampVerseTxt +" TEXT");
        }
        // Creates the uid and oref pair table, removes the quote slots from 367 upward, points
        // slots 358 to 366 at verses in book 23, and applies the DV_0288 title fix that the v635
        // patch in migrateNoteToDb also applies.
        if(oldVersion < 7){
            db.execSQL(CREATE_TABLE_FAV);
            db.delete(QUO_TB, "_id_ >=?", new String[]{"367"});
            ContentValues contentValues=new ContentValues();
            // contentValues is not cleared inside the loop, but every branch puts the same four
            // keys, so each pass overwrites all of them; e.g. pass 361 sets slot 361 to book 23,
            // chapter 6, verse 5. Since this is an update, a slot row that does not exist is not
            // created.
            for(int q=358; q<=366; q++){
                if (q == 358) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "1");
                    contentValues.put(verseNum, "18");
                } else if (q == 359) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "1");
                    contentValues.put(verseNum, "19");
                } else if (q == 360) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "1");
                    contentValues.put(verseNum, "27");
                } else if (q == 361) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "6");
                    contentValues.put(verseNum, "5");
                } else if (q == 362) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "6");
                    contentValues.put(verseNum, "7");
                } else if (q == 363) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "43");
                    contentValues.put(verseNum, "5");
                } else if (q == 364) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "43");
                    contentValues.put(verseNum, "19");
                } else if (q == 365) {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "54");
                    contentValues.put(verseNum, "17");
                } else {
                    contentValues.put("_id_", "" + q);
                    contentValues.put(SwSqliteDb.bookId, "23");
                    contentValues.put(chapterId, "54");
                    contentValues.put(verseNum, "14");
                }
                // _ID_ matches the _id_ column, because SQLite column names ignore case.
                db.update(QUO_TB, contentValues, "_ID_=?", new String[]{q+""});
            }
            // Cleared so that the devotional update below does not also carry the quote columns.
            contentValues.clear();
            contentValues.put(KEY_DID, "DV_0288");
            contentValues.put(KEY_TITLE, "Obedience Is Key");
            db.update(TABLE_SWDEV, contentValues, (SwSqliteDb.KEY_DID + "=?"), new String[]{"DV_0288"});
        }
    }

    /**
     * Drops the named table and rebuilds it only for the books, chapters and verses tables, so
     * dropping the verse table also loses every favourite, highlight and comment. The database is
     * closed in finally. The next get*Database call reopens it, and onOpen's onCreate run brings
     * back any other onCreate table, but _btd_ returns only through saveBirthPost.
     */
    public void reSetTable(String tName){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DROP TABLE IF EXISTS "+tName);
            if(tName.equalsIgnoreCase(BOOKS_TB)) {
                db.execSQL(CREATE_BOOKS_TB);
            }else if(tName.equalsIgnoreCase("bobsChapts")) {
                db.execSQL(CREATE_CHAPS_TB);
            }else if(tName.equalsIgnoreCase(VERSES_TB)) {
                db.execSQL(CREATE_VERSES_TB);
            }
        }catch (Exception e){
            ClassUtils.showLogger(e);
        }finally {
            db.close();
        }
    }

    /**
     * Sets colName to an empty string in every row where it is not already empty. NULL values are
     * left as they are, because NULL != '' is not true. The names are concatenated into the SQL,
     * while the value is bound.
     */
    public void reSetTableField(String tName, String colName){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(colName, "");
        int resT= db.update(tName, values, colName+"!=?", new String[]{""});
        if(resT>0) ClassUtils.showLogger(colName+"\treseted");
    }

    /**
     * Runs one SQL statement and returns nothing. Only SQLException is caught and logged; other
     * exceptions reach the caller.
     */
    public void runQuery(String query) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (SQLException se) {
            ClassUtils.showLogger(se);
        }
    }

    /**
     * Creates _btd_ if it is missing, then stores bStr[0] as _bfr_, bStr[1] as _bsfr_ and bStr[2]
     * as _bmsg_, so the array needs at least three entries or an ArrayIndexOutOfBoundsException
     * escapes. A repeated _bfr_ and _bsfr_ pair is ignored; a new row starts with _bsta_ 0, which
     * getBirthPosts lists.
     */
    public boolean saveBirthPost(String[] bStr) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(CREATE_TABLE_BTD);
        ContentValues values = new ContentValues();
        values.put("_bfr_", bStr[0]);
        values.put("_bsfr_", bStr[1]);
        values.put("_bmsg_", bStr[2]);
        long id = db.insert("_btd_", null, values);
        return id > 0;
    }

    /**
     * Writes the comment text and its timestamp onto the verse whose oref matches once hyphens
     * become dots, e.g. vr Matt-4-19 updates Matt.4.19. Returns the number of rows changed, which
     * is 0 when the reference is unknown or an SQLException is caught.
     */
    public int saveBkm(BkmModel bkm) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement("UPDATE " + VERSES_TB + " SET " + comm + "=?, "+commTime+"=? WHERE " + osisRef + "=?");
            stmt.clearBindings();
            stmt.bindString(1, bkm.getBkm());
            stmt.bindLong(2, bkm.getTs());
            stmt.bindString(3, bkm.getVr().replace("-", "."));
            return stmt.executeUpdateDelete();
        } catch (SQLException se) {
            ClassUtils.showLogger(se);
        }
        return 0;
    }

    /**
     * Sets isfav to "1" for each reference, reusing one compiled statement, and counts the
     * references that matched a row; e.g. three references of which one is unknown return 2. The
     * flag is never cleared here. An SQLException ends the loop, and the count reached so far is
     * returned.
     */
    public int saveFav(String[] dataStr) {
        SQLiteDatabase db;
        SQLiteStatement stmt;
        int count=0;
        try {
            db = this.getWritableDatabase();
            stmt = db.compileStatement("UPDATE " + VERSES_TB + " SET " + isFav + "=? WHERE " + osisRef + "=?");
            for (String data : dataStr) {
                stmt.clearBindings();
                stmt.bindString(1, "1");
                stmt.bindString(2, data);
                int c = stmt.executeUpdateDelete();
                if (c > 0) {
                    count+=1;
                }
            }
        } catch (SQLException se) {
            ClassUtils.showLogger(se);
        }
        return count;
    }

    /**
     * A cr of "0" stores isBg "0", and any other value stores "1". cr is also parsed as the
     * colour, so cr "-256" stores isBg 1 with bgcolor -256. A cr that does not parse throws after
     * isBg is bound but before the update runs, so nothing is written and 0 is returned. vr
     * changes hyphens to dots, as in saveBkm.
     */
    public int saveHgl(HglModel hgl) {
        try {
            int color;
            SQLiteDatabase db=this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement("UPDATE " + VERSES_TB + " SET " + isBg + "=?, "+bgColor+"=? WHERE " + osisRef + "=?");
            stmt.clearBindings();
            if(hgl.getCr().equals("0")){
                stmt.bindString(1, "0");
            }else{
                stmt.bindString(1, "1");
            }
            color=Integer.parseInt(hgl.getCr());
            stmt.bindLong(2, color);
            stmt.bindString(3, hgl.getVr().replace("-", "."));
            return stmt.executeUpdateDelete();
        } catch (SQLException | NumberFormatException se) {
            ClassUtils.showLogger(se);
        }
        return 0;
    }

    /**
     * Does nothing when a note with the same id and time is already stored. Otherwise it inserts a
     * note whose id is new, or updates the existing row, writing all four columns either way. If
     * the checks or the write throw, it tries one update by id, and an exception from that update
     * is not caught.
     */
    public void saveNote(Note note)  {
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(MYJ_NB, note.getNb());
        contentValues.put(MYJ_TIME, note.getNd());
        contentValues.put(MYJ_NT, note.getNt());
        contentValues.put(MYJ_NID, note.getNid());
        try{
            if(!isPresentAndEqual(MYJ_TB, MYJ_NID, note.getNid(), MYJ_TIME, note.getNd())){
                if(!isPresent(MYJ_TB, MYJ_NID, note.getNid())) {
                    db.insert(MYJ_TB, null, contentValues);
                }else{
                    db.update(MYJ_TB, contentValues, MYJ_NID+" =?", new String[]{note.getNid()});
                }
            }
        }catch (Exception e){
            int n=db.update(MYJ_TB, contentValues, MYJ_NID+" =?", new String[]{note.getNid()});
            if(n>0){
                ClassUtils.showLogger("Note Updated Saved Successfully");
            }
        }
    }

    /**
     * Points quote slot id at book b, chapter c, verse v, stored as text like the rest of the
     * quote table. A missing slot is not created, and the update count is only logged.
     */
    public void setQuote(int id, int b, int c, int v) {
        ClassUtils.showLogger("setQuote Entered");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put(SwSqliteDb.bookId, String.valueOf(b));
        cValues.put(SwSqliteDb.chapterId, String.valueOf(c));
        cValues.put(SwSqliteDb.verseNum, String.valueOf(v));
        int res=db.update(QUO_TB, cValues, "_id_=?", new String[]{id+""});
        ClassUtils.showLogger("setQuote Entered: Update Result "+res);
    }

    /**
     * Copies cursor rows into the model, starting from the first and overwriting the fields for
     * each row, so with several rows the last one wins and with none the model stays untouched.
     * dv_saved is not read from the row: it is "1" when swdev_bkm holds the same dv_did and "0"
     * otherwise, which costs one isPresent query per row. The caller closes the cursor.
     */
    public void setSwDev(Cursor swDevCursor, SwDevotionalTable swDevotionalTable) {
        if (swDevCursor.moveToFirst()) {
            do {
                swDevotionalTable.set_id("" + swDevCursor.getInt(swDevCursor.getColumnIndex("_id_")));
                swDevotionalTable.setDv_did(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_DID)));
                swDevotionalTable.setDv_date(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_DATE)));
                swDevotionalTable.setDv_mins(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_MINS)));
                swDevotionalTable.setDv_body(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_BODY)));
                swDevotionalTable.setDv_title(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_TITLE)));
                swDevotionalTable.setDv_text(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_TEXT)));
                swDevotionalTable.setDv_mv(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_MV)));
                swDevotionalTable.setDv_prayer(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_PRAYER)));
                swDevotionalTable.setDv_imgurl(swDevCursor.getString(swDevCursor.getColumnIndex(KEY_IMGURL)));
                if (isPresent(SwSqliteDb.TABLE_SWDEV_BKM, SwSqliteDb.KEY_DID, swDevCursor.getString(swDevCursor.getColumnIndex(KEY_DID)))) {
                    swDevotionalTable.setDv_saved("1");
                } else {
                    swDevotionalTable.setDv_saved("0");
                }
            } while (swDevCursor.moveToNext());
        }
    }
}
