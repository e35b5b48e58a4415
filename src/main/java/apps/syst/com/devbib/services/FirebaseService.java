/*
 * Mirrors one user's data from Firebase Realtime Database into the local SQLite store held by
 * SwSqliteDb. fetchData reads the user id and a sync flag from shared preferences, then attaches
 * or detaches child listeners on five per-user nodes: bookmarks, favourites, notes, highlights and
 * devotionals. Each listener turns added, changed or removed children into writes. Those writes
 * run on a single-thread executor, either directly as Runnables or as Callables sent through the
 * completion service that wraps it. Bookmark and highlight events are parsed on the calling thread
 * by procBkm and procHgl before their Callable is queued. The class is a lazily created singleton
 * that keeps the first Context it receives.
 */
package apps.syst.com.devbib.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.HglModel;
import apps.syst.com.devbib.Models.Note;
import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.SwSqliteDb;
import apps.syst.com.devbib.services.callables.BkmCallable;
import apps.syst.com.devbib.services.callables.DevCallable;
import apps.syst.com.devbib.services.callables.HglCallable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseService {

    /**
     * Set once by getInstance; later calls return this object, so the Context from the first call
     * is the one kept.
     */
    private static FirebaseService instance = null;
    /**
     * Static, and assigned only by the constructor, which getInstance runs once; every listener,
     * Runnable and Callable writes through this SwSqliteDb.
     */
    private static SwSqliteDb sql ;
    /**
     * Used only by fetchData to reach the shared preferences.
     */
    private Context context;
    /**
     * Writes run one at a time, in the order their events arrive.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Wraps the same single-thread executor, so Callables submitted here and Runnables passed to
     * executorService.execute share one queue and one thread. An add event queued before a remove
     * event for the same key is therefore applied first.
     */
    public CompletionService<Integer> completionService= new ExecutorCompletionService<>(executorService);

    /**
     * Reachable only through getInstance.
     */
    private FirebaseService(Context context) {
        this.context = context;
        sql = SwSqliteDb.getInstance(context);
    }


    /**
     * Bookmark events: adds and changes go through procBkm, which queues a BkmCallable; removals
     * queue a blank bookmark directly. Moves and cancellations are ignored here and in the other
     * listeners.
     */
    private ChildEventListener bkmChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            procBkm(snapshot, "onChildAdded");
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            procBkm(snapshot, "onChildChanged");
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            executorService.execute(() -> {
                String sKey = snapshot.getKey();
                // Keys with more than two hyphens are skipped here just as in procBkm, so removals
                // accept the same keys as additions.
                if (sKey != null && !hyphenCountMoreThan2(sKey)) {
                    BkmModel tmpBkmModel = new BkmModel();
                    tmpBkmModel.setVr(sKey);
                    // A removal is saved as a bookmark with empty text and timestamp 0 through
                    // saveBkm, not through a delete call.
                    tmpBkmModel.setTs(0L);
                    tmpBkmModel.setBkm("");
                    sql.saveBkm(tmpBkmModel);
                }
            });
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };

    /**
     * Highlight events follow the bookmark pattern: procHgl for adds and changes, a direct write
     * for removals.
     */
    private ChildEventListener hglChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
            procHgl(snapshot, "onChildAdded");
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
            procHgl(snapshot, "onChildChanged");
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            executorService.execute(() -> {
                String sKey = snapshot.getKey();
                if (sKey != null && !hyphenCountMoreThan2(sKey)) {
                    HglModel tmpHglModel = new HglModel();
                    tmpHglModel.setVr(sKey);
                    // Colour "0" marks a removed highlight; procHgl stores the colour read from
                    // the data instead.
                    tmpHglModel.setCr("0");
                    sql.saveHgl(tmpHglModel);
                }
            });
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };

    /**
     * Note events are queued as Runnables rather than Callables, and the snapshot key becomes the
     * note id inside procNotes.
     */
    private ChildEventListener noteChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
            executorService.execute(() -> {
                procNotes(snapshot, snapshot.getKey());
            });
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
            executorService.execute(() -> {
                procNotes(snapshot, snapshot.getKey());
            });
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            executorService.execute(() -> {
                String nid = snapshot.getKey();
                // The removed child's key is the note id passed to deleteNote.
                sql.deleteNote(nid);
            });

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    };

    private ChildEventListener devChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
            // The whole snapshot is handed to a DevCallable, which runs later on the executor
            // thread.
            completionService.submit(new DevCallable(snapshot, sql));
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
            completionService.submit(new DevCallable(snapshot, sql));
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            executorService.execute(() -> {
                // The removed value is mapped back into a SwDevotionalTable, and that object, not
                // the key, is passed to deleteSwDev.
                SwDevotionalTable swDevotionalTable = snapshot.getValue(SwDevotionalTable.class);
                sql.deleteSwDev(swDevotionalTable);
            });
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    private ChildEventListener favChildEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            executorService.execute(() -> {
                // The listener sits on the user's node, so its child is the "favs" value itself.
                String s = String.valueOf(snapshot.getValue());
                ClassUtils.showLogger("FirebaseService favs: " + s);
                // A null value becomes the text "null", which passes this check and is saved as a
                // single entry.
                if (!s.isEmpty()) {
                    // The favs value is one '@'-separated list, as getVerFavStr writes it; e.g.
                    // "a@b" saves ["a", "b"].
                    String[] favs = s.split("@");
                    sql.saveFav(favs);

                }
            });

        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            executorService.execute(() -> {
                String s = String.valueOf(snapshot.getValue());
                if (!s.isEmpty()) {
                    String[] favs = s.split("@");
                    sql.saveFav(favs);
                }
            });
        }

        // A removal clears the favourites of the removed list.
        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            executorService.execute(() -> {
                String s = String.valueOf(snapshot.getValue());
                if (!s.isEmpty()) {
                    ContentValues cv = new ContentValues();
                    cv.put(SwSqliteDb.isFav, 0);
                    for (String fav : s.split("@")) {
                        // Each entry costs one update: every VERSES_TB row whose osisRef equals
                        // the entry gets isFav 0, and an entry that matches no row changes
                        // nothing.
                        sql.getWritableDatabase().update(SwSqliteDb.VERSES_TB, cv, SwSqliteDb.osisRef + "=?", new String[]{fav});
                    }
                }

            });
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };

    public void firebaseLogin() {

    }

    /**
     * Returns the one shared instance; the context argument is only used on the first call.
     */
    public static FirebaseService getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseService(context);
        }
        return instance;
    }

    /**
     * Counts '-' characters: e.g. "a-b-c" has 2 and returns false, while "a-b-c-d" has 3 and
     * returns true. An empty string returns false.
     */
    private boolean hyphenCountMoreThan2(String s) {
        int count = 0;
        for (char c : s.toCharArray()) {
            if (c == '-') {
                count++;
            }
        }
        return count > 2;
    }

    /**
     * Runs on the listener's callback thread, not the executor. It only builds the model; the
     * database write happens later, when the queued BkmCallable runs.
     */
    private synchronized void procBkm(DataSnapshot snapshot, String procFrom) {
        String sKey = snapshot.getKey();
        if (sKey == null || hyphenCountMoreThan2(sKey)) {
            return;
        }
        BkmModel tmpBkmModel = new BkmModel();
        // A missing bkm child yields the text "null".
        tmpBkmModel.setBkm(String.valueOf(snapshot.child("bkm").getValue()));
        try {
            // Firebase returns whole numbers as Long, so the cast succeeds for an integer ts. Any
            // exception here, such as a ClassCastException for a decimal or text value, falls back
            // to the current time in milliseconds.
            tmpBkmModel.setTs((Long) snapshot.child("ts").getValue());
        } catch (Exception e) {
            tmpBkmModel.setTs(System.currentTimeMillis());
        }
        tmpBkmModel.setVr(sKey);
        completionService.submit(new BkmCallable(tmpBkmModel,sql));

    }

    /**
     * Follows the same flow as procBkm: the snapshot is parsed on the caller's thread, then an
     * HglCallable is queued.
     */
    private synchronized void procHgl(DataSnapshot snapshot, String procFrom) {
        String sKey = snapshot.getKey();
        if (sKey == null || hyphenCountMoreThan2(sKey)) {
            return;
        }
        HglModel tmpHglModel = new HglModel();
        String s = String.valueOf(snapshot.child("cr").getValue());
        // Hex colours are turned into the Color int, written in decimal; e.g. "#FF0000" becomes
        // "-65536". Values without '#' are kept as given, including "null" when cr is missing.
        // An unknown colour skips only this highlight.
        if (s.contains("#")) {
            try {
                tmpHglModel.setCr("" + Color.parseColor(s));
            } catch (IllegalArgumentException e) {
                ClassUtils.showLogger(e);
                return;
            }
        } else {
            tmpHglModel.setCr(s);
        }
        tmpHglModel.setVr(sKey);
        completionService.submit(new HglCallable(tmpHglModel, sql));

    }

    /**
     * Runs on the pool's thread; synchronized shares the lock with procBkm and procHgl.
     */
    private synchronized void procNotes( DataSnapshot snapshot, String sKey) {
        // Maps the snapshot onto Note; a null result means the child had no value, and then
        // nothing is saved.
        Note tmpNote = snapshot.getValue(Note.class);
        if (tmpNote != null) {
            tmpNote.setNid(sKey);
            // Fields left null by the mapping are filled from the alternative keys nBody, nTitle
            // and nUpdateDate. A value that is not a String throws on the cast, is ignored, and
            // leaves the field null.
            if (tmpNote.getNb() == null){
                try {
                    tmpNote.setNb((String) snapshot.child("nBody").getValue());
                } catch (Exception e) {

                }
            }
            if (tmpNote.getNt() == null)
                try {
                    tmpNote.setNt((String) snapshot.child("nTitle").getValue());
                } catch (Exception e) {

                }
            if (tmpNote.getNd() == null)
                try {
                    // nupd is tried only when the cast of nUpdateDate throws. A missing
                    // nUpdateDate gives null without an exception, so Nd stays null and nupd is
                    // not read.
                    tmpNote.setNd((String) snapshot.child("nUpdateDate").getValue());
                } catch (Exception e) {
                    try {
                        tmpNote.setNd((String) snapshot.child("nupd").getValue());
                    } catch (Exception e2) {

                    }
                }
            // The note is saved even when some of its fields are still null.
            sql.saveNote(tmpNote);
        }
    }

    public void fetchData() {
        ClassUtils.showLogger("FirebaseService fetchData() entered");
        SharedPreferences sharedPreferences = ClassUtils.getSharedPref(context);
        String devUserId = sharedPreferences.getString("_log_userid_", "");
        // An empty user id, which is also the default when the key is absent, returns before any
        // listener is attached or removed.
        if ("".equals(devUserId))
            return;

        // Each query points at the user's child under one top-level node, so each listener sees
        // that user's entries as its children.
        Query bkmReference = FirebaseDatabase.getInstance().getReference("devba-bkms").child(devUserId);
        Query favReference = FirebaseDatabase.getInstance().getReference("devba-favs").child(devUserId);
        Query noteReference = FirebaseDatabase.getInstance().getReference("devba-notes").child(devUserId);
        Query hglReference = FirebaseDatabase.getInstance().getReference("devba-hgh").child(devUserId);
        Query devReference = FirebaseDatabase.getInstance().getReference("devba-devs").child(devUserId);
        // With the sync flag set, all five listeners are attached. Otherwise each listener is
        // removed from its query, and keepSynced(false) stops that node from being kept in the
        // local cache.
        if (sharedPreferences.getBoolean("_pro_sync_1yr_", false)) {
            bkmReference.addChildEventListener(bkmChildEventListener);
            devReference.addChildEventListener(devChildEventListener);
            noteReference.addChildEventListener(noteChildEventListener);
            hglReference.addChildEventListener(hglChildEventListener);
            favReference.addChildEventListener(favChildEventListener);
        } else {
            bkmReference.removeEventListener(bkmChildEventListener);
            bkmReference.keepSynced(false);
            devReference.removeEventListener(devChildEventListener);
            devReference.keepSynced(false);
            noteReference.removeEventListener(noteChildEventListener);
            noteReference.keepSynced(false);
            hglReference.removeEventListener(hglChildEventListener);
            hglReference.keepSynced(false);
            favReference.removeEventListener(favChildEventListener);
            favReference.keepSynced(false);
        }

    }

}
