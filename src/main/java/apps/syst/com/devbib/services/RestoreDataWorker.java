/*
 * Restores a signed-in user's saved Bible data from Firebase Realtime Database into the local
 * SQLite store, one section at a time. doWork starts a thread that first reads the per-section
 * remote timestamps from "devba-tupd". It then runs a fixed chain: bookmarks, favourites, notes,
 * highlights, devotionals. A section fetches its node only when its remote timestamp is greater
 * than the local one kept in SharedPreferences; it then applies the rows on the shared executor,
 * saves the current time as its local stamp and calls the next section, and otherwise it passes
 * straight on. A cancelled query only logs, so the chain stops at that section.
 */
package apps.syst.com.devbib.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.Note;
import apps.syst.com.devbib.Models.RemoteLongs;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.SwSqliteDb;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sections share state through the five remote-timestamp fields and the sql and utils handles,
 * which doWork sets before any section can run.
 */
public class RestoreDataWorker extends Worker {

    /**
     * This pool is shared by every section callback. Each callback submits one task, and that task
     * starts the next section. Its idle thread ends after a minute, so none outlives the run.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private ClassUtils utils;
    private SwSqliteDb sql;
    /**
     * Remote timestamps per section, copied from the RemoteLongs read in fetchRemoteTime. Each
     * stays 0 when its read fails or the node is empty, and 0 never exceeds a local stamp of 0 or
     * more, so that section is skipped.
     */
    private long bkmR, favR, devsR, hghR, notesR;

    public RestoreDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @NonNull
    @Override
    public Result doWork() {

        // Both handles must be set before the thread starts, because every section callback uses
        // sql for writes and utils to save the local stamps.
        sql =  SwSqliteDb.getInstance(getApplicationContext());
        utils = ClassUtils.getInstance(getApplicationContext());
        runOnThread();
      // Success is reported as soon as the thread is started; the restore finishes later, outside
      // this Result, and its outcome never changes what is returned.
      return Result.success();
    }



    private void  runOnThread(){
        // A plain thread runs the start of the chain so doWork can return; the work then
        // alternates between Firebase callbacks and the executor.
        new Thread(this::fetchRemoteTime).start();
    }


    /**
     * Reads the user's timestamp node once and fills the five remote fields. The finally block
     * always starts the bookmark section, even when mapping fails or the node is empty.
     */
    private void fetchRemoteTime() {
        ClassUtils.showLogger("RestoreDataWorker fetchRemoteTime() Entered ...");

        SharedPreferences sharedPreferences = ClassUtils.getSharedPref(getApplicationContext());
        String userId = sharedPreferences.getString("_log_userid_", "");
        final DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        final Query myUserQuery = rootRef.child("devba-tupd").child(userId);
        myUserQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot snapshot) {

                // Firebase delivers onDataChange on the main thread, so the mapping and the chain
                // that follows are moved onto the executor.
                executorService.execute(() -> {
                    try {
                       RemoteLongs data = snapshot.getValue(RemoteLongs.class);
                        if(data != null) {
                            ClassUtils.showLogger("fetchRemoteLongs:\t" +data.toString());
                            // Each getter has its own try, so a failure on one field leaves only
                            // that field at its previous value and the other fields are still
                            // read.
                            try {
                                bkmR = data.getBkm();
                            } catch (Exception e){
                                ClassUtils.showLogger(e);
                            }

                            try {
                                favR = data.getFav();
                            }catch (Exception e){
                                ClassUtils.showLogger(e);
                            }

                            try {
                                devsR = data.getDevs();
                            }catch (Exception e){
                                ClassUtils.showLogger(e);
                            }

                            try {
                                notesR = data.getNotes();
                            }catch (Exception e){
                                ClassUtils.showLogger(e);
                            }
                            try {
                                hghR = data.getHgh();
                            }catch (Exception e){
                                ClassUtils.showLogger(e);
                            }
                        }
                    }catch (Exception e){
                        ClassUtils.showLogger(e);
                    }finally {
                        restoreBibleDataFirebase();
                    }



                });
            }

