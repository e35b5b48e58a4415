/*
 * Installs the bundled offline database on first run and then enables the continue button. onStart
 * calls beginInstall, which copies a raw zip resource into the cache directory; unzipFile extracts
 * it on a background task and hands the last extracted entry to installDb2. installDb2 copies that
 * file over the app database on another background task and records the install in shared
 * preferences. Each stage ticks its own CheckedTextView: a too-small zip or a failed extraction
 * shows the restart dialog, and a failed copy shows an exit dialog. The public flags and views are
 * written by the background tasks and read in their onPostExecute callbacks on the main thread.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import apps.syst.com.devbib.services.BackGroundJobIntentService;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SetupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only handles results
     * that carry it.
     */
    private static final int STORAGE_REQUEST = 909;
    /**
     * True while a permission dialog is pending, so onPause does not finish the activity when that
     * dialog covers it.
     */
    private boolean isPermRequested = false;
    /**
     * Results from the background tasks: unzipSucceeded is read in the unzip task's onPostExecute
     * and dbInstalled in the copy task's.
     */
    public boolean unzipSucceeded = false, dbInstallFailed = false, dbInstalled = false;
    private boolean isDownLoad = false;
    public Button continueButton;
    public CheckedTextView unzipCheckView, copyCheckView, installCheckView;
    private long mDownloadedFileID;
    public ProgressBar installProgressBar;
    public TextView waitMessageView;
    private DownloadManager.Request downloadRequest;
    /**
     * The cache directory, set by beginInstall and read by the background tasks through
     * getDownloadFolder; it is null until beginInstall has run.
     */
    private File downloadFolder;
    private ClassUtils classUtils;
    private SwSqliteDb sqliteDb;

    /**
     * Streams a raw resource into the file at path in 1 KB chunks, returning normally even on
     * failure after logging it. Callers must check the result file themselves.
     */
    private void copyRawToFile(int raw_id, String path){
        try{
            ClassUtils.showLogger("CopyRawToSdCard Entered...");
            InputStream in = null;
            FileOutputStream out = null;
            byte[] buff = new byte[1024];
            int read = 0;

            try{
                in = getResources().openRawResource(raw_id);
                out = new FileOutputStream(path);

                // read returns -1 at end of stream, so the loop stops there, and also on a
                // zero-length read.
                while((read = in.read(buff)) > 0){
                    out.write(buff, 0, read);
                }
            } finally{
                // Nested finally blocks close the input even if closing the output throws.
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch(Exception e){
            ClassUtils.showLogger("CopyRawToSdCard : "+e.getMessage());
        }
    }

    private void beginInstall(){
        // Everything is staged in the app cache directory, which needs no storage permission.
        downloadFolder = getCacheDir();
        File dwnFlder = new File(downloadFolder.getPath());

        if(!dwnFlder.exists()){
            if(dwnFlder.mkdirs()){
                ClassUtils.showLogger("SetUpActivity dwnFlder Created");
            } else {
                ClassUtils.showLogger("SetUpActivity dwnFlder Not Created");
            }
        }else {
            ClassUtils.showLogger("SetUpActivity dwnFlder existed!");
        }

        // A leftover extracted database from an earlier run is removed before extraction writes a
        // fresh one.
        File currentDb = new File(downloadFolder + "/dev_bible_db.db");
        if(currentDb.exists()){
            currentDb.delete();
        }

        File zipFile = new File (downloadFolder + "/dev_bible_db_fine.zip");
        try {
            if(!zipFile.exists()){
                zipFile.createNewFile();
            }

            // The zip was created empty just above, so the exists() check below is true even if
            // this copy failed; the size check below is not.
            copyRawToFile(R.raw.devb, zipFile.getPath());

            if(zipFile.exists()){
                copyCheckView.setChecked(true);

                // Guards against a truncated copy: the file always exists at this point, so only
                // its length shows whether the copy worked. A zip of 30000 bytes or less, for
                // example 0 bytes after a failed copy, goes to showInstallError instead of being
                // unzipped.
                if(zipFile.length() > 30000){
                    unzipFile(zipFile);
                } else showInstallError();
            }
        } catch(Exception e){
            ClassUtils.showLogger("SetUpActivity "+e.getLocalizedMessage());
        }

        // After one minute the wait text is replaced with a reassurance message, whatever state
        // the install is in by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waitMessageView.setText("This is by far the only time you will ever have to wait this long.");
            }
        }, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Shows the denial message, then after the same 4000 ms the snackbar stays on screen, finishes
     * and ends the whole process with System.exit.
     */
    private void closeApp(){
        Snackbar.make(unzipCheckView, R.string.storage_perm_denied, 4000).show();
        new Handler().postDelayed(() -> {
                finish();
                System.exit(0);
            }, 4000);
    }

    /**
     * Static accessors let the anonymous AsyncTasks reach the activity's fields through
     * SetupActivity.this.
     */
    public static File getDownloadFolder(SetupActivity setupActivity){
        return setupActivity.downloadFolder;
    }

    public static ClassUtils getClassUtils(SetupActivity setupActivity){
        return setupActivity.classUtils;
    }

    /**
     * Sets isPermRequested before asking, because the system permission dialog pauses this
     * activity and onPause would otherwise finish it. Below API 23 nothing is requested and the
     * flag stays true.
     */
    private  void requestStoragePermission(){
        isPermRequested = true;

        // for 23 API and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(
                    this,
                    perms,
                    STORAGE_REQUEST);
        }
    }

    /**
     * Non-cancelable dialog whose only choices are to ask for the permission or to close the app
     * through closeApp.
     */
    private void showPermissionRequestAlert(){
            new AlertDialog.Builder(this)
                    .setTitle("Permission Request")
                    .setMessage("This app requires Storage access permission to install bible database for offline access. Denial will stop the application process.  ")
                    .setPositiveButton("GRANT", (dialog, which) -> requestStoragePermission())
                            .setNeutralButton("DENY", (dialog, which) -> closeApp()
                                )
                            .setCancelable(false)
                            .create()
                            .show();
    }

    /**
     * Offers a restart: an alarm relaunches SplashScreenActivity one second later and the current
     * process is killed, so the splash checks run again from a fresh start.
     */
    public void showInstallError(){
        new AlertDialog.Builder(this)
                .setTitle("Oops.. Installation Error")
                .setMessage("Sorry this app cannot install its offline database at this time. Try again and of it persist, consult the developer")
                .setNeutralButton("Try, Restart", (dialog, which) -> {
                    Intent restartIntent = new Intent(this, SplashScreenActivity.class);
                    int PENDING_INTENT_ID = 24680;  // change this number between 0 to int_max
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                    // request code; FLAG_IMMUTABLE is required for PendingIntents on recent
                    // Android versions.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this,
                            PENDING_INTENT_ID, restartIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS, pendingIntent);
                    System.exit(0);
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Copies the extracted database file into the app's database location on a background thread,
     * then on the main thread either enables the continue button or shows an exit dialog. The
     * temporary files are deleted in both cases.
     */
    public void installDb2(File currentDb){
        ClassUtils.showLogger("setUpActivity installDb()   Entered ");

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> copyDbTask = new AsyncTask<Void,
                Void, Void>(){

            @Override
            public Void doInBackground(Void... voids) {
                ClassUtils.showLogger("installDb()   Entered ");
                try {
                    // The file SwSqliteDb opens as DEV_BIBLE_DB.
                    File targetDb = getDatabasePath("DEV_BIBLE_DB");

                    ClassUtils.showLogger("currentDb exist:  "+currentDb.exists());
                    // transferFrom copies src.size() bytes starting at position 0 of the target,
                    // writing over the start of any existing database file.
                    FileChannel src = new FileInputStream(currentDb).getChannel();
                    FileChannel dst = new FileOutputStream(targetDb).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    // Marks the database as installed under the key that SplashScreenActivity
                    // checks before deciding whether to open MainActivity or come back here.
                    getClassUtils(SetupActivity.this).saveBoolSharedPref("\u00efsStartDbInstalled", true);
                    ClassUtils.showLogger("startDbInstalled");

                    // Only reached when the copy and the preference write did not throw, so
                    // onPostExecute can use it as the success signal.
                    dbInstalled = true;

                    getClassUtils(SetupActivity.this).saveStrSharedPref(SwSqliteDb.WH_BIB_SET, SwSqliteDb.kjvVerseTxt);
                    getClassUtils(SetupActivity.this).saveStrSharedPref(SwSqliteDb.WH_BIB_SET_AUD, "ENGKJV_WM");

                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread, so the views can be updated here and not in
                // doInBackground.
                if(dbInstalled){
                    getClassUtils(SetupActivity.this).saveStrSharedPref(SwSqliteDb.WH_BIB_SET, SwSqliteDb.kjvVerseTxt);
                    getClassUtils(SetupActivity.this).saveStrSharedPref(SwSqliteDb.WH_BIB_SET_AUD, "ENGKJV_WM");

                    // Starts the background service's daily work once the database it reads is in
                    // place.
                    Intent intent = new Intent(SetupActivity.this, BackGroundJobIntentService.class);
                    // the daily work a boot starts: the sticky notification and the first alarms
                    intent.setAction("_tdayverse_");
                    BackGroundJobIntentService.enqueueWork(SetupActivity.this, intent);
                    installCheckView.setChecked(true);

                    installProgressBar.setVisibility(View.GONE);
                    getClassUtils(SetupActivity.this).saveBoolSharedPref("\u00efsStartDbInstalled", true);
                    continueButton.setEnabled(true);
                    continueButton.setText(getString(R.string.cont));

                }
                else {

                    ClassUtils.showLogger("installDb() Failed");
                    try {
                        // Both the OK button and cancelling the dialog close the app, so the user
                        // cannot continue without a database.
                        new AlertDialog.Builder(SetupActivity.this)
                                .setTitle("Oops.... Error")
                                .setMessage("Sorry! Bible database installation failed. This could be due to storage " +
                                        "related issues or app not compatible with your Android version. " +
                                        "Try again but if error persist send a mail to the developer.")
                                .setPositiveButton("OK", (dialog, which) -> {
                                        finish();
                                        System.exit(0);
                                    })
                                .setOnCancelListener(dialog -> {
                                        finish();
                                        System.exit(0);
                                    })
                                .setCancelable(true)
                                .create()
                                .show();
                    } catch (Exception e) {
                        ClassUtils.showLogger(e);
                        getClassUtils(SetupActivity.this).showToast("Sorry. Error in Bible database installation. Try later!!!");
                        finish();
                        System.exit(0);
                    }
                }

                try {

                    // delete the temporary install files
                    new Handler().post(() -> {
                        new File(getDownloadFolder(SetupActivity.this) + "/dev_bible_db_fine.zip").delete();
                        new File(getDownloadFolder(SetupActivity.this) + "/dev_bible_db.db").delete();
                        new File(getDownloadFolder(SetupActivity.this) + "/devbV9.db").delete();

                        currentDb.delete();
                    });
                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }
            }
        };

        copyDbTask.execute();
    }

    /**
     * Swallows Back during install and shows a toast, because super is not called.
     */
    @Override
    public void onBackPressed() {
        classUtils.showToast("Installing Database in Progress...");
    }

    @Override
    public void onClick(View v) {

            // The continue button only opens MainActivity; it is enabled once installDb2 succeeds.
            if(v.getId() == R.id.loginButton){
                startActivity(new Intent(this, MainActivity.class));

        } else if(v.getId() == R.id.cantw){
            // Asks MyReceiver to handle the database with the _proc_db_ action, then calls onPause
            // two seconds later, which finishes the activity unless a permission request is
            // pending.
            Intent intent = new Intent(this, MyReceiver.class);
            intent.setAction("_proc_db_");
            sendBroadcast(intent);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPause();
                }
            }, 2000);
        }
    }

    /**
     * Binds the progress views and singletons only. The install itself starts in onStart, which
     * runs after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        unzipCheckView =  findViewById(R.id.unzct);
        copyCheckView = findViewById(R.id.undct);
        installCheckView = findViewById(R.id.unict);
        waitMessageView = findViewById(R.id.wait);
        installProgressBar = findViewById(R.id.prgBar);
        classUtils = ClassUtils.getInstance(this);
        sqliteDb = SwSqliteDb.getInstance(this);
        continueButton = findViewById(R.id.loginButton);
        continueButton.setOnClickListener(this);
        // Stores the default Bible version choice before any install step runs.
        classUtils.saveStrSharedPref("bver", "kjv_vtxt");

        ClassUtils.showLogger("SetUpActivity onCreate() Entered");
        findViewById(R.id.cantw).setOnClickListener(this);
        // The cantw view gets a click listener but starts hidden.
        findViewById(R.id.cantw).setVisibility(View.GONE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns true without inflating any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == android.R.id.home){
          finish();
      }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishing on pause keeps the setup screen from lingering once the user leaves it; the
     * isPermRequested check exempts the pause caused by the permission dialog.
     */
    @Override
    public void onPause(){
        super.onPause();

        if(!isPermRequested){
            finish();
        }
    }

    /**
     * A grant clears the pending flag and starts the install; a denial or a cancelled request,
     * which gives an empty result array, closes the app.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    isPermRequested = false;
                    beginInstall();
                } else {

                    closeApp();
                }
            }
    }
    }

    /**
     * beginInstall runs on every start, so returning to this screen repeats the copy and
     * extraction.
     */
    @Override
    public void onStart() {
        super.onStart();

        beginInstall();

        }

        /**
         * Extracts every entry of zipFile into the cache directory on a background thread and
         * returns the File of the last entry read, which becomes the database passed to
         * installDb2.
         */
        public void unzipFile(File zipFile) {
            AsyncTask<Void, Void, File> unzipTask = new AsyncTask<Void, Void, File>() {

                @Override
                public File doInBackground(Void... voids) {

                    try {

                        FileInputStream fis = new FileInputStream(zipFile.getPath());
                        ZipInputStream zis = new ZipInputStream(fis);
                        // we created this function to unzip folder
                        File entryFile = null;
                        ZipEntry ze;
                        final int bufferSize = 8192;
                        // getNextEntry positions the stream at the next entry's data, so the inner
                        // read loop below copies just that entry.
                        while ((ze = zis.getNextEntry()) != null) {

                            ClassUtils.showLogger("unZipFile() ze.getName: "+ze.getName());
                            ClassUtils.showLogger("unZipFile() zipfile: "+zipFile.getPath());

                            entryFile = new File(getDownloadFolder(SetupActivity.this) + "/" + ze.getName());
                            String canonicalPath = entryFile.getCanonicalPath();
                            ClassUtils.showLogger("CanonicalPath: "+canonicalPath);

                            // Rejects entries whose canonical path falls outside the cache
                            // directory; an entry named ../x.db resolves to the cache directory's
                            // parent, fails the prefix test, and the whole extraction fails into
                            // showInstallError.
                            if (!canonicalPath.startsWith(getDownloadFolder(SetupActivity.this).getCanonicalPath())) {
                                throw new Exception("not sure what's going on here");
                            }

                            // A directory entry is itself the folder to create; a file entry needs
                            // its parent folder to exist before it is opened for writing.
                            File parent = ze.isDirectory() ? entryFile : entryFile.getParentFile();
                            if (!parent.isDirectory() && !parent.mkdirs()) {
                                throw new FileNotFoundException("Failed to ensure directory: " +
                                        parent.getAbsolutePath());
                            }

                            // Directory entries carry no data, so nothing is written for them.
                            if (ze.isDirectory()) {
                                continue;
                            } else {
                                FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                                try {
                                    byte[] buffer = new byte[bufferSize];
                                    int len;
                                    while ((len = zis.read(buffer)) != -1) {
                                        fileOutputStream.write(buffer, 0, len);
                                    }
                                } finally {
                                    // we must always close the output file
                                    fileOutputStream.close();
                                }
                            }
                        }
                        // we must always close the zip file.
                        zis.close();
                        // A zip without a file entry has nothing to install.
                        unzipSucceeded = entryFile != null;
                        return entryFile;
                    } catch(Exception e) {
                        ClassUtils.showLogger(e);
                        unzipSucceeded = false;
                        return null;
                    }
                }

                // Ticks the unzip check only on success; installDb2 is started first, and it runs
                // on its own background task.
                @Override
                public void onPostExecute(File dbFile) {
                    super.onPostExecute(dbFile);
                    if(unzipSucceeded){
                        installDb2(dbFile);

                        unzipCheckView.setChecked(true);
                    }
                    else {
                        ClassUtils.showLogger("UnZipFolder() Failed");
                        showInstallError();
                    }
                }
            };
            unzipTask.execute();
        }

    /**
     * Overridden to return true for WRITE_EXTERNAL_STORAGE in any letter case and false for every
     * other permission, whatever the system would report.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return permission.equalsIgnoreCase(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
