/*
 * WorkManager worker that uploads a signed-in user's locally stored favourites, notes, bookmarks,
 * highlights and devotions to the REST service, one after another. doWork gets the database,
 * utility and REST singletons, starts backup on a new thread and blocks on the chainEnd latch for
 * up to ten minutes. Each step reads its JSON from SwSqliteDb, posts it asynchronously and, from
 * the response or failure callback, hands the next step to the executor; the last step, or a
 * missing user, counts the latch down. Any failed call sets the shared volatile failed flag, and
 * doWork reports success only if the latch opened with no step failed, else it asks for a retry.
 */
package apps.syst.com.devbib.remote_sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.SwSqliteDb;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * Backs up the user's data to the REST service.
 */
public class RemoteSyncDataWorker extends Worker {

    /**
     * Set in doWork before backup's thread is started, so that thread and every later step see
     * them.
     */
    private SwSqliteDb sql;
    private ClassUtils cu;
    private RestService restService;

    /**
     * Runs the next step after each Retrofit callback, so the database read and next enqueue leave
     * the callback thread, which on Android is the main thread; since each step is started by the
     * previous one's callback, only one task is handed over at a time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Counted down when the chain ends; doWork waits on it. failed is set by any upload that
     * fails, so the run is tried again.
     */
    private final CountDownLatch chainEnd = new CountDownLatch(1);
    /**
     * volatile because callbacks and pool threads write it while doWork reads it on its own
     * thread.
     */
    private volatile boolean failed = false;

    public RemoteSyncDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void backup() {
        ClassUtils.showLogger("RemoteSyncDataWorker backup() Entered ...");
        SharedPreferences sp = ClassUtils.getSharedPref(getApplicationContext());
        // The empty default makes a missing preference count as no signed-in user.
        String userId = sp.getString("_log_userid_", "");
        if (userId != null && !userId.isEmpty()) {
            backupBibleData(userId);
        } else {
            ClassUtils.showLogger("RemoteSyncDataWorker backup() : no user found ");
            // Without a user no upload starts, so the latch is released here and doWork returns
            // success with nothing sent.
            chainEnd.countDown();
        }
    }

    private void backupBibleData(String userId) {

        // The order is fixed: favourites, notes, bookmarks, highlights, devotions. Each step
        // starts the next one from its response or failure callback, or at once when it has
        // nothing to send.
        backupFavs(userId);

        /* backupFavs(userId) starts the chain :
        backupFavs() -> backupNotes() -> backupBkms() -> backupHgl() -> backupDev() ...  */
    }

