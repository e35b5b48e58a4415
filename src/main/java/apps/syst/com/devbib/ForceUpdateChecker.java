/*
 * Reads the values held by the Firebase Remote Config singleton and acts on them in one pass. It
 * compares a remote version code with the installed one and tells an OnUpdateNeededListener when
 * an update is needed, then copies many remote settings into shared preferences through
 * ClassUtils, some only in certain months or while a date lies ahead. Builder collects a context
 * and an optional listener, and its check builds a ForceUpdateChecker and runs check at once. Two
 * countdowns kept in preferences limit how often background work is queued on
 * BackGroundJobIntentService. Nothing is fetched here, so check uses whatever values the config
 * instance already holds.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import apps.syst.com.devbib.services.BackGroundJobIntentService;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class will take care of checking whether the app has newer version or not.
 * <p>
 * For using this you should create an instance and should call check method.
 * <p>
 * ForceUpdateChecker
 * .with(context)
 * .onUpdateNeeded(this)
 * .check();
 */

public class ForceUpdateChecker {

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();
    /**
     * Remote config keys; the update flag, version, store URL and message keys are read together
     * only when the update flag is true.
     */
    public static final String KEY_UPDATE_REQUIRED = "devba_force_update_required";
    /**
     * Also used as the preference key under which the matching month number is stored.
     */
    public static final String KEY_EASTER_MTH = "_easter_mth_";
    public static final String KEY_CURRENT_VERSION = "devba_force_update_version_code";
    public static final String KEY_UPDATE_URL = "devba_force_update_store_url";
    public static final String KEY_UPDATE_MSG = "devba_update_msg";
    private Context context;


    private OnUpdateNeededListener onUpdateNeededListener;

