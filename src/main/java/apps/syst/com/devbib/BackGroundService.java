/*
 * Runs the app's background work for each intent this IntentService receives, acting on the
 * intent's action string. It re-arms daily AlarmManager alarms that broadcast to MyReceiver and
 * refreshes the home-screen verse widget. Depending on the action, it also pulls devotion and
 * daily-quote data from Firebase Realtime Database into the local SQLite store behind SwSqliteDb,
 * checks for birthdays and posts queued birthday wishes, or backs up favourites, diaries, notes,
 * highlights and saved devotions to Firebase. Its HTTP helpers share one set of connection fields:
 * urlBeginSet opens a POST and each caller then writes a form-encoded query, closes the writer and
 * reads the status. SharedPreferences flags pass state between runs; for example, a change flag is
 * cleared only once its upload succeeds.
 */
package apps.syst.com.devbib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import apps.syst.com.devbib.Models.BdayModel;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.Note;
import apps.syst.com.devbib.Models.QuoteModel;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.widget.BibleVerseWidget;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundService extends IntentService {
    /**
     * Formatted once, when the service instance is built, as a two-digit year, month and day
     * joined by hyphens. Every request sent during this instance's life reuses that value as
     * "todate" or as the default "lastDate", even if the instance lives past midnight.
     */
    public final String today = new SimpleDateFormat("yy-MM-dd", Locale.UK).format(new Date());
    private static MyFileObserver fileOb;

    public boolean isDbSyncing = false, isWebSyncing = false, isRestoring = false;
    /**
     * Shared state for every HTTP call in the class. urlBeginSet replaces all four fields, and
     * each request method writes through them straight away. Two requests must never interleave,
     * which holds here because IntentService handles one intent at a time on its worker thread.
     */
    public URL url;
    public HttpURLConnection connection;
    public OutputStream outputStream;
    public BufferedWriter writer;

    private static boolean isResBookRunning = false, isResChaptsRunning = false, isResVersesRunning = false, isFileDownloading = false, isBibleInstalling = false;
    private int vnTotal = 0;

    /**
     * Both are assigned at the start of onHandleIntent. Every helper below dereferences them, so
     * no helper may run before that assignment.
     */
    public ClassUtils classUtils;
    public SwSqliteDb db;
    /**
     * Static, so it survives from one service instance to the next within the process. It is
     * filled from the first intent that carries the receiver extra, and later intents do not
     * replace it.
     */
    private static ResultReceiver mReceiver;

    /**
     * Watches one path and logs create and modify events, naming the file involved. Names ending
     * in ".json" are left out of the log.
     */
    public class MyFileObserver extends FileObserver {
        public String path;

        public MyFileObserver(String path) {
            super(path);
            this.path = path;
        }

        @Override
        public void onEvent(int event, final String path) {
            // FileObserver passes a null path for events on the watched path itself. Returning
            // here keeps endsWith from being called on null.
            if (path == null) {
                return;
            }

            // The event value is a bit mask, so testing with & still matches when CREATE arrives
            // combined with other flags. The same applies to the MODIFY test below.
            if (((event & FileObserver.CREATE) != 0) && !path.endsWith(".json")) {
                File f = new File(path);
                ClassUtils.showLogger("File Created: " + f.getName());
            }

            if (((event & FileObserver.MODIFY) != 0) && !path.endsWith(".json")) {
                File f = new File(path);
                ClassUtils.showLogger("File Modify: " + f.getName());
            }
        }
    }

    /**
     * IntentService uses this name for its worker thread. A public no-argument constructor is what
     * the platform calls when it starts the service from its manifest entry.
     */
    public BackGroundService() {
        super("BackGroundService");
    }

    /**
     * Runs on the IntentService worker thread, once per delivered intent. The order is: set up
     * shared helpers, refresh the widget when it is installed, capture the result receiver, re-arm
     * both daily alarms, then dispatch on the action. Every action test is a separate if against a
     * distinct string, so at most one action branch runs per intent. The outer catch means any
     * exception, including one from a null action, ends the run quietly after logging.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // Fetched afresh for every intent because the fields belong to this instance, and a
            // new instance may serve each start.
            classUtils = ClassUtils.getInstance(this.getApplicationContext());
            db = SwSqliteDb.getInstance(this.getApplicationContext());
            // Only when both flags are true does an "updateWidget" action refresh the widget here.
            // A second, unconditional refresh follows below for every action, so such an intent
            // refreshes twice.
            if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("ïsStartDbInstalled", false)
                    && ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("ïsWidAdded", false)) {
                try {
                    // A null action makes getAction().equalsIgnoreCase throw. The inner catch logs
                    // that, and execution continues to the receiver capture and the alarms.
                    if (intent.getAction().equalsIgnoreCase("updateWidget")) {
                        updateWidget();
                    }

                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }
            }

            try {
                // Only the first receiver seen is kept. Intents without the extra leave the stored
                // receiver as it is.
                if (mReceiver == null) {
                    mReceiver = intent.getParcelableExtra("afloated.com.res.receiver");
                }
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

            // Both alarms are re-armed on every intent, whatever its action. The verse alarm is a
            // one-shot exact alarm and would not fire again unless something re-schedules it.
            setTvAlarm();
            setLaunchAlarm();

            // Unlike the check above, this comparison is case sensitive and is not inside its own
            // try. A null action throws here and skips every later step. The repeated
            // setLaunchAlarm call rebuilds the same PendingIntent with FLAG_UPDATE_CURRENT, so it
            // yields the same schedule as the first call.
            if (intent.getAction().equals("_tdayverse_")) {
                setLaunchAlarm();
            }

            //Update Widget
            updateWidget();

            //Update Daily Devotion
            if (intent.getAction().equals("_upd_dev_")) {
                // Starts asynchronous Firebase reads and returns at once. The updates land later
                // in listener callbacks, usually after this method has finished.
                updateDev();
            }

            //Update Daily Bible Quotes
            if (intent.getAction().equals("_upd_bdq_")) {
                // Queues 366 single-value reads. Each read updates its local quote row whenever
                // its callback arrives.
                updateBdq();
            }

            //Check To Notify User of Birthday
            if (intent.getAction().equals("chk_bday")) {
                // Talks to the web endpoint synchronously on this worker thread. On a valid reply
                // it also schedules the next daily birthday check.
                chkBday();
            }


            if (intent.getAction().equals("_app_sync_")) {
                // Queues Firebase writes for every kind of user data whose change flag is set. It
                // gives up immediately when there is no network.
                backUpBibleDataFirebase();
            }

            if (intent.getAction().equals("_app_sync_restores_")) {
                // Only marks a sync as due in preferences. The upload itself happens when an
                // "_app_sync_" intent later reaches backUpBibleDataFirebase.
                enableSyncIfDue();
            }

            //sending a birthday wish
            if (intent.getAction().equals("_btd_send_")) {
                // Sends every queued birthday wish and deletes each one the server confirms.
                sendBirthPost();
            }

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Runs its request only while the "today" flag is false and birthdays are enabled. A reply of
     * exactly "1" sets the flag, which stops further requests until it is cleared again. Any other
     * valid reply clears it.
     */
    private void chkBday() {
        if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("is_bday_set_today", false) == false
                && ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("isbday", false)) {
            try {
                // An empty stored URL makes urlBeginSet fall back to the "_web_url_" preference.
                urlBeginSet(ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getString("_dev_url_", ""));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("opt", "chkTodayBday")
                        .appendQueryParameter("todate", today)
                        .appendQueryParameter("swid", classUtils.getAppId());
                // With only query parameters set, getEncodedQuery yields a body of the form
                // opt=chkTodayBday&todate=...&swid=..., with the values percent-encoded. That form
                // is what the POST sends.
                String query = builder.build().getEncodedQuery();
                // If urlBeginSet caught an IOException, writer still holds whatever the previous
                // request left, or null on first use. These writes then throw into the catch
                // below.
                writer.write(query);
                writer.flush();
                writer.close();
                // Closing the writer and stream finishes the request body. getResponseCode then
                // sends the request and blocks until the status line arrives.
                outputStream.close();
                int responseCode = connection.getResponseCode();
                StringBuilder sb = new StringBuilder("");
                String result = null;

                // On any status other than 200 the body is not read, and neither the flag nor the
                // alarm changes.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    // Empty replies and replies containing HTML head or html markup are not
                    // treated as an answer. In that case nothing is saved and no alarm is set.
                    if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                        try {
                            if (result.equals("1")) {
                                classUtils.saveBoolSharedPref("is_bday_set_today", true);
                            } else {
                                classUtils.saveBoolSharedPref("is_bday_set_today", false);
                            }

                            //setup an alarm to send birth day wish
                            setBdayAlarm();
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }
        }
    }

    /**
     * Schedules a daily "chk_bday" broadcast to MyReceiver at the next local midnight. RTC_WAKEUP
     * wakes the device for it. setRepeating is treated as inexact on newer platforms, so delivery
     * can drift from exact midnight.
     */
    public void setBdayAlarm() {
        try {
            // A fixed "00:00", so parseInt yields hour 0 and minute 0.
            String[] time = "00:00".split(":");

            //Get the current day
            Calendar alarmTime = Calendar.getInstance();
            // now keeps the current moment for the comparison below.
            Calendar now = (Calendar) alarmTime.clone();
            // With the clock at 14:30, midnight of today is already past, so the compare below
            // moves the alarm to tomorrow's midnight. At exactly 00:00:00.000 the compare returns
            // 0 and the alarm stays on today.
            alarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            alarmTime.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);

            if (alarmTime.compareTo(now) < 0)  //it's before current'
            {
                alarmTime.add(Calendar.DATE, 1);
            }

            // PendingIntents are matched by component, action and request code. This one uses
            // request code 0 like the launch alarm, but its different action keeps the two alarms
            // from replacing each other.
            Intent jobIntent = new Intent(BackGroundService.this.getApplicationContext(), MyReceiver.class);
            jobIntent.setAction("chk_bday");
            PendingIntent launch = PendingIntent.getBroadcast(BackGroundService.this.getApplicationContext(), 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) BackGroundService.this.getApplicationContext().getSystemService(ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, launch);

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Each pending wish from db.getBirthPosts gets its own connection, because a HttpURLConnection
     * carries only one request. Each wish also has its own try, so one failure does not stop the
     * rest. Rows the server does not confirm stay in the table and are sent again on the next run.
     */
    private void sendBirthPost() {
        ClassUtils.showLogger("sendBirthPost() ENTERED");
        for (BdayModel model : db.getBirthPosts()) {
            try {
                urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("opt", "bdsendWish")
                        .appendQueryParameter("fbid", model.getUser_fbid())
                        .appendQueryParameter("fr_id", model.getUser_send_fbid())
                        .appendQueryParameter("msg", model.getMsg())
                        .appendQueryParameter("swid", classUtils.getAppId());
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();
                int responseCode = connection.getResponseCode();
                StringBuilder sb = new StringBuilder("");
                String result = null;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();

                    // Only "1" counts as delivered. A "0", an HTML page, an empty body or any
                    // other text leaves the row queued.
                    if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>") && !result.equals("0")) {
                        if (result.equals("1")) {
                            // Deletes by the row's id from the birthday queue table. Calling
                            // getWritableDatabase again per row is fine because SQLiteOpenHelper
                            // returns its cached open database.
                            db.getWritableDatabase().delete("_btd_", "_id_=?", new String[]{model.getBid()});    //delete success post from local storage
                        }
                    }
                }
            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }
        }
    }

    /**
     * Sends the stored profile fields while "is_usr_set" is true. A reply of "1" clears the flag,
     * so the profile is sent again only after something sets it anew. Missing preferences are sent
     * as empty strings.
     */
    private void updUserData() {
        if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("is_usr_set", false)) {
            try {
                urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_web_url_", ""));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("opt", "updUserRec")
                        .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                        .appendQueryParameter("fbname", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_user_disp_name_", ""))
                        .appendQueryParameter("fbemail", ClassUtils.getSharedPref(this.getApplicationContext()).getString("user_email", ""))
                        .appendQueryParameter("fbbd", ClassUtils.getSharedPref(this.getApplicationContext()).getString("user_bday", ""))
                        .appendQueryParameter("fbloc", ClassUtils.getSharedPref(this.getApplicationContext()).getString("user_loc", ""))
                        .appendQueryParameter("fbpix", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_user_pho_url_", ""))
                        .appendQueryParameter("swid", classUtils.getAppId());
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();
                int responseCode = connection.getResponseCode();
                StringBuilder sb = new StringBuilder("");
                String result = null;

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    ClassUtils.showLogger("BackgroundServ() updUserData()  ***      " + result);

                    if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                        try {
                            if (result.equals("1")) {
                                classUtils.saveBoolSharedPref("is_usr_set", false);
                            }

                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }
        }
    }

    /**
     * Asks "_web_url_" for devotions after SW_LAST_DATE, which defaults to today, sending
     * getAllDev's summary of local devotions. It then walks the "dev_study" array, decoding
     * entities and building a table object for each item. Only a failed getJSONObject is skipped
     * per item. A missing key makes getString throw, and the outer catch then ends the whole
     * method.
     */
    private void dwnNewDevData() {
        ClassUtils.showLogger(" dwnNewDevData()  ENTERED ...");
        try {
            urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_web_url_", ""));
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "dlData")
                    .appendQueryParameter("lastDate", ClassUtils.getSharedPref(this.getApplicationContext()).getString("SW_LAST_DATE", today))
                    .appendQueryParameter("syncdata", db.getAllDev())
                    .appendQueryParameter("swid", classUtils.getAppId());
            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            StringBuilder sb = new StringBuilder("");
            String result = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

                JSONObject jObj = new JSONObject(result);
                JSONArray jSonArr = jObj.getJSONArray("dev_study");
                StringBuilder data = new StringBuilder();
                // Starts below any real value so the first item's date always replaces it. Strings
                // in the same fixed-width, year-first form compare lexically in date order, so the
                // loop keeps the latest date seen.
                String lastDate = "00-00-00";

                for (int i = 0; i < jSonArr.length(); i++) {
                    JSONObject obj;
                    try {
                        obj = jSonArr.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    String did = obj.getString("did");
                    String mins = obj.getString("dv_mins");
                    String title = obj.getString("dv_title");
                    String mv = obj.getString("dv_mv");
                    String text = obj.getString("dv_text");
                    String body = obj.getString("dv_body");
                    String date = obj.getString("dv_date");
                    ClassUtils.showLogger("Date:  " + date);
                    String prayer = obj.getString("dv_prayer");
                    String imgurl = obj.getString("dv_img_url");

                    title = classUtils.removeEnty(title);
                    text = classUtils.removeEnty(text);
                    prayer = classUtils.removeEnty(prayer);
                    mv = classUtils.removeEnty(mv);
                    body = classUtils.removeEnty(body);

                    SwDevotionalTable tb = new SwDevotionalTable(did, date, mins, title, mv, text, prayer, imgurl, body, "0");

                    if (lastDate.compareToIgnoreCase(date) < 0) {
                        lastDate = date;
                    }

                    // Only logs entries whose dv_did already exists in swdev.
                    if (db.isPresent("swdev", "dv_did", did)) {
                        ClassUtils.showLogger("Present Already: " + date);
                    }

                    // Each id is followed by "##", so ids a and b give "a##b##".
                    data.append(did).append("##");
                }

                // Reached only when SW_ISNEW is already true. It stamps SW_LAST_DDATE with today
                // and writes SW_ISNEW back as true.
                if (ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("SW_ISNEW", false)) {
                    SharedPreferences sp = ClassUtils.getSharedPref(this.getApplicationContext());
                    sp.edit().putString("SW_LAST_DDATE", today).apply();
                    sp.edit().putBoolean("SW_ISNEW", true).apply();
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Fetches the list of version strings from "_dev_url_" and stores them joined with "#". Two
     * entries, A and B, are stored as "A#B#". An empty, HTML or "0" reply stores an empty string.
     * A non-200 status leaves the previous value untouched.
     */
    private void disVer() {
        try {
            urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "disVer")
                    .appendQueryParameter("swid", classUtils.getAppId());
            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            StringBuilder sb = new StringBuilder("");
            String result = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();

                if (result.equalsIgnoreCase("") || result.contains("<head>") || result.contains("<html>") || result.equals("0")) {
                    classUtils.saveStrSharedPref("_vers_appv_", "");
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(result);
                    JSONArray jSonArr = jObj.getJSONArray("devbver");
                    StringBuilder versions = new StringBuilder();

                    for (int i = 0; i < jSonArr.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = jSonArr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // A missing "bver" key throws into the catch below, and the preference is
                        // then not updated at all.
                        versions.append(obj.getString("bver")).append("#");
                    }
                    classUtils.saveStrSharedPref("_vers_appv_", versions.toString());
                } catch (Exception ex) {
                    ClassUtils.showLogger(ex);
                }
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Fetches inspiration items from the "dev_study" array and inserts those whose decoded title
     * is not yet present in insp_tb. Title serves as the duplicate key, so two items with the same
     * title keep only the first. Here a bad array element is not skipped; it ends the loop through
     * the outer catch.
     */
    private void downloadInspData() {
        try {
            urlBeginSet("_web_url_");
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "dinspData")
                    .appendQueryParameter("lastDate", ClassUtils.getSharedPref(this.getApplicationContext()).getString("SW_LAST_DATE", today))
                    .appendQueryParameter("swid", classUtils.getAppId());
            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            StringBuilder sb = new StringBuilder("");
            String result = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
                JSONObject jObj = new JSONObject(result);
                JSONArray jSonArr = jObj.getJSONArray("dev_study");
                for (int i = 0; i < jSonArr.length(); i++) {

                    JSONObject obj = jSonArr.getJSONObject(i);
                    String did = obj.getString("did");
                    String title = obj.getString("dv_title");
                    String mv = obj.getString("dv_mv");
                    String linkto = obj.getString("dv_iurl");
                    String imgurl = obj.getString("dv_img_url");
                    // Both linkto and pdfurl read "dv_iurl". Only pdfurl is stored, as the table's
                    // dv_iurl.
                    String pdfurl = obj.getString("dv_iurl");

                    title = classUtils.removeEnty(title);
                    linkto = classUtils.removeEnty(linkto);
                    mv = classUtils.removeEnty(mv);


                    SwDevotionalTable tb = new SwDevotionalTable();

                    if (!db.isPresent("insp_tb", "dv_title", title)) {
                        tb.setDv_title(title);
                        tb.setDv_imgurl(imgurl);
                        tb.setDv_iurl(pdfurl);
                        tb.setDv_mv(mv);
                        db.insertInsp(tb);
                    }
                }

                // The default here is true, so an unset SW_ISNEW still stamps SW_LAST_DDATE with
                // today. The similar check in dwnNewDevData defaults to false.
                if (ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("SW_ISNEW", true)) {
                    SharedPreferences sp = ClassUtils.getSharedPref(this.getApplicationContext());
                    sp.edit().putString("SW_LAST_DDATE", today).apply();
                }
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Runs only with a network, backup turned on ("bsv") and "_pro_sync_1yr_" set. Each of five
     * sections uploads one kind of data under a per-user Firebase node, gated by a non-empty user
     * id and its own change flag. Writes are queued asynchronously. Each change flag is cleared in
     * a success callback, so a section whose writes all fail keeps its flag and is retried on a
     * later sync.
     */
    private void backUpBibleDataFirebase() {
        ClassUtils.showLogger("backUpBibleDataFireBase() entered");
        if (!classUtils.isNetworkAvailable()) {   //no internet access
            return;
        }
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        boolean _pro_sync_1yr = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("_pro_sync_1yr_", false);


        if (ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("bsv", false) && _pro_sync_1yr) {
            String _user_id = ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", "");


            //1. Update Favorites if favorite has changed
            boolean isFavChanged = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("is_fav_changed", false);
            boolean backUpFavs = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("bsvf", false);

            // Favourites also need their own toggle "bsvf" and a pending change. The value saved
            // is the single string from getVerFavStr.
            if (!_user_id.equalsIgnoreCase("") && isFavChanged && backUpFavs) {
                Map<String, Object> values = new HashMap<>();
                values.put("favs", db.getVerFavStr());
                // setValue replaces everything under the user's favourites node with a map whose
                // only key is "favs".
                rootRef.child("devba-favs").child(_user_id).setValue(values).addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void obj) {
                        ClassUtils.showLogger("BackUpBibleDataFirebase() isFavChanged FireData Saved Successfully");
                        classUtils.saveBoolSharedPref("is_fav_changed", false);
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ClassUtils.showLogger("BackUpBibleDataFirebase() isFavChanged FireData Failed: " + e);
                            }
                        });
            }
            //2. Update Diaries
            boolean backUpDiaries = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("bsvv", false);
            boolean isDiaryChanged = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("is_diary_changed", false);

            if (!_user_id.equalsIgnoreCase("") && backUpDiaries && isDiaryChanged) {
                // The SQL `com != ''` is NULL for a NULL com, so only rows with real, non-empty
                // diary text are uploaded.
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM bobsVerses WHERE com != ?", new String[]{""});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                // Firebase keys may not contain '.', so dots become hyphens: a
                                // reference such as A.1.2 is stored under the key A-1-2.
                                String oref = cursor.getString(cursor.getColumnIndex("oref")).replace(".", "-");
                                if (oref.split("-").length > 3) {   //skip references with more than three parts
                                    // Inside a do-while, continue jumps to the loop condition, so
                                    // moveToNext still runs and the cursor advances.
                                    continue;
                                }
                                String com = cursor.getString(cursor.getColumnIndex("com"));
                                Long comm_time = cursor.getLong(cursor.getColumnIndex("comm_time"));
                                BkmModel tb = new BkmModel();
                                tb.setBkm(com);
                                tb.setTs(comm_time);
                                rootRef.child("devba-bkms").child(_user_id).child(oref).setValue(tb).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    public void onSuccess(Void obj) {
                                        ClassUtils.showLogger("BackUpBibleDataFirebase() isDiaryChanged FireData Saved Successfully");
                                        // The flag is cleared by the first row whose write
                                        // succeeds, even if other rows in the same batch fail.
                                        classUtils.saveBoolSharedPref("is_diary_changed", false);
                                    }
                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                ClassUtils.showLogger("BackUpBibleDataFirebase() isDiaryChanged FireData Failed: " + e);
                                            }
                                        });
                            } catch (Exception e) {
                                ClassUtils.showLogger(e);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }

            //3. Update Notes
            boolean backUpNotes = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("bsvn", false);
            boolean isNoteSaved = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("is_noted_saved", false);

            // Every note in the table is re-uploaded whenever the flag is set, each under its
            // myj_nid. Writing to an existing key overwrites that note.
            if (!_user_id.equalsIgnoreCase("") && isNoteSaved && backUpNotes) {
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM _my_jotter_", null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                Note nt = new Note();
                                nt.setNb(cursor.getString(cursor.getColumnIndex("_myj_nbody_")));
                                nt.setNt(cursor.getString(cursor.getColumnIndex("myj_ntitle")));
                                nt.setNd(cursor.getString(cursor.getColumnIndex("_myj_time_")));
                                rootRef.child("devba-notes").child(_user_id).child(cursor.getString(cursor.getColumnIndex("myj_nid"))).setValue(nt).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    public void onSuccess(Void obj) {
                                        ClassUtils.showLogger("BackUpBibleDataFirebase() isNoteSaved FireData Saved Successfully");
                                        classUtils.saveBoolSharedPref("is_noted_saved", false);
                                    }
                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                ClassUtils.showLogger("BackUpBibleDataFirebase() isNoteSaved FireData Failed: " + e);
                                            }
                                        });
                            } catch (Exception e) {
                                ClassUtils.showLogger(e);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }

            //4. Update Highlights
            boolean isHglChanged = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("_hgl_changed_", false);

            // Unlike the other sections, highlights need no toggle of their own: a user id and
            // "_hgl_changed_" are enough.
            if (!_user_id.equals("") && isHglChanged) {
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM bobsVerses WHERE bgcolor != ?", new String[]{""});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                String oref = cursor.getString(cursor.getColumnIndex("oref")).replace(".", "-");
                                if (oref.split("-").length > 3) {   //skip references with more than three parts
                                    continue;
                                }

                                int bgcolor = cursor.getInt(cursor.getColumnIndex("bgcolor"));
                                // A colour of white means the highlight was removed. Writing null
                                // deletes that verse's node from Firebase instead of storing
                                // white.
                                if (bgcolor == Color.WHITE) {
                                    rootRef.child("devba-hgh").child(_user_id).child(oref).setValue(null).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        public void onSuccess(Void obj) {
                                            ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Saved Successfully");
                                            classUtils.saveBoolSharedPref("_hgl_changed_", false);
                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Failed: " + e);
                                                }
                                            });
                                } else {
                                    BkmModel tb = new BkmModel();
                                    // Any other colour is stored as its decimal int in text:
                                    // Color.YELLOW, 0xFFFFFF00, is saved as "-256".
                                    tb.setCr(bgcolor + "");
                                    rootRef.child("devba-hgh").child(_user_id).child(oref).setValue(tb).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        public void onSuccess(Void obj) {
                                            ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Saved Successfully");
                                            classUtils.saveBoolSharedPref("_hgl_changed_", false);
                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    ClassUtils.showLogger("BackUpBibleDataFirebase() isHglChanged FireData Failed: " + e);
                                                }
                                            });
                                }
                            } catch (Exception e) {
                                ClassUtils.showLogger(e);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }

            //Update Devotions
            boolean isDevSaved = ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("_is_dev_saved", false);
            if (!_user_id.equalsIgnoreCase("") && isDevSaved) {
                // Uploads each devotion marked saved locally, keyed by its dv_did. A failure on
                // one row is caught per row and does not stop the loop.
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT  * FROM swdev WHERE dv_saved=1", null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                SwDevotionalTable tb = new SwDevotionalTable();
                                db.setSwDev(cursor, tb);
                                String vr = tb.getDv_did();
                                // The id is cleared after being read, because it already serves as
                                // the node key.
                                tb.setDv_did(null);

                                rootRef.child("devba-devs").child(_user_id).child(vr).setValue(tb).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    public void onSuccess(Void obj) {
                                        ClassUtils.showLogger("BackUpBibleDataFirebase() isDevSaved FireData Saved Successfully");
                                    }
                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                ClassUtils.showLogger("BackUpBibleDataFirebase() isDevSaved FireData Failed: " + e);
                                            }
                                        });
                            } catch (Exception e) {
                                ClassUtils.showLogger(e);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }

            // Written as soon as the writes are queued, not when they finish. These values are the
            // opposite of what enableSyncIfDue writes when it marks a sync due.
            classUtils.saveBoolSharedPref("_app_sync_", false);
            classUtils.saveIntSharedPref("_app_sync_cnt_", 1);
            classUtils.saveBoolSharedPref("_is_dev_saved", false);
        }
    }

    /**
     * Backs up favourites, diaries and notes to the web endpoint instead of Firebase, one
     * synchronous request each. "bsv" defaults to true here, while backUpBibleDataFirebase
     * defaults it to false. A logged-in user id is required.
     */
    private void backUpUserData() {
        if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsv", true)
                && !ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getString("_log_userid_", "").equals("")) {
            try {
                urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext())
                        .getString(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""), ""));
                //1. Update Favorites
                if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsvf", false)
                        && ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("is_fav_changed", false)) {
                    try {
                        urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                        // urlBeginSet is called again because the previous call's connection
                        // cannot carry a second request.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("opt", "bckpFavs")
                                .appendQueryParameter("favs", db.getVerFavStr())
                                .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                                .appendQueryParameter("swid", classUtils.getAppId());
                        String query = builder.build().getEncodedQuery();
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        int responseCode = connection.getResponseCode();
                        StringBuilder sb = new StringBuilder("");
                        String result = null;

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String line;
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            result = sb.toString();
                            if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                                try {
                                    if (!result.equals("0")) {
                                        ClassUtils.showLogger("bckpUpUserData Successful");
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }
                }

                //2. Update Diaries
                if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsvv", false)
                        && ClassUtils.getSharedPref(this.getApplicationContext()).getBoolean("is_diary_changed", false)) {
                    try {
                        urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("opt", "bckpDiary")
                                .appendQueryParameter("diaryJson", db.getVerDairyJson())
                                .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                                .appendQueryParameter("swid", classUtils.getAppId());
                        String query = builder.build().getEncodedQuery();
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        int responseCode = connection.getResponseCode();
                        StringBuilder sb = new StringBuilder("");
                        String result = null;

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String line;
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            result = sb.toString();

                            if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                                try {
                                    if (result.equals("1")) {
                                        ClassUtils.showLogger("bckpDiaries Successful");
                                        classUtils.saveBoolSharedPref("is_diary_changed", false);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }
                }

                //3. Update Notes
                if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsvn", false)) {
                    String json = ClassUtils.getSharedPref(this.getApplicationContext()).getString("MY_NOTES", "");
                    try {
                        urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("opt", "bckpNotes")
                                .appendQueryParameter("notes", json)
                                .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                                .appendQueryParameter("swid", classUtils.getAppId());
                        String query = builder.build().getEncodedQuery();
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        int responseCode = connection.getResponseCode();
                        StringBuilder sb = new StringBuilder("");
                        String result = null;

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String line;
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            result = sb.toString();
                            ClassUtils.showLogger("BackgroundServ() bckpNote  ***      " + result);

                            if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                                try {
                                    if (result.equals("1")) {
                                        // Setting this to true arms the notes section of
                                        // backUpBibleDataFirebase, which clears it after its first
                                        // successful write.
                                        classUtils.saveBoolSharedPref("is_noted_saved", true);
                                        ClassUtils.showLogger("bckpNotes Successful");
                                    }

                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }
                }

            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }
        }
    }

    /**
     * Restores favourites, diaries and notes in three requests in that order, each in its own try.
     * A failure in one does not stop the next. Local rows are only updated, never inserted, so a
     * returned reference with no matching oref row changes nothing.
     */
    private void restoreUserData() {
        if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsv", true)
                && !ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getString("_log_userid_", "").equals("")) {
            try {
                urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext())
                        .getString(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""), ""));
                try {
                    urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("opt", "resFavs")
                            .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                            .appendQueryParameter("swid", classUtils.getAppId());
                    String query = builder.build().getEncodedQuery();
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    StringBuilder sb = new StringBuilder("");
                    String result = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        result = sb.toString();

                        if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>") && !result.equals("0")) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                JSONArray jSonArr = jObj.getJSONArray("devbfavs");

                                for (int i = 0; i < jSonArr.length(); i++) {
                                    JSONObject obj;
                                    try {
                                        obj = jSonArr.getJSONObject(i);
                                        // Here the per-item catch covers getString too, so one
                                        // malformed entry skips only itself.
                                        String fver = obj.getString("fver");
                                        //save to database
                                        ContentValues values = new ContentValues();
                                        SQLiteDatabase database = db.getWritableDatabase();
                                        values.put("oref", fver);
                                        values.put("isfav", "1");
                                        //2. update database
                                        database.update("bobsVerses", values, "oref=?", new String[]{fver});
                                        values.clear();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception ex) {
                                ClassUtils.showLogger(ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ClassUtils.showLogger(ex);
                }

                try {
                    urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("opt", "resDiary")
                            .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                            .appendQueryParameter("swid", classUtils.getAppId());
                    String query = builder.build().getEncodedQuery();
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    StringBuilder sb = new StringBuilder("");
                    String result = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        result = sb.toString();

                        if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>") && !result.equals("0")) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                JSONArray jSonArr = jObj.getJSONArray("devbdiary");

                                for (int i = 0; i < jSonArr.length(); i++) {
                                    JSONObject obj;
                                    try {
                                        obj = jSonArr.getJSONObject(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    // In the diary loop, getString sits outside the per-item
                                    // catch. A missing key ends the remaining items through the
                                    // outer catch.
                                    String fver = obj.getString("fver");
                                    String dry = obj.getString("dry");
                                    //save to database
                                    ContentValues values = new ContentValues();
                                    SQLiteDatabase database = db.getWritableDatabase();
                                    values.put("oref", fver);
                                    values.put("com", dry);
                                    database.update("bobsVerses", values, "oref=?", new String[]{fver});
                                    values.clear();
                                }

                            } catch (Exception ex) {
                                ClassUtils.showLogger(ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ClassUtils.showLogger(ex);
                }


                try {
                    urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_url_", ""));
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("opt", "resNotes")
                            .appendQueryParameter("fbid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", ""))
                            .appendQueryParameter("swid", classUtils.getAppId());
                    String query = builder.build().getEncodedQuery();
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    StringBuilder sb = new StringBuilder("");
                    String result = null;

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        result = sb.toString();
                        // This return leaves the whole method, which is harmless here because
                        // notes are the last step.
                        if (result.equalsIgnoreCase("") || result.contains("<head>") || result.contains("<html>")) {
                            return;
                        }

                        try {
                            // The raw reply body is stored as the notes JSON unless it is "0" or
                            // contains "Oops".
                            if (!result.equals("0") && !result.contains("Oops")) {
                                classUtils.saveStrSharedPref("MY_NOTES", result);
                                ClassUtils.showLogger("resNotes Successful");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ClassUtils.showLogger(ex);
                }

            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }
        }

    }

    /**
     * First sends the profile through updUserData, then asks "_web_url_" for the newest version,
     * and finally sends queued birthday wishes. That last step runs even if the version check
     * failed. This request takes "swid" from the "_APP_ID_" preference, while others call
     * getAppId.
     */
    private void chk4Update() {
        updUserData();

        try {
            urlBeginSet(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_web_url_", ""));
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("opt", "chkVer")
                    .appendQueryParameter("pkgName", classUtils.getAppPackageName())
                    .appendQueryParameter("curVer", "" + classUtils.getAppVersionCode())
                    .appendQueryParameter("swid", ClassUtils.getSharedPref(this.getApplicationContext()).getString("_APP_ID_", ""));

            String query = builder.build().getEncodedQuery();
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            StringBuilder sb = new StringBuilder("");
            String result = null;
            ClassUtils.showLogger("   URL RESP SYNC  ***       " + connection.getResponseMessage());

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
                ClassUtils.showLogger("CHK4UPDATE  ***      " + result);

                // The reply is split on "%%" into version code, feature text and three optional
                // values. For the reply "120%%Dark mode" with an installed code of 110, the code
                // and text are saved, 120 > 110 raises both update flags and sets the message, and
                // res[2] throws into the empty inner catch.
                if (!result.equalsIgnoreCase("") && !result.contains("<head>") && !result.contains("<html>")) {
                    try {
                        String[] res = result.split("%%");
                        // _NVERCODE is saved before res[1] is read. A reply with no "%%" therefore
                        // stores the code, then throws to the outer catch without setting any
                        // update flag. A non-numeric code also ends there, at parseInt.
                        classUtils.saveStrSharedPref("_NVERCODE", res[0]);
                        classUtils.saveStrSharedPref("_NVERFEAT", res[1]);
                        int cVCode = classUtils.getAppVersionCode();
                        int nVCode = Integer.parseInt(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_NVERCODE", "0"));
                        ClassUtils.showLogger("cVCode: " + cVCode + "      nVCode: " + nVCode);

                        if (nVCode > cVCode) {
                            classUtils.saveBoolSharedPref("_app_upd_avail_", true);
                            classUtils.saveBoolSharedPref("_upd_avail_", true);
                            classUtils.saveStrSharedPref("_upd_survey_msg_", "UPDATE: You are using an older version of " + getString(R.string.app_name)
                                    + ". Update to the lastest version of " + getString(R.string.app_name) + " for new features and fixes e.g. "
                                    + ClassUtils.getSharedPref(this.getApplicationContext()).getString("_NVERFEAT", ""));
                        }

                        // Kept in its own try so that missing trailing parts do not undo the
                        // version result already saved above.
                        try {
                            classUtils.saveStrSharedPref("upd_bred", res[2]);   //bible reading
                            classUtils.saveStrSharedPref("_upd_dev_", res[3]);   //devotion
                            classUtils.saveStrSharedPref("_upd_bdq_", res[4]);   //daily bible quotes update
                        } catch (Exception ex) {
                        }

                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }
                }
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }

        sendBirthPost();
    }

    /**
     * Streams the file named by the "_dbs_url_" preference to local storage in 1024-byte chunks.
     * The connection is instrumented by Firebase Performance. An IOException at any point is
     * printed and the remaining steps are skipped.
     */
    private void downloadFile() {
        try {
            URL url = new URL(ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getString("_dbs_url_", ""));
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream("/sdcard/BarcodeScanner-debug.apk");

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // total is a long, so total * 100 does not overflow for large files. With 512 of
                // 2048 bytes read, the percentage is 25.
                total += count;
                // publishing the progress....
                Bundle resultData = new Bundle();
                resultData.putInt("afloated.prog_meter", (int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bundle resultData = new Bundle();
        resultData.putInt("afloated.prog_meter", 100);
    }

    /**
     * Fills each installed BibleVerseWidget with a verse from getWidgetText whose first " - " part
     * is not yet in ClassUtils.widgetArrList. Text taps open the reading screen at that verse, and
     * the share, settings and background views launch their own activities. getWidgetText is
     * expected to return at least five " - " separated parts, the last three parsed as ints. A
     * shorter or non-numeric value throws into the catch and stops the remaining widgets.
     */
    private void updateWidget() {
        try {
            Context context = getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BibleVerseWidget.class));
            db = SwSqliteDb.getInstance(context.getApplicationContext());
            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.hs_layout);

                //pick a verse that has not been shown yet
                String widgetText;
                String[] parts;
                // The loop ends only once getWidgetText returns a first part not already in the
                // shared list. The chosen part is added, so later refreshes move on to other
                // verses.
                do {
                    widgetText = db.getWidgetText();
                    parts = widgetText.split(" - ");
                } while (ClassUtils.widgetArrList.contains(parts[0]));
                ClassUtils.widgetArrList.add(parts[0]);

                views.setTextViewText(R.id.bTxt, parts[0] + " - " + parts[1]);
                // Length is measured on the whole returned string, extra parts included, and 50 or
                // more characters get the smaller text size.
                if (widgetText.length() >= 50) {
                    views.setFloat(R.id.bTxt, "setTextSize", 18.0F);
                } else {
                    views.setFloat(R.id.bTxt, "setTextSize", 20.0F);
                }
                views.setTextColor(R.id.bTxt, ClassUtils.getSharedPref(getApplicationContext()).getInt("FCOLOR", Color.RED));

                Intent readIntent = new Intent(context, ReadBibActivity.class);
                readIntent.putExtra("searchbible", true);
                readIntent.putExtra(ReadBibActivity.BKID, Integer.parseInt(parts[2]));
                readIntent.putExtra(ReadBibActivity.CHID, Integer.parseInt(parts[3]));
                readIntent.putExtra(ReadBibActivity.VRID, Integer.parseInt(parts[4]));
                // Extras do not count when PendingIntents are matched. These four differ by target
                // activity or action, so request code 0 does not make them replace one another.
                views.setOnClickPendingIntent(R.id.bTxt, PendingIntent.getActivity(context.getApplicationContext(), 0, readIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent shareIntent = new Intent(context, MainActivity.class);
                shareIntent.setAction("shareVerse");
                shareIntent.putExtra("verse", widgetText);
                views.setOnClickPendingIntent(R.id.bShare, PendingIntent.getActivity(context.getApplicationContext(), 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent settingsIntent = new Intent(context, SettingsActivity.class);
                settingsIntent.setAction("showSetting");
                views.setOnClickPendingIntent(R.id.bSet, PendingIntent.getActivity(context.getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent mainIntent = new Intent(context, MainActivity.class);
                views.setOnClickPendingIntent(R.id.hsLayout, PendingIntent.getActivity(context.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                appWidgetManager.updateAppWidget(appWidgetId, views);

                // Sent once per widget id inside the loop, each time carrying the full id array.
                Intent updateIntent = new Intent(context, BibleVerseWidget.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(updateIntent);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Prepares a fresh POST connection for the next request. An empty argument falls back to
     * "_web_url_". A null argument throws NullPointerException, which is not an IOException, so it
     * reaches the caller's catch. getOutputStream opens the connection, and the writer encodes the
     * body as UTF-8. An IOException is swallowed and every field keeps its previous value.
     */
    private void urlBeginSet(@Nullable String url1) {
        try {
            if (url1.isEmpty()) {
                url = new URL(ClassUtils.getSharedPref(this.getApplicationContext()).getString("_web_url_", ""));
            } else {
                url = new URL(url1);
            }

            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        } catch (IOException ex) {
        }
    }

    /**
     * With "bnots" on (the default), it queues immediate "_ltdayverse_" work, then sets a one-shot
     * exact alarm for the next 06:15 (request code 101) and records "isNotsOn". At 07:00 that is
     * tomorrow's 06:15, and at 05:00 it is today's. With "bnots" off, it cancels the PendingIntent
     * built with the same action, component and code, and clears "isNotsOn".
     */
    public void setTvAlarm() {
        ClassUtils.showLogger("setTvAlarm() Entered 1");
        try {
            if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bnots", true)) {
                Intent intent = new Intent(BackGroundService.this.getApplicationContext(), AlarmJobIntentService.class);
                intent.setAction("_ltdayverse_");
                AlarmJobIntentService.enqueueWork(BackGroundService.this.getApplicationContext(), intent);
                String dtime = "06:15";

                ClassUtils.showLogger("setTvAlarm() Entered 2\tdtime: " + dtime);
                String[] time = dtime.split(":");

                Calendar alarmTime = Calendar.getInstance();    //Get the current day
                Calendar now = (Calendar) alarmTime.clone();
                alarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                alarmTime.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                alarmTime.set(Calendar.SECOND, 0);
                alarmTime.set(Calendar.MILLISECOND, 0);

                if (alarmTime.compareTo(now) < 0) { //it's before current'
                    alarmTime.add(Calendar.DATE, 1);
                }

                Intent jobIntent = new Intent(BackGroundService.this.getApplicationContext(), MyReceiver.class);
                jobIntent.setAction("_ltdayverse_");

                PendingIntent launch = PendingIntent.getBroadcast(BackGroundService.this.getApplicationContext(), 101, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) BackGroundService.this.getApplicationContext().getSystemService(ALARM_SERVICE);

                // From API 23 setExactAndAllowWhileIdle fires even in Doze. From API 19 plain set
                // became inexact, so setExact is needed there. Older versions treat set as exact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), launch);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), launch);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), launch);
                }
                classUtils.saveBoolSharedPref("isNotsOn", true);
            } else {
                Intent jobIntent = new Intent(BackGroundService.this.getApplicationContext(), MyReceiver.class);
                jobIntent.setAction("_ltdayverse_");
                PendingIntent launch = PendingIntent.getBroadcast(BackGroundService.this.getApplicationContext(), 101, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) BackGroundService.this.getApplicationContext().getSystemService(ALARM_SERVICE);
                am.cancel(launch);
                classUtils.saveBoolSharedPref("isNotsOn", false);
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * With "bstart" on, it queues immediate "_launch_app" work and sets a daily repeating alarm at
     * the "bstartm" time, which defaults to "06:00". With it off, it cancels that alarm. The
     * stored time must be "H:mm" or "HH:mm". A value without ":" or with non-digits throws in
     * split indexing or parseInt, so nothing is scheduled and the error is logged.
     */
    public void setLaunchAlarm() {
        Calendar alarmTime;

        try {
            if (ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bstart", false)) {
                Intent intent = new Intent(BackGroundService.this.getApplicationContext(), AlarmJobIntentService.class);
                intent.setAction("_launch_app");
                AlarmJobIntentService.enqueueWork(BackGroundService.this.getApplicationContext(), intent);
                String dtime = ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getString("bstartm", "06:00");

                String[] time = dtime.split(":");

                alarmTime = Calendar.getInstance();    //Get the current day
                Calendar now = (Calendar) alarmTime.clone();
                alarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                alarmTime.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                alarmTime.set(Calendar.SECOND, 0);
                alarmTime.set(Calendar.MILLISECOND, 0);
                if (alarmTime.compareTo(now) < 0)  //it's before current'
                {
                    alarmTime.add(Calendar.DATE, 1);
                }

                Intent jobIntent = new Intent(BackGroundService.this.getApplicationContext(), MyReceiver.class);
                jobIntent.setAction("_launch_app");

                // This uses request code 0 like the birthday alarm, but its own action keeps the
                // two alarms separate.
                PendingIntent launch = PendingIntent.getBroadcast(BackGroundService.this.getApplicationContext(), 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) BackGroundService.this.getApplicationContext().getSystemService(ALARM_SERVICE);

                am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, launch);

            } else {
                Intent jobIntent = new Intent(BackGroundService.this.getApplicationContext(), MyReceiver.class);
                jobIntent.setAction("_launch_app");
                PendingIntent launch = PendingIntent.getBroadcast(BackGroundService.this.getApplicationContext(), 0, jobIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) BackGroundService.this.getApplicationContext().getSystemService(ALARM_SERVICE);
                am.cancel(launch);
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * Refreshes the local daily-quote table from Firebase without blocking. The updates arrive in
     * callbacks after this method returns.
     */
    private void updateBdq() {
        ClassUtils.showLogger("updateBdq Entered....");
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        //downloading daily bible quotes from firebase
        for (int i = 1; i < 367; i++) {
            // Keys "1" to "366" cover every day of a leap year. Each node is read once.
            rootRef.child("devb-bdq").child("" + i).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    SQLiteDatabase database = null;
                    try {
                        // A missing node yields null here. The setId call then throws, and the
                        // catch logs it.
                        QuoteModel post = dataSnapshot.getValue(QuoteModel.class);
                        post.setId(dataSnapshot.getKey());
                        ClassUtils.showLogger("updateBdq....  " + post.toString());

                        ContentValues values = new ContentValues();
                        database = db.getWritableDatabase();
                        values.put("bid", post.getB());
                        values.put("cid", post.getC());
                        values.put("vnum", post.getV());
                        //2. update database
                        int cnt = database.update("_quo_", values, "_id_=?", new String[]{post.getId()});
                        if (cnt > 0)
                            ClassUtils.showLogger("Daily Quote Update Successfully. dy: " + post.getId());
                        else
                            ClassUtils.showLogger("Daily Quote Update Failed. dy: " + post.getId());
                    } catch (Exception e) {
                        ClassUtils.showLogger(e);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    ClassUtils.showLogger("updateBdq  error: " + databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Reads a comma-separated list of devotion ids from "_dev_art_ind_" and copies each one's
     * fields from Firebase node "devba-devsdb/<id>" into the local swdev row with that _id_. An
     * empty value or the literal "null" stops before any read.
     */
    private void updateDev() {
        ClassUtils.showLogger("updateDev Entered....");
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        String devArt = ClassUtils.getSharedPref(this.getApplicationContext()).getString("_dev_art_ind_", "");
        // The single | evaluates both comparisons, which is harmless because neither has side
        // effects.
        if (devArt.equals("") | devArt.equals("null")) {
            return;
        }
        String[] arts = devArt.split(",");
        String userId = ClassUtils.getSharedPref(this.getApplicationContext()).getString("_log_userid_", "");

        for (String article : arts) {
            ClassUtils.showLogger("updateDev Entered....\tdevArt: " + article + "\tuserId: " + userId);
            // Only all-digit entries are fetched: from "12,ab, 15" only 12 is read, because "ab"
            // has letters and " 15" has a leading space.
            if (TextUtils.isDigitsOnly(article)) {
                rootRef.child("devba-devsdb").child(article).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        SwDevotionalTable post = dataSnapshot.getValue(SwDevotionalTable.class);
                        ContentValues values = new ContentValues();
                        SQLiteDatabase database = null;
                        try {
                            database = db.getWritableDatabase();
                            values.put("dv_body", post.getDv_body());
                            values.put("dv_text", post.getDv_text());
                            values.put("dv_title", post.getDv_title());
                            values.put("dv_mins", post.getDv_mins());
                            values.put("dv_mv", post.getDv_mv());
                            values.put("dv_prayer", post.getDv_prayer());
                            values.put("dv_imgurl", post.getDv_imgurl());
                            //2. update database
                            int cnt = database.update("swdev", values, "_id_=?", new String[]{article});
                            if (cnt > 0)
                                ClassUtils.showLogger("Devotion Update Successfully. dy: " + article);
                            else
                                classUtils.showToast("Devotion Update Failed. dy: " + article);
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        ClassUtils.showLogger("updateDev  error: " + databaseError.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Publishes every local swdev row, in _id_ order, to Firebase under "devba-devsdb/<_id_>".
     * That is the node updateDev later reads back. Each row is a separate asynchronous write, and
     * a failure on one row is logged without stopping the loop.
     */
    private void crFireBaseDev() {
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT  * FROM swdev ORDER BY _id_ ASC", null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // Ends through the non-short-circuit &. On the last row isAfterLast is false and
                // moveToNext returns false, so the condition fails and the loop stops.
                do {
                    // A one-element array lets the anonymous listeners increment it, because
                    // captured locals must be effectively final. It is recreated per row, so each
                    // row's log line reports 1.
                    final int[] i = {0};
                    try {
                        SwDevotionalTable tb = new SwDevotionalTable();
                        tb.setDv_did(cursor.getString(cursor.getColumnIndex("dv_did")));
                        tb.setDv_mins(cursor.getString(cursor.getColumnIndex("dv_mins")));
                        tb.setDv_body(cursor.getString(cursor.getColumnIndex("dv_body")));
                        tb.setDv_title(cursor.getString(cursor.getColumnIndex("dv_title")));
                        tb.setDv_text(cursor.getString(cursor.getColumnIndex("dv_text")));
                        tb.setDv_mv(cursor.getString(cursor.getColumnIndex("dv_mv")));
                        tb.setDv_prayer(cursor.getString(cursor.getColumnIndex("dv_prayer")));
                        tb.setDv_imgurl(cursor.getString(cursor.getColumnIndex("dv_imgurl")));
                        String vr = cursor.getInt(cursor.getColumnIndex("_id_")) + "";
                        ClassUtils.showLogger("updateDev() Entered... 3 vr: " + vr);

                        rootRef.child("devba-devsdb").child(vr).setValue(tb.toMap()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            public void onSuccess(Void obj) {
                                ClassUtils.showLogger(++i[0] + " updateDev() FireData Saved Successfully");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ClassUtils.showLogger(++i[0] + " updateDev() FireData Failed: " + e);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        ClassUtils.showLogger(e);
                    }
                } while (!cursor.isAfterLast() & cursor.moveToNext());
            }
        }
        cursor.close();
    }

    /**
     * Publishes each _quo_ row as a map with keys b, c and v under "devb-bdq/<_id_>". That is the
     * shape updateBdq reads back into QuoteModel.
     */
    private void crFireBaseBdq() {
        ClassUtils.showLogger("crFireBaseBdq() Entered... 1");
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT  * FROM _quo_ ORDER BY _id_ ASC", null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    final int[] i = {0};
                    try {
                        ClassUtils.showLogger("crFireBaseBdq() Entered... 2");
                        String bookid = cursor.getString(cursor.getColumnIndex("bid"));
                        String chapid = cursor.getString(cursor.getColumnIndex("cid"));
                        String vernum = cursor.getString(cursor.getColumnIndex("vnum"));

                        Map<String, String> entry = new HashMap<>();
                        entry.put("b", bookid);
                        entry.put("c", chapid);
                        entry.put("v", vernum);
                        String vr = cursor.getInt(cursor.getColumnIndex("_id_")) + "";
                        ClassUtils.showLogger("crFireBaseBdq() Entered... 3 vr: " + vr);

                        rootRef.child("devb-bdq").child(vr).setValue(entry).addOnSuccessListener(new OnSuccessListener<Void>() {
                            public void onSuccess(Void obj) {
                                ClassUtils.showLogger(++i[0] + " crFireBaseBdq() FireData Saved Successfully");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                ClassUtils.showLogger(++i[0] + " crFireBaseBdq() FireData Failed: " + e);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        ClassUtils.showLogger(e);
                    }
                } while (!cursor.isAfterLast() & cursor.moveToNext());
            }
        }
        cursor.close();
    }

    /**
     * Splits the verse table into consecutive ranges, one per day of the current year, and logs
     * each range with its OSIS references. The ranges are collected in a local list.
     */
    private void genBibleReading() {
        int verseCnt = db.getTableCount("bobsVerses");
        ClassUtils.showLogger("ENTERED genBibleReading()   " + verseCnt);
        int it = 0, ac = 1, verse = 0;

        List<String> vr = new ArrayList<>();
        if (isLeapYear()) {
            // The division is integer, so it truncates before Math.round sees the value. 36500
            // verses in a 365-day year give 100 exactly, and 36600 in a 366-day year also give
            // 100.
            verse = Math.round(verseCnt / 366);
        } else {
            verse = Math.round(verseCnt / 365);
        }

        while (true) {
            // Ranges include both ends, so each covers verse + 1 rows. With verse 100 the ranges
            // are 1 - 101, 102 - 202 and so on. For 36500 verses that makes 362 ranges, the last
            // clipped to end at 36500.
            int end = ac + verse;
            // The clip also handles tiny tables. With 0 verses the only range is "1 - 0", and the
            // method returns at once.
            if (end > verseCnt) {
                end = verseCnt;
            }
            it += 1;
            ClassUtils.showLogger(it + "   From:  " + ac + "(" + db.getVerseOsisRef("" + ac) + ")   To:  "
                    + end + "(" + db.getVerseOsisRef("" + end) + ")");
            vr.add(ac + " - " + end);
            if (end >= verseCnt) {
                return;
            }
            ac = end + 1;
        }
    }

    /**
     * Asks the default Calendar for the current year's maximum DAY_OF_YEAR. A result of 366 means
     * a leap year.
     */
    public static boolean isLeapYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int daysInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        //check if year has 366 days, therefore a leap year
        return daysInYear > 365;
    }

    /**
     * Marks a backup as due when both backup preferences are on. It writes the flags that
     * backUpBibleDataFirebase later resets. A missing "_last_rest_time_" defaults to 0, so the
     * difference is the whole current epoch time in hours, which is well within int range.
     */
    public void enableSyncIfDue() {
        boolean autosync = ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("bsv", false);
        boolean synced1yr = ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getBoolean("_pro_sync_1yr_", false);
        long lastSyncTime = ClassUtils.getSharedPref(BackGroundService.this.getApplicationContext()).getLong("_last_rest_time_", 0);
        long now = System.currentTimeMillis();
        long diffMillis = now - lastSyncTime;
        // Dividing the milliseconds by HOUR_IN_MILLIS gives whole hours, e.g. 7,200,000 ms
        // is 2. Integer division truncates toward zero, so a saved time less than an hour in the
        // future still gives 0.
        int diffHrs = (int) (diffMillis / DateUtils.HOUR_IN_MILLIS);

        ClassUtils.showLogger("diffHr: " + diffHrs);
        if (autosync && synced1yr) {
            // Holds for any stored time in the past. It fails only when the stored time lies at
            // least a full hour in the future.
            if (diffHrs >= 0) {
                classUtils.saveBoolSharedPref("_app_sync_", true);
                classUtils.saveIntSharedPref("_app_sync_cnt_", 0);
            }
        }
    }

    /**
     * Loads quote references from a text stream into the _quo_ table, one "reference - text" line
     * at a time. Lines without " - " are skipped, and so are references containing "-", such as
     * verse ranges. Reading stops after 368 successful inserts.
     */
    private void fillWordMap(InputStream input) throws IOException {
        ClassUtils.showLogger("ENTERED fillWordMap()");
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
        String line = null;
        List<String> words = new ArrayList<String>();
        int cnt = 0;
        while ((line = reader.readLine()) != null) {
            String p = "", q = "";
            try {
                p = line.split(" - ")[0].trim();
                q = line.split(" - ")[1].trim();
            } catch (Exception e) {
                continue;
            }

            if (p.contains("-")) continue;
            String bookid = "", cnumid = "", verid = "";
            // A two-token reference is "Book C:V", and anything else treats the first two tokens
            // as the book name. "Name 3:16" gives book "Name", chapter 3 and verse 16, while "1
            // Name 2:5" gives book "1 Name". A reference with no ":" makes b[1] throw out of the
            // method, skipping the remaining lines and the close below.
            String[] a = p.split(" ");
            if (a.length == 2) {
                bookid = a[0];
                String[] b = a[1].split(":");
                cnumid = b[0];
                verid = b[1];
            } else {
                bookid = a[0] + " " + a[1];
                String[] b = a[2].split(":");
                cnumid = b[0];
                verid = b[1];
            }

            ContentValues values = new ContentValues();
            // The book name is turned into its numeric id by the database helper before the row is
            // stored.
            values.put("bid", db.getBookId(bookid));
            values.put("cid", cnumid);
            values.put("vnum", verid);
            SQLiteDatabase dbase = db.getWritableDatabase();
            long insr = dbase.insert("_quo_", null, values);
            // insert returns -1 on failure and row ids start at 1, so only real inserts count
            // toward the limit.
            if (insr > 0) {
                cnt += 1;
                ClassUtils.showLogger("Insertion Good:  " + cnt);
            }
            if (cnt == 368) break;
        }
        input.close();
    }

}
