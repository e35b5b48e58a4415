/*
 * Decides at launch where the user goes, based on the database row count and the saved install
 * flag. A database that has rows and is marked installed leads to the ad-blocker check and then
 * MainActivity. A database marked installed but empty, or any exception while checking, leads to
 * the reinstall dialog. An unmarked install always goes to SetupActivity. When an ad blocker is
 * detected, a counter stored in shared preferences allows a limited number of further launches
 * before the app exits.
 */
package apps.syst.com.devbib;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.services.FirebaseService;

public class SplashScreenActivity extends AppCompatActivity {
    public ClassUtils classUtils;
    public SwSqliteDb sqliteDb;

    /**
     * Each launch with a blocker detected reads the counter, which defaults to 7, saves it reduced
     * by one and shows the warning. Reads of 7 down to 1 give seven warnings, and the launch that
     * reads 0 shows a toast and exits.
     */
    private  synchronized void checkIfAdBlockerFound(){

        boolean isCheckAdsBlock = ClassUtils.isAdBlockerFound(this);

        ClassUtils.showLogger("isCheckAdsBlock: "+ isCheckAdsBlock);
        if(isCheckAdsBlock) {

            int adsblkcnt = ClassUtils.getSharedPref(this).getInt("_ads_blk_cnt_", 7);

            ClassUtils.showLogger("adsblkcnt: "+ adsblkcnt);
            if(adsblkcnt == 0){
                classUtils.showToast("Access Denied because of Ads blocking");
                finish();
                System.exit(0);
            } else {
               classUtils.saveIntSharedPref("_ads_blk_cnt_", --adsblkcnt);
               showWhyAdBlocker();
            }
        } else {
            gotoMainActivity();
        }
    }

    /**
     * Finishing the splash keeps it out of the back stack, so Back from MainActivity does not
     * return here.
     */
    private void gotoMainActivity(){
        Intent  intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Reinstall sends the user to SetupActivity. Restart Only recreates this activity, which runs
     * the whole onCreate check again.
     */
    private void showDbFaultyAlert(){
        new AlertDialog.Builder(this)
                .setTitle("Oops! Database Failure")
                .setMessage("It seems your bible database is corrupted and the app needs to reinstall the database. " +
                        "This means you will lose all previous data served to your bible app if you are not a " +
                        "Sync Data Access subscriber. Why it crashed is under research. ")
                .setPositiveButton("OK, Reinstall", (dialog, which) -> {
                    Intent reinstallIntent = new Intent(SplashScreenActivity.this, SetupActivity.class);
                    reinstallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(reinstallIntent);
                    finish();
                })
                .setNeutralButton("Restart Only", (dialog, which) -> recreate())
                .setCancelable(false)
                .create().show();
    }

    /**
     * Both buttons lead away from the splash: one continues to MainActivity, the other opens the
     * R.string.whyads address in a viewer and finishes.
     */
    private void showWhyAdBlocker(){
        new AlertDialog.Builder(this)
                .setTitle("Ads Blocking Detected!")
                .setMessage("We know you do not like ads so do we but maintaining and improving " +
                        "this app(we read your feedback) cost time, effort and money. " +
                        "Also, this app has substantially reduced Interstitial Ads(full-screen ads) " +
                        "to a low frequency against best practices just to make sure our users do not " +
                        "get unnecessary distracted when using this app. If you do not REMOVE the adblocker OR " +
                        "PAY to stop ads within the app, you will lose access to this app. We donot want that " +
                        "to happen but at this moment we have no better way around.    ")
                .setPositiveButton("OK, +1 Chance", (dialog, which) -> gotoMainActivity()
                )
                .setNeutralButton("Why Ads", (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.whyads))));
                    finish();
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * The install flag is the key from SetupActivity's successful copy, so a fresh install never
     * sees the faulty-database dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classUtils = ClassUtils.getInstance(this);

        sqliteDb = SwSqliteDb.getInstance(this);
        try{
            // fetchData runs only if the count succeeds. An exception from either is logged and
            // offers the database reinstall, as an empty database does.
            int countSwDev = sqliteDb.getTableCount("swdev");
            FirebaseService.getInstance(getApplicationContext()).fetchData();

            ClassUtils.showLogger("countSwDev: "+ countSwDev);
            // Marked installed yet empty means the installed database lost its data; the database
            // is closed before the reinstall is offered.
            if(countSwDev == 0 && ClassUtils.getSharedPref(this).getBoolean("\u00efsStartDbInstalled", false)){
                try{
                    sqliteDb.closeDB();
                } catch (Exception e){ e.printStackTrace(); }
                showDbFaultyAlert();
                // Returning here skips the fade transition at the end of the method.
                return;
            }
            else {
                if(countSwDev > 0 && ClassUtils.getSharedPref(this).getBoolean("\u00efsStartDbInstalled", false))
                    checkIfAdBlockerFound();
                else {
                    try{
                        // The database is closed before SetupActivity copies a new file over it.
                        sqliteDb.closeDB();
                    } catch (Exception e){
                        ClassUtils.showLogger(e);
                    }
                    Intent intent = new Intent(this, SetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    finish();
                }
            }

        } catch(Exception e){
            ClassUtils.showLogger(e);
            showDbFaultyAlert();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
