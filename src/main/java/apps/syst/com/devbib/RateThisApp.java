/*
 * onStart counts launches and records when the first one happened. showRateDialogIfNeeded asks
 * once there are at least 10 launches and at least 7 days have passed since that time.
 * showRateDialog can also be called directly, as ClassUtils.RateDialog does. Rating or declining
 * sets the opt-out for good, while "Later" resets both counts, so the user is asked again only
 * after another 10 launches over 7 days.
 */
package apps.syst.com.devbib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once it has been used on enough launches over enough days. The
 * counts live in the app's shared preferences; "rta_opt_out" stops the asking for good.
 */
public class RateThisApp {
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final int MIN_LAUNCH_TIMES = 10;
    private static final int MIN_DAYS = 7;

    /** Counts a launch, remembering when the first one was. */
    public static void onStart(Context context) {
        SharedPreferences pref = ClassUtils.getSharedPref(context);
        SharedPreferences.Editor editor = pref.edit();
        // 0 marks an unset date, so only a launch with no stored date writes the current time.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // The date and the count go through one editor and are saved by one apply.
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences pref = ClassUtils.getSharedPref(context);
        // With no stored date the default is now, so days is 0 and the dialog stays hidden.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis()));
        if (!pref.getBoolean(KEY_OPT_OUT, false) && pref.getInt(KEY_LAUNCH_TIMES, 0) >= MIN_LAUNCH_TIMES && days >= MIN_DAYS) {
            showRateDialog(context);
        }
    }

    public static void showRateDialog(Context context) {
        // The dialog needs an activity context to show.
        SharedPreferences pref = ClassUtils.getSharedPref(context);
        new AlertDialog.Builder(context)
                .setTitle("Rate " + context.getString(R.string.app_name))
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    // The opt-out is saved before the store opens, so the user is not asked again
                    // even if the store page never appears.
                    pref.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    String appPackage = context.getPackageName();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> pref.edit()
                        .putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> pref.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
    }
}
