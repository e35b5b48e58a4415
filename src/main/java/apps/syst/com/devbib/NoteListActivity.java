/*
 * Lists the notes stored in the SQLite table "_my_jotter_" in a RecyclerView, ordered by
 * _myj_time_ descending, and lets the user add, open or delete them. The activity's notes list is
 * passed to RecyclerViewAdapter, so the adapter's add, clear and remove calls all change that one
 * list. Every resume reloads the list from the database. Adding or opening a note shows
 * MyNotesDialogFragment and reloads once a fragment view in this activity is destroyed. Deleting
 * removes the row locally and, when a user id is stored, the matching node in Firebase Realtime
 * Database.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.Note;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class NoteListActivity extends AppCompatActivity {
    public SwSqliteDb db;
    public ClassUtils utils;
    private int toDayInt;
    private boolean isBookMarked = false;

    public RecyclerViewAdapter adapter;
    /**
     * Shared with the adapter by reference; getNoteListTask refills it through adapter.delete and
     * adapter.add.
     */
    public List<Note> notes = new ArrayList<>();
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    //ad
    private AdView mAdView;

    @Override
    public void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that its interceptors act on the views this activity
        // inflates.
        try{ super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase)); }
        catch (Exception e){ }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView for the theme to apply to
        // the inflated layout.
        try {
            setTheme(MainApplication.getInstance().getAppTheme(false)); }
        catch (Exception e){ ClassUtils.showLogger(e); }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insplist);

        utils = ClassUtils.getInstance(NoteListActivity.this);
        db = SwSqliteDb.getInstance(getApplicationContext());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        // The adapter starts with an empty list; rows arrive from onResume, which runs after
        // onCreate.
        adapter = new RecyclerViewAdapter(notes, NoteListActivity.this);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        utils.requestNewInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 1 with the bku title and the add_m icon, shown in the app bar when there is
        // room.
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.bku);
        menuItem.setIcon(R.drawable.add_m);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null note opens the dialog for a new note.
                MyNotesDialogFragment f = MyNotesDialogFragment.getInstance(null);
                f.show(getSupportFragmentManager(), f.getTag());
                // The callback is registered with false, so it sees only this manager's own
                // fragments and not their children. The first fragment view destroyed there
                // reloads the list, and the callback then unregisters itself so it fires once.
                getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                        super.onFragmentViewDestroyed(fm, f);
                        refreshNotes(NoteListActivity.this);
                        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                    }
                }, false);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handler() on the main thread shows ads 1000 ms later; the reload below runs at once and
        // does not wait for it.
        new Handler().postDelayed(() -> {
            utils.showAds(NoteListActivity.this);

        },1000);
        // Reloading on every resume picks up notes changed while the activity was in the
        // background.
        getNoteListTask();
    }

    //db functions
    private void getNoteListTask(){
        // Reads every row into Note objects in query order and rebinds the list once.
        // adapter.delete empties the list first, so a failed query shows no rows rather than old
        // ones.
        Cursor cu = null;
        try {
            //clear notes then repopulate
            adapter.delete();
            String select = "SELECT * FROM _my_jotter_  ORDER BY _myj_time_ DESC";
            SQLiteDatabase dbase = db.getReadableDatabase();
            cu = dbase.rawQuery(select,null);
            // An empty result skips the loop, so notifyDataSetChanged here runs only after at
            // least one row was added; the clear above has already notified for the empty case.
            if(cu.getCount() > 0) {
                if (cu.moveToFirst()) {
                    do {
                        Note note = new Note();
                        // Values are fetched by column name, so column order does not matter;
                        // myj_nid becomes the id that onDel later deletes by.
                        note.setNd(cu.getString(cu.getColumnIndex("_myj_time_")));
                        note.setNt(cu.getString(cu.getColumnIndex("myj_ntitle")));
                        note.setNb(cu.getString(cu.getColumnIndex("_myj_nbody_")));
                        note.setNid(cu.getString( cu.getColumnIndex("myj_nid")));
                        adapter.add(note); //add note
                    }while (cu.moveToNext());
                    cu.close();
                    adapter.notifyDataSetChanged();//set data
                }
            }
        }catch (Exception e){
            ClassUtils.showLogger(e);
        }finally {
            // Closed on every path: no rows, a row that fails, or all rows read.
            if (cu != null) cu.close();
        }
    }

    /**
     * Static helper that reloads the given activity's list; the lifecycle callbacks call it with
     * NoteListActivity.this.
     */
    public static void refreshNotes(NoteListActivity activity) {
        activity.getNoteListTask();
    }

    /**
     * Declared as an inner class, so it reaches the activity's fragment manager and can build
     * dialogs on NoteListActivity.this.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public List<Note> notes;
        public Context context;

        public RecyclerViewAdapter(List<Note> notelist, Context mContext){
            notes = notelist;
            context = mContext;
            // Stable ids come from getItemId, which returns the position, so a row's id is its
            // current index.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.note_view,viewGroup,false);
            NoteViewHolder viewHolder = new NoteViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The note and position are captured at bind time; the delete dialog later passes that
            // position to onDel.
            final Note note = notes.get(position);
            NoteViewHolder nv = (NoteViewHolder) viewHolder;
            nv.title.setText(note.getNt());
            nv.body.setText(note.getNb());
            //click note
            nv.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTapNote(note);
                }
            });
            nv.body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTapNote(note);
                }
            });
            //click delete
            nv.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first: YES runs onDel with the bound note and
                    // position, and NO only dismisses because its listener is null.
                    new AlertDialog.Builder(NoteListActivity.this)
                            .setTitle("Delete Note?").setMessage(note.getNt())
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onDel(note,position);
                                }
                            })
                            .setNeutralButton("NO",null)
                            .create().show();
                }
            });
        }

        /**
         * Opens the dialog on the tapped note and, like the add menu item, reloads the list once
         * when the next fragment view here is destroyed.
         */
        private void onTapNote(Note note){
            MyNotesDialogFragment f = MyNotesDialogFragment.getInstance(note);
            f.show(getSupportFragmentManager(), f.getTag());
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                    super.onFragmentViewDestroyed(fm, f);
                    refreshNotes(NoteListActivity.this);
                    getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(this);
                }
            }, false);
        }
        /**
         * Deletes the row whose myj_nid equals the note's id. Only when at least one row was
         * deleted are the list row and the Firebase copy removed, so a note missing from the table
         * changes nothing.
         */
        private void onDel(Note note, int position){
            ClassUtils.showLogger("NoteListActivity Delete clicked:\t");
            //delete from sqlite
            if(note != null) {
                SwSqliteDb db = SwSqliteDb.getInstance(NoteListActivity.this);
                SQLiteDatabase dbase = db.getReadableDatabase();
                int deletedRows = dbase.delete("_my_jotter_", "myj_nid =?", new String[]{note.getNid()});
                if (deletedRows > 0) {
                    try {
                        // remove throws if the position no longer fits the list; catching it here
                        // lets the Firebase delete below still run.
                        remove(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //delete fireData
                    String userid = ClassUtils.getSharedPref(NoteListActivity.this)
                            .getString("_log_userid_", "");
                    // With no stored "_log_userid_", whose default is empty, only the local copy
                    // is deleted.
                    if (!userid.equalsIgnoreCase("")) {
                        //firebase get instance
                        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
                        final DatabaseReference myRef = rootRef.child("devba-notes")
                                .child(userid).child(note.getNid());
                        // Writing null to a Realtime Database location removes it, here
                        // devba-notes/<userid>/<nid>.
                        myRef.setValue(null)
                                //onsuccess saved
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        ClassUtils.showLogger("MyNoteListDialogFragment() FireData Deleted Successfully");
                                        // After a successful remote delete, the current time in
                                        // milliseconds is written to devba-tupd/<userid>/notes as
                                        // the time this user's notes last changed.
                                        DatabaseReference notesUpdateRef = rootRef.child("devba-tupd")
                                                .child(userid).child("notes");
                                        notesUpdateRef.setValue(System.currentTimeMillis());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        ClassUtils.showLogger("MyNoteListDialogFragment()FireData Delete Failed: " + e);
                                    }
                                });
                    }
                }
            }
        }
        public void animate(RecyclerView.ViewHolder viewHolder){
            final Animation animAlpha = AnimationUtils.loadAnimation(context, R.anim.overshoot);
            //anim
            viewHolder.itemView.setAnimation(animAlpha);
        }
        @Override
        public int getItemCount() {
            // If reading the list size throws, the adapter reports 0 rows instead.
            try{ return notes.size(); }
            catch (Exception e){ return 0; }
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
        /**
         * Adds without notifying, so a caller like getNoteListTask can notify once after a whole
         * batch.
         */
        public void add(Note item){
            notes.add(item);
        }
        /**
         * insert and update notify only the affected position, so just that row is rebound.
         */
        public void insert(int position, Note item){
            notes.add(position, item);
            notifyItemInserted(position);
        }
        /**
         * Returns null instead of throwing when the position is out of range.
         */
        public Note get(int position){
            Note note = null;
            try {
                note = notes.get(position);
            }
            catch(Exception e){ }
            return note;
        }
        public void update(int pos, Note item){
            notes.set(pos, item);
            notifyItemChanged(pos);
        }
        /**
         * notifyItemRemoved marks the removed row, and notifyDataSetChanged then rebinds every
         * row, so the positions captured in onBindViewHolder match the new indexes.
         */
        public void remove(int position){
            if(notes!=null) {
                notes.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        }
        /**
         * Empties the shared list and notifies, leaving the RecyclerView with no rows.
         */
        public void delete(){
            notes.clear();
            notifyDataSetChanged();
        }

        /**
         * Holds the card, title, body and delete views of one note_view row; they are looked up
         * once for each holder.
         */
        public class NoteViewHolder extends RecyclerView.ViewHolder{
            public CardView cardView;
            public TextView title, body;
            public TextView deleteButton;

            public NoteViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                title = itemView.findViewById(R.id.dt);
                body = itemView.findViewById(R.id.dtxt);
                deleteButton = itemView.findViewById(R.id.del);
            }
        }
    }
}