    // ---------------------------------
    // submit jobs to be run in the thread executor
    // ---------------------------------
    private void backupFavs(String userId) {
        // A null or empty payload skips straight to notes on the current thread without a request.
        String verFavStr = sql.getVerFavStr();
        if ( (verFavStr != null) && (!verFavStr.isEmpty()) ) {
            restService.getClient().postFavs(userId, verFavStr).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) ClassUtils.showLogger("backupFavs: " + response.body());
                    else {
                        // A non-2xx answer still moves the chain on; only the flag records it,
                        // which turns the whole run into a retry.
                        failed = true;
                        try {
                            // Retrofit gives a null body for an unsuccessful response; the try
                            // keeps a logging error from stopping the chain.
                            ClassUtils.showLogger("backupFavs: failed", response.body());
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }
                    // After post Favs.. Call post Notes
                    executor.execute(() -> backupNotes(userId));
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ClassUtils.showLogger(t);
                    // A network or conversion error is handled like a bad response: mark the run
                    // failed and go on to the next step.
                    failed = true;
                    executor.execute(() -> backupNotes(userId));
                }
            });

        } else backupNotes(userId);
    }

    private void backupNotes(String userId) {
        String noteJson = sql.getNoteJson();
        if ( (noteJson != null) && (!noteJson.isEmpty()) ) {
            restService.getClient().postNotes(userId, noteJson).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) ClassUtils.showLogger("backupNotes: " + response.body());
                    else {
                        failed = true;
                        try {
                            ClassUtils.showLogger("backupNotes: failed", response.body());
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }
                    // After post Notes.. Call post Bkms.
                    executor.execute(() -> backupBkms(userId));
                }
                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ClassUtils.showLogger(t);
                    failed = true;
                    executor.execute(() -> backupBkms(userId));
                }
            });

        } else backupBkms(userId);
    }

    private void backupBkms(String userId) {
        // Bookmarks are read through getVerDairyJson and posted to the bookmarks endpoint.
        String bkmsJson = sql.getVerDairyJson();
        if ( (bkmsJson != null) && (!bkmsJson.isEmpty()) ) {
            restService.getClient().postBkms(userId, bkmsJson).enqueue(new Callback<String>() {

                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) ClassUtils.showLogger("backupBkms: " + response.body());
                    else {
                        failed = true;
                        try {
                            ClassUtils.showLogger("backupBkms: failed", response.body());
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }
                    // After post Averse Bookmarks.. Call Hgl.
                    executor.execute(() -> backupHgl(userId));

                }
                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ClassUtils.showLogger(t);
                    failed = true;
                    executor.execute(() -> backupHgl(userId));
                }
            });

        } else backupHgl(userId);
    }

    private void backupHgl(String userId) {
        String hglJson = sql.getHglJson();
        if ( (hglJson != null) && (!hglJson.isEmpty()) ) {
            restService.getClient().postHgl(userId, hglJson).enqueue(new Callback<String>() {

                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) ClassUtils.showLogger("backupHgl: " + response.body());
                    else {
                        failed = true;
                        try {
                            // This step logs the Response itself rather than its body.
                            ClassUtils.showLogger("backupHgl: failed", response.toString());
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }
                    // After post Hgl.. Call post Devs.
                    executor.execute(() -> backupDev(userId));
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ClassUtils.showLogger(t);
                    failed = true;
                    executor.execute(() -> backupDev(userId));
                }
            });

        } else backupDev(userId);
    }

    private void backupDev(String userId) {
        String devJson = sql.getDevJson();
        if ( (devJson != null) && (!devJson.isEmpty()) ) {
            restService.getClient().postDevs(userId, devJson).enqueue(new Callback<String>() {

                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) ClassUtils.showLogger("backupDev: " + response.body());
                    else {
                        failed = true;
                        try {
                            ClassUtils.showLogger("backupDev: failed", response.body());
                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }
                    }
                    // Last step: the latch is counted down whether or not the post worked, which
                    // wakes doWork; the failed flag alone decides the result.
                    chainEnd.countDown();
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ClassUtils.showLogger(t);
                    failed = true;
                    chainEnd.countDown();
                }
            });

        } else chainEnd.countDown();
    }

    /**
     * backup() runs on its own thread; doWork waits for the chain to end.
     */
    private void runOnThread() {
        // doWork's thread blocks on the latch, so the chain has to be started on a different
        // thread.
        new Thread(this::backup).start();
    }

    @NonNull @Override
    public Result doWork() {

        sql = SwSqliteDb.getInstance(getApplicationContext());
        cu = ClassUtils.getInstance(getApplicationContext());
        restService = RestService.getInstance(getApplicationContext());

        runOnThread();

        // Success only once every upload has been answered; a failed or unanswered chain is
        // tried again later. WorkManager stops a worker after ten minutes.
        boolean ended;
        try {
            // await returns false on timeout; if, say, the highlights post never answers within
            // ten minutes, ended stays false and the run is retried.
            ended = chainEnd.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // An interrupted wait counts as a chain that did not end.
            ended = false;
        }
        // Once the chain has ended nothing more is handed to the pool.
        if (ended) executor.shutdown();
        // Example: the notes post returns an error status, failed becomes true, the chain still
        // runs to devotions and opens the latch, and the result is retry.
        return (ended && !failed) ? Result.success() : Result.retry();
    }
}