    public ForceUpdateChecker(@NonNull Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    /**
     * Returns the installed versionCode as text with ASCII letters and hyphens removed, or an
     * empty string when the package lookup fails; an empty result later makes Integer.parseInt in
     * check throw, which is logged, so no update is reported.
     */
    private String getAppVersion(Context context){
        String result = "";
        try
        {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode+"";
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            ClassUtils.showLogger(e);
        }
        return result;
    }

    public static Builder with(@NonNull Context context){
        return new Builder(context);
    }

    /**
     * For getting instance of check from outside of the class
     */
    public static class Builder {
        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }
        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }
        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }
        /**
         * Builds and immediately runs check, returning the checker so the caller can keep it;
         * onUpdateNeeded may be skipped, leaving the listener null, which check tolerates.
         */
        public ForceUpdateChecker check(){
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();
            return forceUpdateChecker;
        }
    }

    /**
     * Reads firebase remote config, and if a mandatory update is flagged and the
     * remote version code is greater than the installed app's version code,
     * calls for an update. Afterwards stores the remaining remote settings
     * in the shared preferences.
     */
    public void check(){
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if(remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = this.getAppVersion(this.context);
            String updateUrl  = remoteConfig.getString(KEY_UPDATE_URL);
            String message = remoteConfig.getString(KEY_UPDATE_MSG);

            int installedVersion;
            try {
                // Both sides must parse as integers; remote "12" against installed "10" notifies
                // the listener, while equal codes do not, and a non-numeric value on either side
                // lands in the catch.
                installedVersion = Integer.parseInt(appVersion);
                if(Integer.parseInt(currentVersion) > installedVersion){
                    if(onUpdateNeededListener != null){
                        onUpdateNeededListener.onUpdateNeeded(updateUrl, message);
                    }
                }
            } catch (NumberFormatException ex) {
                ClassUtils.showLogger(ex);
            }
        }

        Date currentDate = new Date();
        Calendar sDate = Calendar.getInstance();
        sDate.setTime(currentDate);
        // Calendar.MONTH is zero-based, so adding one gives 1 for January through 12 for December,
        // the scale the month checks below compare against.
        int cmonth = sDate.get(Calendar.MONTH) + 1;

        final ClassUtils classUtils = ClassUtils.getInstance(this.context);
        try {
            classUtils.saveBoolSharedPref("_allow_remote_sync_", remoteConfig.getBoolean("_allow_remote_sync_"));
            classUtils.saveStrSharedPref("_rest_url_",remoteConfig.getString("_rest_url_"));
            // The two earlier saves have already happened when this parse throws, so a non-numeric
            // frequency leaves only the integer preference unwritten.
            classUtils.saveIntSharedPref("_allow_remote_sync_freq_", Integer.parseInt(remoteConfig.getString("_allow_remote_sync_freq_")));
        }catch (NumberFormatException ex){
            ClassUtils.showLogger(ex);
        }

        try {
            // Both the start date and the month must be non-empty; the four values are copied only
            // during the matching month, e.g. remote month "4" saves them only in April, and in
            // other months previously stored values stay as they were.
            if (!remoteConfig.getString("_easter_stdate_").equals("") && !remoteConfig.getString(KEY_EASTER_MTH).equals("")) {
                int remMth = Integer.parseInt(remoteConfig.getString(KEY_EASTER_MTH));
                if (cmonth == remMth) {
                    classUtils.saveStrSharedPref("_easter_stdate_", remoteConfig.getString("_easter_stdate_"));
                    classUtils.saveStrSharedPref("_easter_eddate_", remoteConfig.getString("_easter_eddate_"));
                    classUtils.saveIntSharedPref(KEY_EASTER_MTH, remMth);
                    classUtils.saveStrSharedPref("_easter_url_", remoteConfig.getString("_easter_url_"));
                }
            }
        }catch (NumberFormatException ex){
            ClassUtils.showLogger(ex);
        }

        if (cmonth == 12) { // only for december
            classUtils.saveStrSharedPref("_xmas_url_",remoteConfig.getString("_xmas_url_"));
            classUtils.saveStrSharedPref("_seagrt_url",remoteConfig.getString("_seagrt_url"));
            classUtils.saveStrSharedPref("_hny_url_",remoteConfig.getString("_hny_url_"));
            classUtils.saveStrSharedPref("_wchnt_url_",remoteConfig.getString("_wchnt_url_"));
        }

        if(remoteConfig.getBoolean("_upd_dev_")) {
            // Countdown: at 0 the work is queued and the count reset to 50, and each later call
            // lowers it by one, so with the flag left on the work is queued on every 51st call; if
            // neither preference flag below is true, the count stays 0 and the test repeats on the
            // next call.
            int cnt = ClassUtils.getSharedPref(this.context).getInt("devCnt", 0);
            if(cnt == 0){
                // The non-short-circuit | evaluates both preference reads; either one being true
                // is enough.
                if((ClassUtils.getSharedPref(this.context).getBoolean("_pro_ver_", false) | ClassUtils.getSharedPref(this.context).getBoolean("_pro_sync_1yr_", false))) {
                    classUtils.saveStrSharedPref("_dev_art_ind_", remoteConfig.getString("_dev_art_ind_"));
                    Intent msgIntent = new Intent(this.context, BackGroundJobIntentService.class);
                    msgIntent.setAction("_upd_dev_");
                    BackGroundJobIntentService.enqueueWork(this.context, msgIntent);
                    classUtils.saveBoolSharedPref("_upd_dev_", true);
                    classUtils.saveIntSharedPref("devCnt",50);
                }
            } else if(cnt > 0){
                classUtils.saveIntSharedPref("devCnt",(cnt-1));
            }
        } else {
            // Turning the remote flag off clears the stored flag and the countdown, so the next
            // time it is on the work is queued on the first call.
            classUtils.saveBoolSharedPref("_upd_dev_", false);
            classUtils.saveIntSharedPref("devCnt",0);
        }

        // Same 51-call countdown under its own counter, but without the preference condition and
        // without storing a flag when queuing.
        if(remoteConfig.getBoolean("_upd_bdq_")) {
            int cnt = ClassUtils.getSharedPref(this.context).getInt("bdqCnt", 0);
            if(cnt == 0){
                Intent msgIntent = new Intent(this.context, BackGroundJobIntentService.class);
                msgIntent.setAction("_upd_bdq_");
                BackGroundJobIntentService.enqueueWork(this.context, msgIntent);
                classUtils.saveIntSharedPref("bdqCnt",50);
            } else if(cnt > 0){
                classUtils.saveIntSharedPref("bdqCnt",(cnt-1));
            }
        } else {
            classUtils.saveBoolSharedPref("_upd_bdq_", false);
            classUtils.saveIntSharedPref("bdqCnt",0);
        }


        // Copied on every call, overwriting earlier values with whatever the config currently
        // holds.
        classUtils.saveStrSharedPref("_web_url_",remoteConfig.getString("_web_url_"));
        classUtils.saveStrSharedPref("_dev_url_",remoteConfig.getString("_dev_url_"));
        classUtils.saveStrSharedPref("_dbs_url_",remoteConfig.getString("_dbs_url_"));
        classUtils.saveStrSharedPref("_vers_appv_",remoteConfig.getString("_vers_appv_"));
        classUtils.saveBoolSharedPref("_disable_payst_",remoteConfig.getBoolean("_disable_payst_"));
        classUtils.saveBoolSharedPref("_disable_ads_",remoteConfig.getBoolean("_disable_ads_"));
        classUtils.saveBoolSharedPref("_featured_blog_id_",remoteConfig.getBoolean("_featured_blog_id_"));
        classUtils.saveBoolSharedPref("_cimg_flag_",remoteConfig.getBoolean("_cimg_flag_"));
        classUtils.saveStrSharedPref("_cimg_url_",remoteConfig.getString("_cimg_url_"));

        try {
            if (remoteConfig.getBoolean("_isdevavail_")) {
                Calendar devd = Calendar.getInstance();

                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                // A malformed or empty date makes parse throw, which the catch below turns into a
                // plain copy of the remote flag.
                java.util.Date fdate = sdf.parse(remoteConfig.getString("_isdevavail_stdate_"));

                devd.setTime(fdate);
                // Hour, minute and second are set to 23, 59 and 59 so that then points late in the
                // parsed day rather than at its start.
                devd.set(Calendar.HOUR, 23);
                devd.set(Calendar.MINUTE, 59);
                devd.set(Calendar.SECOND, 59);

                long then = devd.getTimeInMillis();
                // The stored time defaults to then itself, so when nothing is stored the test
                // passes and the flag becomes true; a stored time later than then makes it false.
                long devLastAvailTime = ClassUtils.getSharedPref(this.context).getLong("_isdevavail_stdate_", then);
                if (devLastAvailTime <= then) {
                    ClassUtils.showLogger("RemoteConfig() locTime <= locTime: " + devLastAvailTime + "\tremTime: " + then);
                    classUtils.saveBoolSharedPref("_isdevavail_", true);
                } else {
                    classUtils.saveBoolSharedPref("_isdevavail_", false);
                }
            } else {
                classUtils.saveBoolSharedPref("_isdevavail_", false);
            }
        } catch(Exception e){
            ClassUtils.showLogger(e);
            classUtils.saveBoolSharedPref("_isdevavail_", remoteConfig.getBoolean("_isdevavail_"));
        }

        try {
            Calendar cal = Calendar.getInstance();
            // Same date handling as above; on a parse failure the catch only logs, leaving the
            // survey preferences unchanged.
            java.util.Date fdate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(remoteConfig.getString("_upd_survey_date_"));
            cal.setTime(fdate);
            cal.set(Calendar.HOUR, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            Calendar cToday = Calendar.getInstance();
            cToday.setTime(new Date());
            // While the end of the survey day is still ahead, the remaining time as formatted by
            // ClassUtils.printDifference and the survey texts are saved with the flag true; once
            // it has passed, the flag is cleared and the countdown text emptied.
            if (cal.after(cToday)) {
                String printable = ClassUtils.printDifference(cToday.getTime(), cal.getTime());
                classUtils.saveStrSharedPref("_upd_togo_",printable);
                classUtils.saveBoolSharedPref("_upd_avail_", true);
                classUtils.saveStrSharedPref("_upd_survey_date_", remoteConfig.getString("_upd_survey_date_"));
                classUtils.saveStrSharedPref("_upd_survey_msg_", remoteConfig.getString("_upd_survey_msg_"));
                classUtils.saveStrSharedPref("_upd_survey_title_", remoteConfig.getString("_upd_survey_title_"));
            } else {
                classUtils.saveBoolSharedPref("_upd_avail_", false);
                classUtils.saveStrSharedPref("_upd_togo_","");
            }
        } catch(Exception e){
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Receives the store URL and message from remote config; check invokes it synchronously, at
     * most once per call.
     */
    public interface OnUpdateNeededListener{
        void onUpdateNeeded(String updateUrl, String msg);
    }

}
