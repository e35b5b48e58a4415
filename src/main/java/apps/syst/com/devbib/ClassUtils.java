/*
 * Builds one shared helper instance around the application context and, on every getInstance call,
 * reloads the default translation column and fills the static translation lists if they are still
 * empty. Preference writes use apply, so they are saved in the background. The ad methods share
 * the pref "_pro_ver_" and one cached interstitial: requestNewInterstitial loads it and showAds
 * shows it, then drops it. The other helpers build dialogs, intents, toasts and date or size
 * values on request. The only state they keep between calls is the install id and the
 * book-division map that searchFilter reads from the database once.
 */
package apps.syst.com.devbib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: preferences, logging, messages, sharing, ads and the lists of
 * translations. One instance holds the application context.
 */
public class ClassUtils {

    /**
     * Tag used by the logging overloads that take no tag of their own.
     */
    private static final String TAG = "DevBib";
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Packages whose presence alone makes isAdBlockerFound report true.
     */
    private static final String[] AD_BLOCKER_PACKAGES = {"org.adaway", "com.adguard.android", "org.blokada.fem.fdroid"};
    /**
     * Substrings looked for in the uncommented lines of the hosts file.
     */
    private static final String[] AD_HOSTS = {"doubleclick.net", "googlesyndication.com", "googleadservices.com", "admob"};

    /** The verse column of the default translation; the pref "def_bib" holds the user's choice. */
    public static String _DEF_BIB_SET_ = SwSqliteDb.kjvVerseTxt;
    /** Translations the user chose to show (the part of each "bselver" entry before "_"). */
    public static ArrayList<String> verArrList = new ArrayList<>();
    /** Translations withdrawn from the app (pref "_vers_appv_", split on "#"). */
    public static ArrayList<String> appvArrList = new ArrayList<>();
    /** References already shown on a widget in this process. */
    public static ArrayList<String> widgetArrList = new ArrayList<>();
    /** The highlight palette; white clears a highlight. */
    public static ArrayList<String> customColorList = new ArrayList<>(Arrays.asList(
            "#FFF59D", "#A5D6A7", "#90CAF9", "#F48FB1", "#FFCC80", "#CE93D8", "#FFFFFF"));
    /**
     * Resolved once, when the class is initialized.
     */
    public static String DWN_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    /**
     * Created lazily by getInstance under the class lock; the constructor stays public, so other
     * instances can exist beside it.
     */
    private static ClassUtils sInstance;

    /**
     * The application context when there is one, so the instance does not keep an Activity alive
     * past its screen.
     */
    private final Context context;
    /**
     * Bound to the main looper, so every toast posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The loaded interstitial waiting to be shown. It is null while none is loaded, which lets
     * requestNewInterstitial start a new load.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Maps book id to division name. It is filled from the books table on the first searchFilter
     * call with a named division and kept for the instance's life.
     */
    private Map<Integer, String> bookDivisions;

