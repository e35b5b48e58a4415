/*
 * Edits one note in a dialog and saves it to the local _my_jotter_ table. The static currentNote,
 * set by getInstance before the dialog is built, drives all of this. onCreateView prefills the
 * fields from it. saveNote inserts a new row when it is null and otherwise updates the row with
 * its id. Text watchers record edits. The list button and onDismiss read the body flag to offer a
 * save, or to keep the unsaved body in shared preferences. onResume stretches the dialog across
 * the screen.
 */
package apps.syst.com.devbib;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import apps.syst.com.devbib.Models.Note;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

public class MyNotesDialogFragment extends DialogFragment
{
    /**
     * Static, so every instance shares it. Each getInstance call replaces it, and it keeps its
     * value after the dialog closes.
     */
    public static Note currentNote;

    public LinedEditText noteBody;
    public EditText titleEdit;
    public Button cancelButton, saveButton, listButton;

    public boolean bodyChanged = false;
    public boolean titleChanged = false;

    public ClassUtils utils;

    /**
     * Use this instead of the constructor. It stores the note, or null for a new one, that
     * onCreateView reads to prefill the fields.
     */
    public static MyNotesDialogFragment getInstance(Note note) {
        currentNote = note;
        return new MyNotesDialogFragment();
    }

    //\\===============================
    public void saveNote()
    {
        ClassUtils.showLogger("saveNote() Entered");

        String ntitle = titleEdit.getText().toString();
        String body = noteBody.getText().toString();

        boolean isUpdate = false;

        // Three outcomes: both fields empty closes without saving, exactly one empty shows a
        // snackbar and keeps the dialog open, and both filled writes to SQLite.
        if (TextUtils.isEmpty(ntitle) && TextUtils.isEmpty(body))
        {
            //nothing written, just close the dialog
            getDialog().dismiss();
            return;
        }
        else if (TextUtils.isEmpty(ntitle) || TextUtils.isEmpty(body)) {
            utils.showSnack("Missing field.", titleEdit);

            return;
        }
        else
        {
            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
            String noteId = "";

            //==========================================
            // Local DB Insertion
            //==========================================
            if (currentNote == null)
            {//==./ Creating a new notes
                currentNote = new Note();

                // push().getKey() generates a unique child key on the device without writing to
                // Firebase. It becomes the note's id locally and in the cloud branch that the
                // list's delete uses.
                noteId = dbRef.child("devba-notes").push().getKey();
                currentNote.setNid(noteId);

            } else {//..updating an existing note
                noteId = currentNote.getNid();

                isUpdate = true;
            }

            currentNote.setNb(body);
            currentNote.setNt(ntitle);
            // The time is stored as milliseconds since the epoch, written as text. The list orders
            // rows by the column that holds this value.
            currentNote.setNd(""+new Date().getTime());

            SwSqliteDb swDB = SwSqliteDb.getInstance(getActivity());
            SQLiteDatabase db = swDB.getWritableDatabase();
            ContentValues values = new ContentValues();

            // These keys are the _my_jotter_ column names that the list reads back.
            values.put("_myj_nbody_", body);
            values.put("_myj_time_", ""+new Date().getTime());
            values.put("myj_ntitle", ntitle);
            values.put("myj_nid", noteId);

            ClassUtils.showLogger("isUpdate: "+isUpdate+"\tContentValues:\t"+values.toString());

            if(!isUpdate) {

                long rowid = db.insert("_my_jotter_", null, values);
                // insert() returns -1 on failure. The dialog then stays open with the text
                // unchanged, and the next save tries the insert again.
                if (rowid <= 0) {
                    // Dropping the half-built note sends the retry back through the null branch,
                    // which takes a fresh push key.
                    currentNote = null;
                    utils.showSnack("Error! Note Saving Failed", getView());
                    return;
                }
            }else{
                //update the existing note

                ClassUtils.showLogger("update note section");

                // Matches by note id. Zero updated rows means no local row had that id, and the
                // dialog stays open.
                int updatedRows = db.update("_my_jotter_", values, "myj_nid =?", new String[]{noteId});
                if (updatedRows <= 0) {
                    utils.showSnack("Error! Note Saving Failed", getView());
                    return;
                }
            }

            // Records the last saved id and a saved flag under these keys.
            utils.saveStrSharedPref("NOTE_DEF", noteId);
            utils.saveBoolSharedPref("is_noted_saved", true);

            utils.showSnack("Note Saved Successfully", getView());

            // Clearing the flag before dismissing stops onDismiss from storing the just-saved body
            // as unsaved text.
            bodyChanged = false;

            getDialog().dismiss();
        }

    }
    //\\===========================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mynotes, container, false);

