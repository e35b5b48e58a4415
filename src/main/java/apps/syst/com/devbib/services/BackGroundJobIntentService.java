/*
 * Performs queued background work chosen by the Intent action in onHandleWork. It mirrors local
 * SQLite content to Firebase Realtime Database and pulls devotional and daily-quote records back
 * into SQLite. It can also download devotionals or SQL statements over an HTTP POST, post a
 * purchase record, and keep an ongoing notification posted or cancelled. onHandleWork must set
 * utils and db first, since the helpers read them, and it ends every non-null action with the
 * Firebase backup pass. The HTTP helpers rely on urlBeginSet having filled the shared connection,
 * url, requestStream and writer fields, which each successful open replaces.
 */
package apps.syst.com.devbib.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.HglModel;
import apps.syst.com.devbib.Models.Note;
import apps.syst.com.devbib.Models.PurItem;
import apps.syst.com.devbib.Models.QuoteModel;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.R;
import apps.syst.com.devbib.SplashScreenActivity;
import apps.syst.com.devbib.SwSqliteDb;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JobIntentService calls onHandleWork on a worker thread, so the blocking SQLite reads and HTTP
 * calls here stay off the main thread. Firebase calls return at once and finish in listeners,
 * possibly after onHandleWork has returned.
 */
public class BackGroundJobIntentService extends JobIntentService {
    /**
     * Id of the ongoing notification. sendNotification also uses it as the PendingIntent request
     * code, and notifyIntent and isStickyNoticeMissing cancel or look up the notification by this
     * value.
     */
    private static final int STICKY_NOTF_ID = 10099;
    /**
     * Job id passed to JobIntentService.enqueueWork; every enqueue for this service class must use
     * the same id.
     */
    private static final int JOB_ID = 1011;
    /**
     * Shared by channel creation and the NotificationCompat.Builder in sendNotification; on API 26
     * and later both must use the same id for the notification to appear.
     */
    public static String CHANNEL_ID = "channel-devb";// The id of the channel.
    public static String CHANNEL_NAME = "DevBible Channel";// The user-visible name of the channel.
    /**
     * Two-digit year, month and day, fixed once when the service instance is constructed; the UK
     * locale keeps the digits and pattern independent of device settings.
     */
    public final String dateStamp = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());
    /**
     * Request state for the HTTP helpers: urlBeginSet opens connection and wraps its output in
     * requestStream and writer, then dwnNewDevData and remoteDbUpdate write the body through
     * writer and read the reply from connection.
     */
    public HttpURLConnection connection;
    public URL url;
    public DataOutputStream requestStream;
    public BufferedWriter writer;
    /**
     * Assigned in onHandleWork before any action runs and null until then, so the private helpers
     * depend on being reached from there.
     */
    public ClassUtils utils;
    public SwSqliteDb db;

    /**
     * Public no-argument constructor so the system can instantiate the service.
     */
    public BackGroundJobIntentService() {
    }


    /**
     * Pushes each kind of locally changed user data to Firebase under the logged-in user id, but
     * only with network available and both the "bsv" and "_pro_sync_1yr_" prefs true. Each section
     * has its own changed flag, cleared only in its success callback, so a failed or skipped
     * upload leaves the flag set and a later run retries. On success it also stamps the current
     * time under devba-tupd/<userId>/<section>.
     */
    private void backUpBibleDataFirebase() {
        ClassUtils.showLogger("backUpBibleDataFireBase() entered");
        if (utils.isNetworkAvailable()) {
            DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
            final boolean proSync = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_pro_sync_1yr_", false);
            final boolean isBackupOn = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsv", false);
            if (isBackupOn && proSync) {
                final String userId = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
                final boolean isFavChanged = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("is_fav_changed", false);
                final boolean backUpFavs = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsvf", false);
                // Favourites go up as one string under devba-favs/<userId>/favs; setValue replaces
                // the whole node, so favourites removed locally also disappear remotely.
                if (!userId.equalsIgnoreCase("") && isFavChanged && backUpFavs) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("favs", db.getVerFavStr());
                    rootRef.child("devba-favs").child(userId).setValue(map)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    ClassUtils.showLogger("BackUpBibleDataFirebase() isFavChanged FireData Saved Successfully");
                                    utils.saveBoolSharedPref("is_fav_changed", false);
                                    rootRef.child("devba-tupd").child(userId).child("fav").setValue(System.currentTimeMillis());
                                }
                            })
                            .addOnFailureListener(e -> ClassUtils.showLogger("BackUpBibleDataFirebase() isFavChanged FireData Failed: " + e));
                }
                final boolean backUpBkms = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsvv", false);
                final boolean isBkmChanged = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("is_diary_changed", false);
                if (!userId.equalsIgnoreCase("") && backUpBkms && isBkmChanged) {
                    // Rows with a non-empty com column are verse comments; SQL treats NULL != ''
                    // as unknown, so rows whose com is NULL are excluded as well.
                    SQLiteDatabase sl = db.getReadableDatabase();
                    String sqlStatement = "SELECT * FROM bobsVerses WHERE com != ?";
                    Cursor cr = sl.rawQuery(sqlStatement, new String[]{""});
                    // With no matching rows nothing is sent and is_diary_changed stays true.
                    if (cr.getCount() > 0 && cr.moveToFirst()) {
                        // All rows are collected into one multi-path map so a single
                        // updateChildren call applies them together; Firebase applies such an
                        // update as a whole or not at all.
                        Map<String, Object> childUpdates = new HashMap<>();
                        do {
                            try {
                                String vn = cr.getString(cr.getColumnIndex("oref"));
                                // Firebase keys may not contain '.', so a reference like 43.3.16
                                // becomes 43-3-16; references shorter than five characters or
                                // without a dot are skipped.
                                if (null != vn && vn.length() >= 5 && vn.contains(".")) {
                                    vn = vn.replace(".", "-");
                                    String[] splt = vn.split("-");
                                    // After the split, 43-3-16 gives three parts and is kept,
                                    // while a four-part reference such as 1-2-3-4 is dropped.
                                    if (splt.length <= 3) {
                                        String bkm = cr.getString(cr.getColumnIndex("com"));
                                        Long ts = cr.getLong(cr.getColumnIndex("comm_time"));
                                        BkmModel hm = new BkmModel();
                                        hm.setBkm(bkm);
                                        hm.setTs(ts);
                                        childUpdates.put("/devba-bkms/" + userId + "/" + vn, hm.toMap());
                                    }
                                }

                            } catch (Exception ex) {
                                ClassUtils.showLogger(ex);
                            }
                        } while (cr.moveToNext());
                        // The completion callback runs later, after the cursor below is closed; it
                        // only uses userId, the shared prefs and rootRef, not the cursor.
                        rootRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                            if (databaseError == null) {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isBkmSaved FireData Saved Successfully");
                                utils.saveBoolSharedPref("is_diary_changed", false);
                                rootRef.child("devba-tupd").child(userId).child("bkm").setValue(System.currentTimeMillis());
                            } else {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isBkmSaved FireData Failed: " + databaseError.getMessage());
                            }
                        });
                    }
                    cr.close();
                }
                final boolean backUpNotes = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsvn", false);
                final boolean isNoteChanged = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("is_noted_saved", false);
                // Notes come from _my_jotter_ and are keyed by myj_nid; a row whose body or time
                // value is null is left out of the batch.
                if (!userId.equalsIgnoreCase("") && isNoteChanged && backUpNotes) {
                    SQLiteDatabase sl = db.getReadableDatabase();
                    String sqlStatement = "SELECT * FROM _my_jotter_";
                    Cursor cr = sl.rawQuery(sqlStatement, null);
                    if (cr.getCount() > 0 && cr.moveToFirst()) {
                        Map<String, Object> childUpdates = new HashMap<>();
                        do {
                            try {
                                Note note = new Note();
                                note.setNid(cr.getString(cr.getColumnIndex("myj_nid")));
                                note.setNb(cr.getString(cr.getColumnIndex("_myj_nbody_")));
                                note.setNt(cr.getString(cr.getColumnIndex("myj_ntitle")));
                                note.setNd(cr.getString(cr.getColumnIndex("_myj_time_")));

                                ClassUtils.showLogger("BackUpBibleDataFirebase() saveNote : " + note);
                                if (note.getNb() != null && note.getNd() != null) {
                                    childUpdates.put("/devba-notes/" + userId + "/" + note.getNid(), note.toMap());
                                }

                            } catch (Exception ex1) {
                                ClassUtils.showLogger(ex1);
                            }
                        } while (cr.moveToNext());
                        rootRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                            if (databaseError == null) {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isNoteSaved FireData Saved Successfully");
                                utils.saveBoolSharedPref("is_noted_saved", false);
                                rootRef.child("devba-tupd").child(userId).child("notes").setValue(System.currentTimeMillis());
                            } else {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isNoteSaved FireData Failed: " + databaseError.getMessage());
                            }
                        });
                    }
                    cr.close();
                }
                // Highlights have no separate enable pref; only a non-empty user id and
                // _hgl_changed_ gate them.
                final boolean isHglChanged = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_hgl_changed_", false);
                if (!userId.equals("") && isHglChanged) {
                    SQLiteDatabase sl = db.getReadableDatabase();
                    String sqlStatement = "SELECT * FROM bobsVerses WHERE bgcolor != ?";
                    Cursor cr = sl.rawQuery(sqlStatement, new String[]{""});
                    if (cr.getCount() > 0 && cr.moveToFirst()) {
                        Map<String, Object> childUpdates = new HashMap<>();
                        do {
                            try {
                                String vn = cr.getString(cr.getColumnIndex("oref"));
                                vn = vn.replace(".", "-");
                                String[] splt = vn.split("-");
                                if (splt.length <= 3) {
                                    int bgcolor = cr.getInt(cr.getColumnIndex("bgcolor"));
                                    // A bgcolor of -1 or 0 counts as no highlight. Mapping that
                                    // path to null in updateChildren deletes the verse's node
                                    // remotely, so cleared highlights are removed rather than left
                                    // behind.
                                    if (bgcolor != -1 && bgcolor != 0) {
                                        HglModel hm = new HglModel();
                                        // The colour int is stored as its decimal string, for
                                        // example -256 becomes "-256".
                                        hm.setCr("" + bgcolor);
                                        childUpdates.put("/devba-hgh/" + userId + "/" + vn, hm);
                                    } else {
                                        childUpdates.put("/devba-hgh/" + userId + "/" + vn, null);
                                    }
                                }
                            } catch (Exception ex) {
                                ClassUtils.showLogger(ex);
                            }
                        } while (cr.moveToNext());
                        rootRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                            if (databaseError == null) {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Saved Successfully");
                                utils.saveBoolSharedPref("_hgl_changed_", false);
                                rootRef.child("devba-tupd").child(userId).child("hgh").setValue(System.currentTimeMillis());
                            } else {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Failed: " + databaseError.getMessage());
                            }
                        });
                    }
                    cr.close();
                }
                final boolean isDevSaved = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_is_dev_saved", false);
                // Saved devotionals from swdev_bkm are keyed by dv_did, so two rows with the same
                // dv_did overwrite each other in the map and only the last one read is sent.
                if (!userId.equalsIgnoreCase("") && isDevSaved) {
                    SQLiteDatabase sl = db.getReadableDatabase();
                    String sqlStatement = "SELECT  * FROM swdev_bkm";
                    Cursor cr = sl.rawQuery(sqlStatement, null);
                    if (cr.getCount() > 0 && cr.moveToFirst()) {
                        ClassUtils.showLogger("BackUpBibleDataFirebase() isDevSaved getCount() : " + cr.getCount());
                        Map<String, Object> childUpdates = new HashMap<>();
                        do {
                            try {
                                SwDevotionalTable sd = new SwDevotionalTable();
                                sd.set_id("" + cr.getInt(cr.getColumnIndex("_id_")));
                                sd.setDv_did(cr.getString(cr.getColumnIndex("dv_did")));
                                sd.setDv_mins(cr.getString(cr.getColumnIndex("dv_mins")));
                                sd.setDv_body(cr.getString(cr.getColumnIndex("dv_body")));
                                sd.setDv_title(cr.getString(cr.getColumnIndex("dv_title")));
                                sd.setDv_text(cr.getString(cr.getColumnIndex("dv_text")));
                                sd.setDv_mv(cr.getString(cr.getColumnIndex("dv_mv")));
                                sd.setDv_prayer(cr.getString(cr.getColumnIndex("dv_prayer")));
                                sd.setDv_imgurl(cr.getString(cr.getColumnIndex("dv_imgurl")));
                                childUpdates.put("/devba-devs/" + userId + "/" + sd.getDv_did(), sd.toMap());

                            } catch (Exception ex2) {
                                ClassUtils.showLogger(ex2);
                            }
                        } while (cr.moveToNext());
                        rootRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                            if (databaseError == null) {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isDevSaved FireData Saved Successfully");
                                utils.saveBoolSharedPref("_is_dev_saved", false);
                                rootRef.child("devba-tupd").child(userId).child("devs").setValue(System.currentTimeMillis());
                            } else {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isDevSaved FireData Failed: " + databaseError.getMessage());
                            }
                        });
                    }
                    cr.close();
                }
                // These two prefs are written as soon as the uploads are queued, without waiting
                // for any callback, and only when the outer backup and pro checks passed.
                utils.saveBoolSharedPref("_app_sync_", false);
                utils.saveIntSharedPref("_app_sync_cnt_", 1);
            }
        }
    }

    /**
     * Reports whether the ongoing notification is absent. getActiveNotifications exists only from
     * API 23, so on older versions this cannot look and always returns true, which makes callers
     * post again.
     */
    private boolean isStickyNoticeMissing() {
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StatusBarNotification[] activeNotifications = mNotificationManager.getActiveNotifications();
            for (final StatusBarNotification notification : activeNotifications) {
                if (notification.getId() == STICKY_NOTF_ID) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies every _quo_ row, in _id_ order, to devb-bdq/<_id_> as a map of b, c and v, the layout
     * updateBdq reads back. Each row is its own setValue, so some writes can succeed while others
     * fail.
     */
    private void crFireBaseBdq() {
        ClassUtils.showLogger("crFireBaseBdq() Entered... 1");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        SQLiteDatabase sl = db.getReadableDatabase();
        String sqlStatement = "SELECT  * FROM _quo_ ORDER BY _id_ ASC";
        Cursor cr = sl.rawQuery(sqlStatement, null);
        if (cr.getCount() > 0 && cr.moveToFirst()) {
            do {
                // A one-element array lets the anonymous listeners change a counter, because Java
                // requires captured locals to be effectively final.
                final int[] counterQ = {0};
                try {
                    ClassUtils.showLogger("crFireBaseBdq() Entered... 2");
                    final String b = cr.getString(cr.getColumnIndex("bid"));
                    final String c = cr.getString(cr.getColumnIndex("cid"));
                    final String v = cr.getString(cr.getColumnIndex("vnum"));

                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("b", b);
                    childUpdates.put("c", c);
                    childUpdates.put("v", v);

                    final String vr = "" + cr.getInt(cr.getColumnIndex("_id_"));
                    ClassUtils.showLogger("crFireBaseBdq() Entered... 3 vr: " + vr);
                    ref.child("devb-bdq").child(vr).setValue(childUpdates)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    counterQ[0] = counterQ[0] + 1;
                                    ClassUtils.showLogger(counterQ[0] + " crFireBaseBdq() FireData Saved Successfully");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    counterQ[0] = counterQ[0] + 1;
                                    ClassUtils.showLogger(counterQ[0] + " crFireBaseBdq() FireData Failed: " + e);
                                }
                            });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    ClassUtils.showLogger(ex);
                }
            } while (!cr.isAfterLast() & cr.moveToNext());
        }
        cr.close();
    }

    /**
     * Publishes every swdev row to devba-devsdb/<_id_>, the path updateDev later reads to refresh
     * local devotionals; the map from sd.toMap() carries the dv_ fields set here.
     */
    private void crFireBaseDev() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        SQLiteDatabase sl = db.getReadableDatabase();
        String sqlStatement = "SELECT  * FROM swdev ORDER BY _id_ ASC";
        Cursor cr = sl.rawQuery(sqlStatement, null);
        if (cr.getCount() > 0 && cr.moveToFirst()) {
            do {
                final int[] counterQ = {0};
                try {
                    SwDevotionalTable sd = new SwDevotionalTable();
                    sd.setDv_did(cr.getString(cr.getColumnIndex("dv_did")));
                    sd.setDv_mins(cr.getString(cr.getColumnIndex("dv_mins")));
                    sd.setDv_body(cr.getString(cr.getColumnIndex("dv_body")));
                    sd.setDv_title(cr.getString(cr.getColumnIndex("dv_title")));
                    sd.setDv_text(cr.getString(cr.getColumnIndex("dv_text")));
                    sd.setDv_mv(cr.getString(cr.getColumnIndex("dv_mv")));
                    sd.setDv_prayer(cr.getString(cr.getColumnIndex("dv_prayer")));
                    sd.setDv_imgurl(cr.getString(cr.getColumnIndex("dv_imgurl")));

                    // The key is the integer _id_ as a string, for example 7 becomes "7", which
                    // passes the digits-only check in updateDev.
                    final String vr = "" + cr.getInt(cr.getColumnIndex("_id_"));
                    ClassUtils.showLogger("updateDev() Entered... 3 vr: " + vr);
                    ref.child("devba-devsdb").child(vr).setValue(sd.toMap())
                            .addOnSuccessListener(aVoid -> {
                                counterQ[0] = counterQ[0] + 1;
                                ClassUtils.showLogger(counterQ[0] + " updateDev() FireData Saved Successfully");
                            })
                            .addOnFailureListener(e -> {
                                counterQ[0] = counterQ[0] + 1;
                                ClassUtils.showLogger(counterQ[0] + " updateDev() FireData Failed: " + e);
                            });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    ClassUtils.showLogger(ex);
                }
            } while (!cr.isAfterLast() & cr.moveToNext());
        }
        cr.close();
    }


    /**
     * Downloads the devotional list over a form-encoded POST and inserts each entry into swdev
     * through db.insertSwDev, counting inserts that return a positive row id. A network, JSON or
     * missing-field error in the outer body is caught once and ends the method, so records after
     * the failing one are not inserted.
     */
    private void dwnNewDevData() {
        String result = "";
        String line;
        int dwnSuccessCnt = 0;
        ClassUtils.showLogger(" dwnNewDevData()  ENTERED ...");
        try {
            // An empty _dev_url_ makes urlBeginSet fall back to _web_url_.
            urlBeginSet(ClassUtils.getSharedPref(getApplicationContext()).getString("_dev_url_", ""));
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "dwndevdata")
                    .appendQueryParameter("swid", utils.getAppId());
            // Encoded query such as opt=dwndevdata&swid=<app id>, sent as the request body rather
            // than in the URL.
            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            // The writer and stream are closed before getResponseCode, which finishes sending the
            // request and reads the status line.
            writer.close();
            requestStream.close();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = r.readLine()) != null) {
                    // Lines are joined without newlines, which JSON parsing does not need.
                    result += line;
                }
                JSONObject json = new JSONObject(result);
                JSONArray devArray = json.getJSONArray("dev_study");
                int tLen = devArray.length();

                for (int i = 0; i < tLen; i++) {
                    JSONObject fObj;
                    try {
                        fObj = devArray.getJSONObject(i);
                    } catch (JSONException e) {
                        ClassUtils.showLogger(e.getMessage());
                        continue;
                    }

                    String _id_ = fObj.getString("_id_");
                    String did = fObj.getString("did");
                    String mins = fObj.getString("dv_mins");
                    String title = fObj.getString("dv_title");
                    String mv = fObj.getString("dv_mv");
                    String txt = fObj.getString("dv_text");
                    String body = fObj.getString("dv_body");
                    String date = fObj.getString("dv_date");
                    String prayer = fObj.getString("dv_prayer");
                    String imgUrl = fObj.getString("dv_img_url");

                    // Only the text fields pass through removeEnty; ids, date, minutes and image
                    // URL are stored as received.
                    title = utils.removeEnty(title);
                    txt = utils.removeEnty(txt);
                    prayer = utils.removeEnty(prayer);
                    mv = utils.removeEnty(mv);
                    body = utils.removeEnty(body);

                    SwDevotionalTable devRec = new SwDevotionalTable(did, date, mins, title, mv, txt, prayer, imgUrl, body, "0");
                    devRec.set_id(_id_);
                    long rowID = db.insertSwDev(devRec, "swdev", true);
                    if (rowID > 0) {
                        dwnSuccessCnt++;
                    }
                }

                ClassUtils.showLogger("dwnSuccessCnt: " + dwnSuccessCnt);
                // Only when more than 300 records were inserted does it push _isdevavail_stdate_
                // one day ahead and clear _isdevavail_. With 300 or fewer, both prefs stay as they
                // were, so a later run downloads again.
                if (dwnSuccessCnt > 300) {
                    utils.saveLongSharedPref("_isdevavail_stdate_", (System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
                    utils.saveBoolSharedPref("_isdevavail_", false);
                }
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Static entry point for callers; an exception from the enqueue is logged instead of reaching
     * the caller.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, BackGroundJobIntentService.class, JOB_ID, work);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }


    /**
     * Delegates to notifyIntent, which either posts or cancels depending on the bstic pref.
     */
    private void keepNotSticky() {
        notifyIntent();
    }

    /**
     * The bstic pref defaults to true, so the notification is kept unless it was turned off
     * explicitly; when it is off, the notification with STICKY_NOTF_ID is cancelled.
     */
    private void notifyIntent() {
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isSticky = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bstic", true);
        if (isSticky) {
            // Up to API 23 the notification is posted here without a check; the check below then
            // decides whether to post it again.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                sendNotification(notifyMgr);
            }
            ClassUtils.showLogger("BackGroundJobIntentService notifyIntent() isStickyNotification: " + isStickyNoticeMissing());
            if (isStickyNoticeMissing()) {
                sendNotification(notifyMgr);
            }
        } else {
            try {
                notifyMgr.cancel(STICKY_NOTF_ID);
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        }
    }


    /**
     * Sends the purchase as a JSON body to _web_url_ with opt=post_trans_hist and only logs the
     * status and message. The URL must be HTTPS because the connection is cast to
     * HttpsURLConnection; otherwise the cast throws and the catch prints it.
     */
    private void postTrans(PurItem pi) {
        ClassUtils.showLogger(" postTrans  ENTERED PurItem: " + pi.toMap().toString());
        String webUrl = ClassUtils.getSharedPref(getApplicationContext()).getString("_web_url_", "");
        try {
            URL url = new URL(webUrl.concat("?opt=post_trans_hist"));
            HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(pi.toJson().toString());
            wr.flush();
            wr.close();
            int responseCode = conn.getResponseCode();
            ClassUtils.showLogger("STATUS: " + responseCode);
            ClassUtils.showLogger("MSG: " + conn.getResponseMessage());
            conn.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches SQL text from the server with opt=remDbFetch and runs it on the local database
     * through db.runQuery; an empty body or "0" means there is nothing to run.
     */
    private void remoteDbUpdate() {
        String result = "";
        String line;
        int dwnSuccessCnt = 0;
        ClassUtils.showLogger(" remoteDbUpdate()  ENTERED ...");
        try {
            urlBeginSet(ClassUtils.getSharedPref(getApplicationContext()).getString("_dev_url_", ""));
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "remDbFetch")
                    .appendQueryParameter("swid", utils.getAppId());
            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            writer.close();
            requestStream.close();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result = "";
                while ((line = r.readLine()) != null) {
                    result += line;
                }
                ClassUtils.showLogger("*********  resp    " + result);
                // The response holds SQL statements separated by "---"
                if (null != result && !result.equals("") && !result.equals("0")) {
                    // For example "A---B" yields "A" and "B"; each piece is trimmed and run in the
                    // order received.
                    String[] queryCollectArray = result.split("---");
                    for (String str : queryCollectArray) {
                        db.runQuery(str.trim());
                    }

                    ClassUtils.showLogger("dwnSuccessCnt: " + dwnSuccessCnt);
                }
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Opens a POST connection to devUrl, or to _web_url_ when devUrl is empty, and sets the shared
     * connection, url, requestStream and writer fields. getOutputStream connects at this point, so
     * callers only write the body and then read the response.
     */
    private void urlBeginSet(@Nullable String devUrl) {
        try {
            if (devUrl.isEmpty()) {
                String webUrl = ClassUtils.getSharedPref(getApplicationContext()).getString("_web_url_", "");
                url = new URL(webUrl);
            } else {
                url = new URL(devUrl);
            }
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            requestStream = new DataOutputStream(connection.getOutputStream());
            // The writer encodes as UTF-8, so the already URL-encoded query goes out byte for
            // byte.
            writer = new BufferedWriter(new OutputStreamWriter(requestStream, "UTF-8"));
        } catch (IOException e) {
        }
    }

    /**
     * Hands the restore to RestoreDataWorker through WorkManager, so it runs under WorkManager's
     * scheduling rather than inside this job.
     */
    private void restoreDataFromFirebase() {
        WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(RestoreDataWorker.class));
    }

    /**
     * Marks that a sync should follow a restore, when backup and pro sync are both on, by setting
     * _app_sync_ true and _app_sync_cnt_ to 0; backUpBibleDataFirebase later sets them back to
     * false and 1.
     */
    public void scheduleSyncAfterRestore() {
        final boolean isBackupOn = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsv", false);
        final boolean proSync = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_pro_sync_1yr_", false);
        final long lastRestoreTime = ClassUtils.getSharedPref(getApplicationContext()).getLong("_last_rest_time_", 0);
        long curTime = System.currentTimeMillis();
        long diff = curTime - lastRestoreTime;
        // Integer division truncates: 90 minutes since the last restore is 5,400,000 ms and gives
        // 1 hour. With no saved time, the default 0 gives the hours since the epoch.
        int diffHr = (int) (diff / DateUtils.HOUR_IN_MILLIS);
        ClassUtils.showLogger("diffHr: " + diffHr);
        if (isBackupOn && proSync) {
            // Only a restore time in the future, which makes the hour count negative, keeps the
            // flags from being set.
            if (diffHr >= 0) {
                utils.saveBoolSharedPref("_app_sync_", true);
                utils.saveIntSharedPref("_app_sync_cnt_", 0);
            }
        }

    }

    /**
     * Runs once for each enqueued intent. An intent without an action does nothing, not even the
     * backup pass. Each action string matches at most one branch, and backUpBibleDataFirebase runs
     * after any non-null action, including unknown ones.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        if (intent.getAction() != null) {
            // These are set before any branch because the helpers read utils or db.
            utils = ClassUtils.getInstance(getApplicationContext());
            db = SwSqliteDb.getInstance(getApplicationContext());

            final String action = intent.getAction();
            if ("_app_sync_main_page_".equals(action)) {
                restoreDataFromFirebase();
            }

            if ("_app_sync_restores_".equals(action)) scheduleSyncAfterRestore();

            // _tdayverse_ refreshes the ongoing notification and enqueues AlarmJobIntentService
            // once with _ltdayverse_ and once with _launch_app.
            if ("_tdayverse_".equals(action)) {
                keepNotSticky();
                // arm the daily alarms, as BackGroundService did for this action
                for (String alarm : new String[]{"_ltdayverse_", "_launch_app"}) {
                    Intent alarmIntent = new Intent(getApplicationContext(), AlarmJobIntentService.class);
                    alarmIntent.setAction(alarm);
                    AlarmJobIntentService.enqueueWork(getApplicationContext(), alarmIntent);
                }
            }

            if ("_upd_dev_".equals(action)) updateDev();

            if ("_upd_bdq_".equals(action)) updateBdq();

            if ("_bstic_not_".equals(action)) keepNotSticky();

            if ("_dev_dwn_".equals(action)) dwnNewDevData();
            // Without the "pur" extra this action does nothing apart from the backup pass below.
            if ("_post_tran_".equals(action) && null != intent.getParcelableExtra("pur")) {
                PurItem pur = intent.getParcelableExtra("pur");
                postTrans(pur);
            }
            backUpBibleDataFirebase();

        }

    }

    /**
     * Reads keys "1" through "366" under devb-bdq, with one single-value listener each, and writes
     * b, c and v into the _quo_ row whose _id_ equals the key. The listeners are only registered
     * here; the writes happen later as each read arrives.
     */
    private void updateBdq() {
        ClassUtils.showLogger("updateBdq Entered....");
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (int i = 1; i < 367; i++) {
            ref.child("devb-bdq").child("" + i).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    SQLiteDatabase sdb = null;
                    ContentValues cv = new ContentValues();
                    try {
                        // A missing node gives a null value, so the next call throws, the catch
                        // logs it and that key is skipped.
                        QuoteModel article = snapshot.getValue(QuoteModel.class);
                        article.setId(snapshot.getKey());
                        ClassUtils.showLogger("updateBdq....  " + article.toString());
                        sdb = db.getWritableDatabase();
                        cv.put("bid", article.getB());
                        cv.put("cid", article.getC());
                        cv.put("vnum", article.getV());

                        // update returns the number of rows changed; 0 means no local _quo_ row
                        // has that _id_.
                        long rowID = sdb.update("_quo_", cv, "_id_=?", new String[]{article.getId()});
                        ClassUtils.showLogger(rowID > 0 ? "Daily Quote Update Successfully. dy: " + article.getId() : "Daily Quote Update Failed. dy: " + article.getId());
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    ClassUtils.showLogger("updateBdq  error: " + error.getMessage());
                }

            });
        }

    }

    /**
     * Refreshes local swdev rows from devba-devsdb for the ids listed in _dev_art_ind_, a
     * comma-separated string; an empty value or the literal "null" means there is nothing to do.
     */
    private void updateDev() {
        ClassUtils.showLogger("updateDev Entered....");
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        final String devArt = ClassUtils.getSharedPref(getApplicationContext()).getString("_dev_art_ind_", "");

        if (devArt.equals("") | devArt.equals("null")) {
            return;
        }
        String[] devDID = devArt.split(",");
        final String userId = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
        // For "12,40,x", ids 12 and 40 are fetched and "x" is skipped by the digits-only check,
        // since it could not match an integer _id_.
        for (String s : devDID) {
            ClassUtils.showLogger("updateDev Entered....\tdevArt: " + s + "\tuserId: " + userId);
            if (TextUtils.isDigitsOnly(s)) {
                ref.child("devba-devsdb").child(s).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // A missing node gives null here; the getter call inside the try then
                        // throws into the catch and leaves the row unchanged.
                        SwDevotionalTable sd = snapshot.getValue(SwDevotionalTable.class);

                        ContentValues cv = new ContentValues();
                        SQLiteDatabase sdb = null;
                        try {
                            sdb = db.getWritableDatabase();
                            cv.put("dv_body", sd.getDv_body());
                            cv.put("dv_text", sd.getDv_text());
                            cv.put("dv_title", sd.getDv_title());
                            cv.put("dv_mins", sd.getDv_mins());
                            cv.put("dv_mv", sd.getDv_mv());
                            cv.put("dv_prayer", sd.getDv_prayer());
                            cv.put("dv_imgurl", sd.getDv_imgurl());
                            // Rows are matched on _id_, the same key crFireBaseDev uses when
                            // writing devba-devsdb.
                            long rowID = sdb.update("swdev", cv, "_id_=?", new String[]{s});
                            if (rowID > 0) {
                                ClassUtils.showLogger("Devotion Update Successfully. dy: " + s);
                            } else {
                                // A failed update is shown to the user as a toast, unlike the
                                // other failures in this class, which are only logged.
                                utils.showToast("Devotion Update Failed. dy: " + s);
                            }
                        } catch (Exception ex) {
                            ClassUtils.showLogger(ex);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        ClassUtils.showLogger("updateDev  error: " + error.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Builds and posts the ongoing notification, which opens SplashScreenActivity when tapped.
     */
    private void sendNotification(NotificationManager notificationService) {
        ClassUtils.showLogger("BackGroundJobIntentService sendNotification entered");
        Intent resultIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing SplashScreenActivity instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ClassUtils utils = ClassUtils.getInstance(getApplicationContext());
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent with the same request code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), STICKY_NOTF_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless; the system keeps the user's
            // settings for it.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationService.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(utils.getNoteSmalIcon())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.bstict_not))
                .setContentIntent(resultPendingIntent)
                .setColor(Color.RED)
                .setWhen(when);
        try {
            final Notification notification = builder.build();
            // These flags mark the notification as ongoing and keep it when the user clears all
            // notifications. Calling notify with the same id replaces an earlier notification
            // rather than adding another.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notificationService.notify(STICKY_NOTF_ID, notification);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

}