    public ClassUtils(Context context) {
        // Falls back to the given context only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized, so two threads calling at once still create one instance; later calls reuse it
     * and their context argument is not stored.
     */
    public static synchronized ClassUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClassUtils(context);
        }
        SharedPreferences pref = getSharedPref(sInstance.context);
        // Reloaded on every call, so a translation newly chosen in settings takes effect the next
        // time any screen asks for the instance.
        _DEF_BIB_SET_ = pref.getString(SwSqliteDb.WH_BIB_SET, SwSqliteDb.kjvVerseTxt);
        // Filled only while empty, so later changes to "bselver" do not reach the list unless it
        // is cleared. Each entry keeps the text before its first underscore, e.g. "abc_Name"
        // becomes "abc".
        if (verArrList.isEmpty()) {
            Set<String> chosen = pref.getStringSet("bselver", null);
            if (chosen != null) {
                for (String ver : chosen) {
                    verArrList.add(ver.split("_")[0]);
                }
            }
        }
        if (appvArrList.isEmpty()) {
            // An empty pref splits into one empty string, which the isEmpty check skips; "a##b"
            // yields a and b.
            for (String ver : pref.getString("_vers_appv_", "").split("#")) {
                if (!ver.isEmpty()) {
                    appvArrList.add(ver);
                }
            }
        }
        return sInstance;
    }

    public static SharedPreferences getSharedPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void showLogger(String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void showLogger(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showLogger(Throwable t) {
        // Logs at error level with the stack trace; a throwable without a message logs the text
        // "null".
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public void saveBoolSharedPref(String key, boolean value) {
        // apply returns at once and writes to disk later; reads through the same preferences see
        // the new value right away.
        getSharedPref(context).edit().putBoolean(key, value).apply();
    }

    public void saveStrSharedPref(String key, String value) {
        getSharedPref(context).edit().putString(key, value).apply();
    }

    public void saveIntSharedPref(String key, int value) {
        getSharedPref(context).edit().putInt(key, value).apply();
    }

    public void saveLongSharedPref(String key, long value) {
        getSharedPref(context).edit().putLong(key, value).apply();
    }

    /** Shows a toast; callable from any thread. */
    public void showToast(String msg) {
        mainHandler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public void showSnack(String msg, View view) {
        // With no view to anchor a snackbar, falls back to a toast.
        if (view == null) {
            showToast(msg);
            return;
        }
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    public void clickSound() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When the audio service is absent, no sound plays.
        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // Connected means the active network is up, as reported by the older NetworkInfo API.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** This install's id, made once and kept in the pref "_APP_ID_". */
    public String getAppId() {
        String appId = getSharedPref(context).getString("_APP_ID_", "");
        // The first call on a fresh install, or after the preferences are cleared, stores a random
        // UUID; later calls return the same one.
        if (appId.isEmpty()) {
            appId = UUID.randomUUID().toString();
            saveStrSharedPref("_APP_ID_", appId);
        }
        return appId;
    }

    public String getAppPackageName() {
        return context.getPackageName();
    }

    public int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 here, and the empty string in getAppVersionName, stand for package info that could not
        // be read.
        return info == null ? 0 : info.versionCode;
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            // Looks up this app's own package; a NameNotFoundException is logged and turned into
            // null for the getters above.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            showLogger(e);
            return null;
        }
    }

    public int getNoteSmalIcon() {
        return R.mipmap.ic_launcher;
    }

    public Bitmap getNoteLargIcon() {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    private boolean isProVersion() {
        // Absent means false, so ads are shown until the flag is saved as true.
        return getSharedPref(context).getBoolean("_pro_ver_", false);
    }

    /** Loads a banner unless the user has stopped ads; false tells the caller to hide it. */
    public boolean requestBanAds(AdView adView) {
        if (isProVersion()) {
            return false;
        }
        // The request carries no ad unit, so the banner's unit comes from the AdView itself.
        adView.loadAd(new AdRequest.Builder().build());
        return true;
    }

    public void requestNewInterstitial() {
        // Skips loading while an ad is already held, so at most one interstitial is cached. A
        // failed load leaves the field null, so the next call tries again.
        if (isProVersion() || mInterstitialAd != null) {
            return;
        }
        // The load is asynchronous: a showAds call before onAdLoaded finds nothing to show.
        InterstitialAd.load(context, INTERSTITIAL_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
        });
    }

    /** Shows the interstitial loaded before, once, unless the user has stopped ads. */
    public void showAds(Activity activity) {
        if (!isProVersion() && mInterstitialAd != null) {
            mInterstitialAd.show(activity);
            // Dropping the reference shows each loaded ad at most once; requestNewInterstitial
            // must run again to load another.
            mInterstitialAd = null;
        }
    }

    public static void hideBannerAds(LinearLayout adContainer) {
        adContainer.setVisibility(View.GONE);
    }

    public static void showBannerAds(LinearLayout adContainer) {
        // Reads the pref through the container's own context, so it needs no ClassUtils instance.
        boolean pro = getSharedPref(adContainer.getContext()).getBoolean("_pro_ver_", false);
        adContainer.setVisibility(pro ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether the book bookId belongs to the division chosen in a list's filter: "Whole Bible",
     * "Old Testament" (books 1-39), "New Testament" (40-66) or a division of the books table.
     */
    public boolean searchFilter(String division, int bookId) {
        // A null division means no filter, the same as "Whole Bible".
        if (division == null || division.equals("Whole Bible")) {
            return true;
        }
        if (division.equals("Old Testament")) {
            // Ids up to 39 pass; e.g. bookId 40 fails here and passes the New Testament test
            // below.
            return bookId <= 39;
        }
        if (division.equals("New Testament")) {
            return bookId >= 40;
        }
        // The map is built once per instance: the first named division costs one query over the
        // books table, and later calls read the map.
        if (bookDivisions == null) {
            Map<Integer, String> divisions = new HashMap<>();
            try (Cursor cursor = SwSqliteDb.getInstance(context).getReadableDatabase().rawQuery(
                    "SELECT " + SwSqliteDb.bookId + ", " + SwSqliteDb.bookDiv + " FROM " + SwSqliteDb.BOOKS_TB, null)) {
                while (cursor.moveToNext()) {
                    // The id column is read as text and parsed, so the keys match the int bookId
                    // passed in.
                    divisions.put(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
                }
            }
            bookDivisions = divisions;
        }
        // A book missing from the table maps to null, which equals no division name, so that book
        // is filtered out.
        return division.equals(bookDivisions.get(bookId));
    }

    /** Decodes the HTML entities in text from the server. */
    public String removeEnty(String text) {
        if (text == null) {
            return null;
        }
        // Decimal numeric entities are decoded first, e.g. "&#65;" becomes the character with code
        // 65; the named entities follow.
        Matcher matcher = Pattern.compile("&#(\\d+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops a decoded "$" or backslash from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(matcher.group(1)))));
        }
        matcher.appendTail(decoded);
        // &amp; is replaced last, so "&amp;lt;" ends as "&lt;" and is not decoded a second time
        // into "<".
        return decoded.toString().replace("&nbsp;", " ").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&rsquo;", "\u2019").replace("&lsquo;", "\u2018").replace("&rdquo;", "\u201D")
                .replace("&ldquo;", "\u201C").replace("&ndash;", "\u2013").replace("&mdash;", "\u2014")
                .replace("&hellip;", "\u2026").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Offers to share text on Facebook (as a link post quoting it) or through other apps. */
    public void sharer(Context activityContext, ShareDialog shareDialog, String title, String text) {
        // Takes a separate activity context because a dialog cannot be shown from the application
        // context held in the field.
        new AlertDialog.Builder(activityContext)
                .setTitle(title)
                .setPositiveButton("Facebook", (dialog, which) -> {
                    // When the share dialog cannot show link content, pressing the button only
                    // closes the dialog.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        shareDialog.show(new ShareLinkContent.Builder()
                                .setQuote(text)
                                .setShareHashtag(new ShareHashtag.Builder().setHashtag("#DevotionalBible App").build())
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getAppPackageName()))
                                .build());
                    }
                })
                .setNeutralButton("Others", (dialog, which) -> shareDialog(text))
                .create().show();
    }

    public void shareDialog(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.share));
        // NEW_TASK is needed because the chooser is started from the application context, not from
        // an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void copyToClipBoard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "verseCopied" only describes the clip; what gets pasted is the text.
        clipboard.setPrimaryClip(ClipData.newPlainText("verseCopied", text));
        showToast("Copied to Clipboard");
    }

    public void sendEmail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
        // The subject is the app name and version name, e.g. "App v1.2".
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " v" + getAppVersionName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("No e-mail app found");
        }
    }

    public void RateDialog(Activity activity) {
        RateThisApp.showRateDialog(activity);
    }

    public void alertMsg(Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Opens the settings screen while the user has not yet chosen the translations to show. */
    public void goToSettings(Activity activity) {
        // Checks the stored pref, not verArrList, so it tests whether a choice was ever saved.
        if (getSharedPref(activity).getStringSet("bselver", null) == null) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }

    /** Opens url in a custom tab; with no browser the ActivityNotFoundException reaches the caller. */
    public static void viewUrl(Activity activity, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
    }

    /** True once a year has passed since the purchase. */
    public static boolean isPurchaseTimeExpired(long purchaseTimeMillis) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(purchaseTimeMillis);
        // Adds one calendar year in the default time zone, so a purchase on a leap day ends on the
        // last day of February a year later.
        end.add(Calendar.YEAR, 1);
        // Also counts as expired when the end equals now, because "not after" includes equality.
        return !end.after(Calendar.getInstance());
    }

    public static boolean isLeapYear() {
        // True when the current year has 366 days, found from the calendar's largest day of the
        // year.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR) > 365;
    }

    /** The time from start to end as "N days, N hours, N minutes". */
    public static String printDifference(Date start, Date end) {
        // When end is before start, the difference is negative and so is each part.
        long diff = end.getTime() - start.getTime();
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        // Hours and minutes are remainders after whole days and whole hours; e.g. 90,061,000 ms
        // gives "1 days, 1 hours, 1 minutes".
        long hours = TimeUnit.MILLISECONDS.toHours(diff) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60;
        return days + " days, " + hours + " hours, " + minutes + " minutes";
    }

    public static boolean isKindleFire() {
        // Compares the manufacturer without regard to case, and checks the model by prefix or
        // substring.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.contains("Kindle Fire"));
    }

    /** True when an ad-blocking app is installed or the device's hosts file blocks ad servers. */
    public static boolean isAdBlockerFound(Context context) {
        // One installed package from the list is enough; getPackageInfo throws for an absent one
        // and the loop moves on.
        for (String pkg : AD_BLOCKER_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        // Returns at the first uncommented line that contains an ad host; a hosts file that cannot
        // be read counts as no blocking.
        try (BufferedReader hosts = new BufferedReader(new FileReader("/system/etc/hosts"))) {
            String line;
            while ((line = hosts.readLine()) != null) {
                for (String host : AD_HOSTS) {
                    if (!line.trim().startsWith("#") && line.contains(host)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
            // no hosts file to read
        }
        return false;
    }

    /** Default font size of web pages, following the system font scale. */
    public static int getDimenFontSize() {
        // 16 scaled by the system font scale, e.g. 1.15 gives 18.4, which rounds to 18.
        return Math.round(16 * Resources.getSystem().getConfiguration().fontScale);
    }

    /** The height of a 16:9 picture as wide as the screen. */
    public static int getHeightByWidth() {
        // Integer math multiplies before dividing, e.g. a 1080-pixel width gives 1080*9/16 =
        // 607.5, truncated to 607.
        return Resources.getSystem().getDisplayMetrics().widthPixels * 9 / 16;
    }
}