        utils = ClassUtils.getInstance(getActivity());

        noteBody = view.findViewById(R.id.note);
        titleEdit = view.findViewById(R.id.ntte);
        saveButton = view.findViewById(R.id.subCbut);
        cancelButton = view.findViewById(R.id.canbut);
        // Hidden at creation, so its listener below runs only if the button is made visible again.
        cancelButton.setVisibility(View.GONE);
        listButton = view.findViewById(R.id.listbut);

        try
        {
            if(currentNote!=null){
                noteBody.setText(currentNote.getNb());
                titleEdit.setText(currentNote.getNt());
            }
            // The watchers are added after the prefill above, so loading an existing note sets
            // neither flag.
            noteBody.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ClassUtils.showLogger("noteView afterTextChanged() ");
                    bodyChanged = true;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            titleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ClassUtils.showLogger("noteTitle afterTextChanged() ");
                    titleChanged = true;
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }catch(Exception e){}


        getDialog().setTitle("WRITE NOTE");

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // An exception from saveNote, such as a database error, is logged and the
                    // dialog stays open.
                    saveNote();
                }catch(Exception e){ClassUtils.showLogger(e);}
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only body edits trigger the prompt. A change to the title alone closes the
                // dialog without asking.
                if(bodyChanged) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Save Before Closing")
                            .setMessage("You have made changes. Do you want save the changes?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // saveNote closes the dialog only after a successful save or
                                    // when both fields are empty.
                                    saveNote();
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })

                            .setNeutralButton ("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // getDialog() is this fragment's dialog, not the alert, so No
                                    // closes the editor. onDismiss still stores the body, because
                                    // bodyChanged is still true.
                                    getDialog().dismiss();
                                }
                            })

                            .create()
                            .show();

                }else{ getDialog().dismiss(); }
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With body edits, Yes saves and closes the editor on success but does not open
                // the list, while No opens the list with the editor still open. Without edits the
                // list opens directly.
                if(bodyChanged) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Save Before Closing")
                            .setMessage("You have made changes. Do you want save the changes?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    saveNote();
                                }
                            })

                         .setNeutralButton ("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    //Open the list of saved notes
                                    MyNoteListDialogFragment noteListDialog = new MyNoteListDialogFragment();
                                    noteListDialog.show(getActivity().getSupportFragmentManager(), noteListDialog.getTag());
                                }
                            })

                            .create()
                            .show();

                }else{
                    //Open the list of saved notes
                    MyNoteListDialogFragment noteListDialog = new MyNoteListDialogFragment();
                    noteListDialog.show(getActivity().getSupportFragmentManager(), noteListDialog.getTag());
                }

            }

        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        //===. keep unsaved note text in the shared preferences
        if(bodyChanged)
        {
            try{
                utils.saveStrSharedPref("MY_NOTES", noteBody.getText().toString());
			} catch(Exception e){ClassUtils.showLogger(e);}
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Assign window properties to fill the parent

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying first means only the size, gravity and margins change.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        // Margins are fractions of the screen: ten pixels each.
        params.verticalMargin = 10f / getResources().getDisplayMetrics().heightPixels;
        params.horizontalMargin = 10f / getResources().getDisplayMetrics().widthPixels;

        getDialog().getWindow().setAttributes(params);
    }

}