            @Override
            public void onCancelled(@NonNull final DatabaseError databaseError) {
                // There is no retry and no call to the next section, so a cancelled read ends the
                // whole restore for this run.
                ClassUtils.showLogger("getFireBaseError() myTopBkmQuery   " + databaseError.getDetails());

            }
        });
    }


    /**
     * Restores bookmarks. Each child key of devba-bkms/<user> is a verse ref written with hyphens,
     * and its "bkm" text and "ts" time go into the comment columns of the matching verse row.
     */
    private void restoreBibleDataFirebase() {

        SharedPreferences sharedPreferences = ClassUtils.getSharedPref(getApplicationContext());
        String fireUsrId = sharedPreferences.getString("_log_userid_", "");
        final DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        final Query myTopBkmQuery = rootRef.child("devba-bkms").child(fireUsrId);

        // Local stamp from the last bookmark restore; it is 0 when none was saved, so any positive
        // remote stamp triggers a fetch.
        long bkm = ClassUtils.getSharedPref(getApplicationContext()).getLong("bkmL", 0);

        if (bkmR > bkm){

            myTopBkmQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    executorService.execute(() -> {

                        try {
                            int i = 0;
                            SQLiteDatabase db = sql.getWritableDatabase();
                            // Only existing verse rows are changed; a ref with no matching osisRef
                            // inserts nothing and is not counted.
                            final String query = "UPDATE " + SwSqliteDb.VERSES_TB + " SET " + SwSqliteDb.comm + "=?, " + SwSqliteDb.commTime + "=? WHERE " + SwSqliteDb.osisRef + "=?";
                            // Compiled once and rebound for each child, so the loop does not parse
                            // the SQL again.
                            SQLiteStatement stmt = db.compileStatement(query);
                            for (DataSnapshot childSnapshot : snapshot.getChildren()) {

                                // The per-child try means one bad child is logged and skipped
                                // while the rest continue.
                                try {
                                    BkmModel bkmModel = new BkmModel();
                                    bkmModel.setBkm((String) childSnapshot.child("bkm").getValue());
                                    String oref = childSnapshot.getKey();
                                    if (oref != null) {
                                        // Keys with three or more hyphens are skipped. For
                                        // example, "a-b-c" passes with two, while "a-b-c-d" has
                                        // three and is dropped.
                                        if (hyphenCountMoreThan2(oref))
                                            continue;

                                        bkmModel.setVr(oref);
                                        try {
                                            // If reading or casting "ts" throws, the current
                                            // device time is stored instead.
                                            bkmModel.setTs((Long) childSnapshot.child("ts").getValue());
                                        } catch (Exception e) {
                                            bkmModel.setTs(System.currentTimeMillis());
                                        }

                                        ClassUtils.showLogger("resBkm :\t" + bkmModel.toString());

                                        stmt.clearBindings();

                                        // Android's bindString throws on a null value, so a child
                                        // with no "bkm" text is skipped by the catch below.
                                        stmt.bindString(1, bkmModel.getBkm());
                                        stmt.bindLong(2, bkmModel.getTs());
                                        // Hyphens become dots to match the stored osisRef; for
                                        // example, "a-b-c" is bound as "a.b.c".
                                        stmt.bindString(3, bkmModel.getVr().replace("-", "."));
                                        // i counts only the rows the update actually changed.
                                        if (stmt.executeUpdateDelete() > 0) {
                                            i++;
                                        }
                                    }
                                } catch (Exception e) {
                                    ClassUtils.showLogger(e);
                                }
                            }

                            ClassUtils.showLogger("bkmCnt: " + i);

                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }finally {
                            // The local stamp is the device time when the section finishes. It is
                            // saved even when the section failed part way, so this node is not
                            // fetched again until the remote stamp moves past it.
                            utils.saveLongSharedPref("bkmL", System.currentTimeMillis());
                            resFavs(rootRef, fireUsrId);
                        }
                    });
                }


                @Override
                public void onCancelled(@NonNull final DatabaseError databaseError) {
                    ClassUtils.showLogger("getFireBaseError() myTopBkmQuery   " + databaseError.getDetails());

                }
            });
        }else{
            // The remote stamp is not newer, so the section goes straight to favourites without a
            // read.
            resFavs(rootRef, fireUsrId);
        }
    }


    /**
     * Restores favourites by marking every ref listed in the "favs" entry. Nothing is cleared, so
     * refs absent from the list keep their current flag.
     */
    private void resFavs(DatabaseReference rootRef, String fireUsrId) {

        Query myFavQuery = rootRef.child("devba-favs").child(fireUsrId);

        long myFavs = ClassUtils.getSharedPref(getApplicationContext()).getLong("favL", 0);

        if(favR > myFavs) {

            myFavQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    executorService.execute(() -> {

                        try {
                            ClassUtils.showLogger("resFavs() \t" + snapshot.getValue());

                            // The favourites node is read as a map whose "favs" entry holds all
                            // refs joined by '@'.
                            HashMap<String , String> hashFavs = (HashMap<String, String>) snapshot.getValue();
                            // A node that is not a map fails the cast and is caught below. A
                            // missing "favs" entry skips the updates, but the local stamp is still
                            // saved.
                            if (hashFavs != null && hashFavs.get("favs") != null) {

                                final String allFavs = hashFavs.get("favs");
                                // For example, "x@y" yields the refs "x" and "y". Unlike bookmarks
                                // and highlights, these refs are bound as they are, with no
                                // hyphen-to-dot conversion.
                                final String [] refs = allFavs.split("@");
                                int i = 0;
                                SQLiteDatabase db = sql.getWritableDatabase();

                                final String query = "UPDATE " + SwSqliteDb.VERSES_TB + " SET " + SwSqliteDb.isFav + "=? WHERE " + SwSqliteDb.osisRef + "=?";
                                SQLiteStatement statement = db.compileStatement(query);
                                for (String s : refs) {
                                    statement.clearBindings();
                                    // The flag is bound as the text "1", as in the highlight
                                    // section.
                                    statement.bindString(1, "1");
                                    statement.bindString(2, s);
                                    if (statement.executeUpdateDelete() > 0) {
                                        i++;
                                    }
                                }
                                ClassUtils.showLogger("favCnt: " + i);
                            }

                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }finally {
                            utils.saveLongSharedPref("favL", System.currentTimeMillis());
                            // Notes run next, before highlights, even though resHgl appears first
                            // in the class.
                            resNotes(rootRef, fireUsrId);  // Update NOTES
                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull final DatabaseError databaseError) {
                    ClassUtils.showLogger("getFireBaseError() myTopFavQuery  " + databaseError.getDetails());

                }
            });
        }else{

            resNotes(rootRef, fireUsrId);  // update NOTES
        }

    }

    /**
     * Restores highlights. Each child key is a hyphenated verse ref, and its "cr" colour is stored
     * as an integer in bgColor with isBg set to "1".
     */
    private void resHgl(DatabaseReference rootRef, String fireUsrId) {

        Query myHglQuery = rootRef.child("devba-hgh").child(fireUsrId);

        long myHgls = ClassUtils.getSharedPref(getApplicationContext()).getLong("hghL", 0);

        if( hghR > myHgls)
            myHglQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    executorService.execute(() -> {

                        try {

                            int i = 0;
                            SQLiteDatabase db = sql.getWritableDatabase();

                            final String query = "UPDATE " + SwSqliteDb.VERSES_TB + " SET " + SwSqliteDb.isBg + "=?, " + SwSqliteDb.bgColor + "=? WHERE " + SwSqliteDb.osisRef + "=?";
                            SQLiteStatement statement = db.compileStatement(query);
                            for (DataSnapshot childSnapshot : snapshot.getChildren()) {

                                try {

                                    BkmModel hl = new BkmModel();
                                    if(childSnapshot != null && childSnapshot.getKey() != null ) {
                                        if (hyphenCountMoreThan2(childSnapshot.getKey()))
                                            continue;
                                        hl.setVr(childSnapshot.getKey());

                                        String clr = (String) childSnapshot.child("cr").getValue();
                                        // A "#" colour is turned into its int value as text. For
                                        // example, "#FF0000" gives 0xFFFF0000 from
                                        // Color.parseColor and is stored as "-65536". A colour
                                        // without "#" must already be decimal text.
                                        if(clr != null && clr.contains("#")){
                                            clr =  "" + Color.parseColor(clr);
                                        }
                                        hl.setCr(clr);

                                        ClassUtils.showLogger("resHgl Hgl:\t" + hl.toString());

                                        statement.clearBindings();
                                        statement.bindString(1, "1");
                                        // A null or non-numeric colour throws here, and
                                        // only that row is skipped, as is an unknown "#"
                                        // colour from parseColor or a colour that is not text.
                                        statement.bindLong(2, Integer.parseInt(hl.getCr()));
                                        // Hyphens become dots as for bookmarks; for example,
                                        // "a-b-c" becomes "a.b.c".
                                        statement.bindString(3, hl.getVr().replace("-","."));
                                        if (statement.executeUpdateDelete() > 0) {
                                            i++;
                                        }
                                    }

                                } catch (Exception e) {
                                    ClassUtils.showLogger(e);
                                }
                            }
                            ClassUtils.showLogger("hglCnt: " + i);


                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }finally {
                            utils.saveLongSharedPref("hghL", System.currentTimeMillis());
                            // Devotionals are the last section, and resDev also records the
                            // overall restore time.
                            resDev(rootRef, fireUsrId);
                        }

                    });
                }

                @Override
                public void onCancelled(@NonNull final DatabaseError databaseError) {
                    ClassUtils.showLogger("getFireBaseError() myTopFavQuery  " + databaseError.getDetails());

                }
            });
        else
            resDev(rootRef, fireUsrId);


    }

    /**
     * Restores notes into _my_jotter_, keyed by myj_nid, using each child's key as the note id.
     * Unlike the verse sections, this section can insert new rows as well as update existing ones.
     */
    private void resNotes(DatabaseReference rootRef, String fireUsrId) {

        Query myNoteQuery = rootRef.child("devba-notes").child(fireUsrId);

        long myNotes = ClassUtils.getSharedPref(getApplicationContext()).getLong("notesL", 0);

        if( notesR > myNotes)

            myNoteQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    executorService.execute(() -> {

                        try {

                            SQLiteDatabase db = sql.getWritableDatabase();

                            // This loop has no per-child try. A child that fails to map to Note
                            // ends the loop through the outer catch, and later notes are not
                            // restored in this run.
                            for (DataSnapshot childSnapshot : snapshot.getChildren()) {


                                Note note = childSnapshot.getValue(Note.class);
                                if (note != null) {
                                    note.setNid(childSnapshot.getKey());

                                    // Fall back to the older field names when the mapped fields are missing
                                    if(note.getNb() == null){
                                        try {
                                            note.setNb((String) childSnapshot.child("nBody").getValue());

                                        } catch (Exception ignored){}
                                    }

                                    if(note.getNt() == null){
                                        try {
                                            note.setNt((String) childSnapshot.child("nTitle").getValue());

                                        } catch (Exception ignored){}
                                    }

                                    if(note.getNd() == null){
                                        try {
                                            note.setNd((String) childSnapshot.child("nUpdateDate").getValue());

                                        } catch (Exception e){
                                            // nupd is read only when reading "nUpdateDate" throws,
                                            // for example when it holds a non-text value. A
                                            // missing nUpdateDate gives null without throwing, so
                                            // nupd is not tried in that case.
                                            try {
                                                note.setNd((String) childSnapshot.child("nupd").getValue());

                                            } catch (Exception ignored) {}
                                        }
                                    }

                                    ClassUtils.showLogger("Note Dwn:\t" + note.toString());

                                    // The keys are the _my_jotter_ column names, and null body,
                                    // title or time values are put into the row as they are.
                                    ContentValues nValues = new ContentValues();
                                    nValues.put("_myj_nbody_", note.getNb());
                                    nValues.put("_myj_time_", note.getNd());
                                    nValues.put("myj_ntitle", note.getNt());
                                    nValues.put("myj_nid", note.getNid());

                                    try {
                                        // A note whose stored time equals the remote time is left
                                        // untouched and skipped.
                                        if (sql.isPresentAndEqual("_my_jotter_", "myj_nid", note.getNid(), "_myj_time_",note.getNd())){
                                            continue;
                                        }

                                        // When the id exists but the time differs, the remote note
                                        // overwrites the local row.
                                        if(sql.isPresent("_my_jotter_", "myj_nid",note.getNid())){
                                            db.update("_my_jotter_", nValues, "myj_nid =?", new String[]{note.getNid()});
                                            continue;
                                        }

                                        // Otherwise a new row is inserted. If any of these checks
                                        // or writes throws, the catch falls back to an update by
                                        // id, which changes nothing when no row has that id.
                                        db.insert("_my_jotter_", null, nValues);
                                    } catch (Exception e){

                                        //update already existing note.
                                        int updateRow = db.update("_my_jotter_", nValues, "myj_nid =?", new String[]{note.getNid()});
                                        if (updateRow > 0) {
                                            ClassUtils.showLogger("Note Updated Saved Successfully");
                                        }

                                    }
                                }
                            }

                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }finally {
                            utils.saveLongSharedPref("notesL", System.currentTimeMillis());
                            // Highlights follow notes.
                            resHgl(rootRef, fireUsrId);

                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull final DatabaseError databaseError) {
                    ClassUtils.showLogger("getFireBaseError() myTopFavQuery  " + databaseError.getDetails());

                }
            });
        else
            resHgl(rootRef, fireUsrId);
    }

    /**
     * Restores devotionals into swdev_bkm, keyed by dv_did. It neither reads nor writes verse
     * rows, and it ends the chain.
     */
    private void resDev(DatabaseReference rootRef, String fireUsrId) {
        final Query myDevQuery = rootRef.child("devba-devs").child(fireUsrId);
        long myDevs = ClassUtils.getSharedPref(getApplicationContext()).getLong("devsL", 0);
        // When the remote stamp is not newer, nothing runs here, so _last_rest_time_ and the uld
        // value are not updated.
        if(devsR > myDevs) {

            myDevQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    executorService.execute(() -> {

                        try {
                            int i = 0;
                            int m = 0;
                            for (DataSnapshot childSnapshot : snapshot.getChildren()) {

                                try {
                                    SwDevotionalTable devotionalTable = childSnapshot.getValue(SwDevotionalTable.class);
                                    if (devotionalTable != null) {
                                        devotionalTable.setDv_did(childSnapshot.getKey());
                                        ClassUtils.showLogger("resDev:\t" + devotionalTable.toString());

                                        // An entry is skipped only when its id is already present
                                        // and the mapped entry has a non-null _id; otherwise it is
                                        // inserted, even if that id already exists.
                                        if (sql.isPresent("swdev_bkm", "dv_did", devotionalTable.getDv_did()) && devotionalTable.get_id() != null) {
                                            m++;
                                        } else {
                                            sql.insertSwDev(devotionalTable, "swdev_bkm", false);

                                        }
                                        // i counts every mapped entry, inserted or skipped, while
                                        // m counts only the skipped ones. For example, 5 entries
                                        // with 2 already present log devCnt 5 and devPresCnt 2.
                                        i++;
                                    }
                                } catch (Exception e) {
                                    ClassUtils.showLogger(e);
                                }
                            }

                            ClassUtils.showLogger("reDev() devCnt: " + i + "\t devPresCnt: " + m);

                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }finally {
                            utils.saveLongSharedPref("devsL", System.currentTimeMillis());  // <-- set Local datefor last dev restore
                            // _last_rest_time_ is saved only here, so it changes only when the
                            // devotional section was fetched.
                            utils.saveLongSharedPref("_last_rest_time_", System.currentTimeMillis());
                            try {
                                // Writes the local Date string to the user's record. setValue
                                // completes asynchronously and its result is not checked, so only
                                // a synchronous throw reaches the catch.
                                rootRef.child("devba-users").child(fireUsrId).child("uld").setValue(new Date().toString());

                            }catch (Exception e){
                                ClassUtils.showLogger(e);
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull final DatabaseError databaseError) {
                    // As in the other sections, cancellation only logs and ends the chain.
                    ClassUtils.showLogger("getFireBaseError() myDevQuery  " + databaseError.getDetails());

                }
            });
        }


    }

    /**
     * Counts the '-' characters across the whole string and returns true for three or more; a ref
     * with no hyphens returns false.
     */
    private boolean hyphenCountMoreThan2(String oref) {
        int ct = 0;
        for(char c: oref.toCharArray()){

            if(c == '-')
                ct++;
        }

        return ct > 2;

    }



}
