/*
 * Shows the notes stored in the local _my_jotter_ SQLite table in a full-width dialog, newest
 * first. From there the user can open a note, start a new one or swipe a row to delete it.
 * onCreateView wires a RecyclerView to an adapter that shares the fragment's notes list, then
 * getNoteListTask refills that list from the database. Tapping a row or NEW NOTE opens
 * MyNotesDialogFragment and closes this dialog. The swipe Delete button removes the note from
 * SQLite first, then from the list and, when a user id is stored, from the Firebase Realtime
 * Database.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.Note;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class MyNoteListDialogFragment extends DialogFragment
{
    public RecyclerView rv;
    public RecyclerViewAdapter adapter;

    public Button closeButton, newNoteButton;

    /**
     * The same list object is handed to the adapter, so clearing or adding through the adapter
     * changes this field too.
     */
    public List<Note> notes = new ArrayList<>();

    public ClassUtils utils;

    private void diaDismiss() {
        getDialog().dismiss();
    }

    /**
     * Rebuilds the list from scratch: it clears it, reads every row ordered by _myj_time_
     * descending, maps four columns into one Note per row and notifies the adapter once at the
     * end. Any exception is logged and the method returns.
     */
    private void getNoteListTask()
    {
        Cursor c = null;
        try
        {
            // Clearing first stops a reload from appending duplicates of rows already shown.
            adapter.delete();

            // Needs getActivity(), so it only works while the fragment is attached, as it is
            // during onCreateView.
            SwSqliteDb swDB = SwSqliteDb.getInstance(getActivity());
            SQLiteDatabase db = swDB.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM _my_jotter_  ORDER BY _myj_time_ DESC", null);
            // An empty table skips the loop and leaves the list empty after the clear above.
            if (c.getCount() > 0)
            {
                if (c.moveToFirst())
                {
                    do{
                        Note note = new Note();
                        note.setNd(c.getString(c.getColumnIndex("_myj_time_")));
                        note.setNt(c.getString(c.getColumnIndex("myj_ntitle")));
                        note.setNb(c.getString(c.getColumnIndex("_myj_nbody_")));
                        note.setNid(c.getString(c.getColumnIndex("myj_nid")));
                        adapter.add(note);
                    }while (c.moveToNext());
                    c.close();

                    // add() does not notify, so this single call refreshes the view for every row
                    // read.
                    adapter.notifyDataSetChanged();
                }
            }
        }catch(Exception e){
            ClassUtils.showLogger(e);
        }finally{
            // Closed on every path: no rows, a row that fails, or all rows read.
            if (c != null) c.close();
        }
    }

    /**
     * The adapter's row click closes this dialog through this static helper, which reaches the
     * private dismiss method.
     */
    public static void dismissFragment(MyNoteListDialogFragment fragment){
        fragment.diaDismiss(); //=====. dismiss note_list dialog before displaying my notes dialog

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mynotelist, container, false);

        utils = ClassUtils.getInstance(getActivity());

        //set-up the rv view object
        rv = view.findViewById(R.id.recyclervw);
        rv.setHasFixedSize(true);

        //specify an adapter
        adapter = new RecyclerViewAdapter(notes, getActivity());
        rv.setAdapter(adapter);

        //use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(mLayoutManager);

        closeButton = view.findViewById(R.id.subCbut); //=====. CLOSE button
        newNoteButton = view.findViewById(R.id.newbut); //=====. NEW NOTE button

        // Must run after the adapter is created, because getNoteListTask fills the list through
        // it.
        getNoteListTask(); //=====. Invoke the rv with the latest entries from Local DB

        getDialog().setTitle("MY NOTES");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null makes the editor start empty and treat its save as a new insert.
                MyNotesDialogFragment noteDialog = MyNotesDialogFragment.getInstance(null); //==. Create a new my notes instance
                noteDialog.show(getActivity().getSupportFragmentManager(), noteDialog.getTag());

                // The list closes as the editor opens. The editor's list button later opens a
                // fresh list instance.
                getDialog().dismiss();
            }
        });

        return view;
    }

    //============================================
    //this is the custom RecyclerViewAdapter class
    //============================================
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        //the list of note objects
        public List<Note> notes;
        public Context context;

        //constructor which prepares the list when its called
        public RecyclerViewAdapter(List<Note> notes, Context context) {
            // The caller's list is kept by reference, which keeps the fragment's notes field and
            // the adapter in step.
            this.notes = notes;
            this.context = context;

            // With stable IDs on, RecyclerView keys row views by getItemId, which returns the
            // position: the item at index 2 has ID 2.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Adds without notifying. The caller must notify afterwards, as getNoteListTask does.
         */
        public void add(Note note){
            notes.add(note);
        }

        public void animate(RecyclerView.ViewHolder viewHolder) {

            // The animation is attached on each bind, so a row animates again whenever it is
            // rebound, for example when it scrolls back into view.
            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.overshoot);
            viewHolder.itemView.setAnimation(anim);
        }

        public void delete(){
            notes.clear();
            notifyDataSetChanged();
        }

        //=======. Defines the cardview
        public class NoteViewHolder extends RecyclerView.ViewHolder
        {
            public TextView titleView;
            public TextView bodyView;
            public CardView cardView;

            //constructor that accepts the entire item row
            public NoteViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.cardView);
                titleView = itemView.findViewById(R.id.dt);
                bodyView = itemView.findViewById(R.id.dtxt);
            }
        }

        /**
         * Returns null instead of throwing for an index outside the list. The swipe Delete handler
         * checks for that null.
         */
        public Note get(int position) {
            try {
                return notes.get(position);
            }catch(Exception e){}
            return null;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() {
            try {
                return notes.size();
            }catch(Exception e){}
            return 0;
        }

        /**
         * insert and update notify only the changed position, while remove redraws the whole list.
         */
        public void insert(int position, Note data) {
            notes.add(position, data);
            notifyItemInserted(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            final Note listItem = notes.get(i);

            // The cast holds because onCreateViewHolder builds a NoteViewHolder for every view
            // type.
            NoteViewHolder holder = (NoteViewHolder) viewHolder;
            holder.titleView.setText(listItem.getNt());
            holder.bodyView.setText(listItem.getNb());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // listItem is final, so the listener keeps the note from this bind. Passing it
                    // prefills the editor and makes its save an update by the note's id.
                    MyNotesDialogFragment noteDialog = MyNotesDialogFragment.getInstance(listItem); //==. Feed note to notes obj instance
                    // getFragmentManager belongs to the outer fragment, which the inner adapter
                    // can reach.
                    noteDialog.show(getFragmentManager(), noteDialog.getTag()); //==. Show ur note
                    MyNoteListDialogFragment.dismissFragment(MyNoteListDialogFragment.this); //==. dismiss note_list dialog before displaying my notes dialog
                }
            });

            animate(viewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.note_view, viewGroup, false);

            return new NoteViewHolder(itemView);
        }

        /**
         * An exception, such as an index past the end, is printed and the list is left unchanged.
         */
        public void remove(int position) {
            try {
                if(notes!=null) {
                    notes.remove(position);
                    notifyDataSetChanged();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        public void update(int position, Note data) {
            notes.set(position, data);
            notifyItemChanged(position);
        }

    }
    //====================================================================
    //==/ Custom RecyclerViewAdapter Class Ends Here
    //====================================================================


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assign window properties to fill the parent

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The current window attributes are copied first, so only the fields set below change.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        // Margins are fractions of the screen: ten pixels each.
        params.verticalMargin = 10f / getResources().getDisplayMetrics().heightPixels;
        params.horizontalMargin = 10f / getResources().getDisplayMetrics().widthPixels;

        getDialog().getWindow().setAttributes(params);
    }
    //===================================================================================

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //=================================================
        SwipeHelper swipeHelper = new SwipeHelper(getActivity(), rv) {
            @Override
            public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new SwipeHelper.UnderlayButton(
                        "Delete", R.drawable.ic_cancel_white_36dp, Color.parseColor("#FF3C30"),
                      new SwipeHelper.UnderlayButtonClickListener() {
                          @Override
                          public void onClick(int pos) {
                              ClassUtils.showLogger("Delete clicked:\t"+pos);

                              Note note = adapter.get(pos);
                              // A stale position gives null from adapter.get, and then nothing is
                              // deleted.
                              if(note!=null)
                              {
                                  SwSqliteDb swDB = SwSqliteDb.getInstance(getActivity());
                                  // Deletes by note id rather than by position, so every local row
                                  // with that id is removed.
                                  int deletedRows = swDB.getReadableDatabase().delete("_my_jotter_", "myj_nid =?", new String[]{note.getNid()});
                                  // The list row and the cloud copy are only removed when the
                                  // local delete matched at least one row.
                                  if(deletedRows>0){
                                      try{adapter.remove(pos);}catch(Exception e){e.printStackTrace();}

                                      SharedPreferences spf = ClassUtils.getSharedPref(getActivity());
                                      // The default empty string, used when no user id is stored,
                                      // skips the cloud delete, so the note is removed only
                                      // locally.
                                      String userid = spf.getString("_log_userid_", "");

                                      //----. Delete from the relevant branch on the Cloud FB database
                                      if(!userid.equalsIgnoreCase("")) {
                                          DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
                                          // Setting devba-notes/userid/nid to null deletes that
                                          // node. The result arrives asynchronously and is only
                                          // logged, so a failure does not restore the local row.
                                          dbRef.child("devba-notes").child(userid).child(note.getNid()).setValue(null)
                                                  .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                      @Override
                                                      public void onSuccess(Void aVoid) {
                                                          ClassUtils.showLogger("MyNoteListDialogFragment() FireData Deleted Successfully");
                                                      }
                                                  }).addOnFailureListener(new OnFailureListener() {
                                              @Override
                                              public void onFailure(@NonNull Exception e) {
                                                  ClassUtils.showLogger("MyNoteListDialogFragment()FireData Delete Failed: " + e);
                                              }
                                          });
                                      }
                                  }
                              }
                          }
                      }
                ));
            }
        };


    }//==> end of the onViewCreated function
    //===================================================================
}
