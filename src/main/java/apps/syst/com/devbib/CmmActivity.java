/*
 * Lets the user see one verse and edit its comment. onCreate loads the verse named by the bid, cid
 * and vnum extras through SwSqliteDb, shows it as the only item of a RecyclerView, and fills the
 * editor with its comment. Save writes the text and a timestamp to the bobsVerses row with the
 * verse's osis reference; when the bsvv and _pro_sync_1yr_ preferences are both set, it also
 * pushes the text to Firebase under devba-bkms. Back, up and cancel all go through sendResult,
 * which hands isComChanged and ComChanged to the caller.
 */
package apps.syst.com.devbib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BkmModel;
import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class CmmActivity extends AppCompatActivity {

    public ClassUtils utils;
    public Button cancelButton;
    public Button saveButton;
    public EditText commentEditText;
    public SwSqliteDb db;
    public VersesModel verseModel;
    /**
     * Set true only after a local row update succeeds; it is never reset to false, so later failed
     * saves do not clear it.
     */
    private boolean isCommentChanged = false;
    /**
     * Holds the text of the last successful save and stays an empty string if nothing was saved.
     */
    public String changedComment = "";
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RecycleViewAdapter adapter;
    /**
     * Backing list for the adapter; it holds at most the one loaded verse.
     */
    public List<VersesModel> verses = new ArrayList<>();

    /**
     * Always returns RESULT_OK, even if nothing changed, so the caller must read isComChanged to
     * tell the two cases apart.
     */
    private void sendResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("isComChanged", isCommentChanged);
        resultIntent.putExtra("ComChanged", changedComment);
        setResult(Activity.RESULT_OK, resultIntent);
        this.finish();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }
    }
    @Override
    public void onBackPressed() {
        // the result has to be set before the activity finishes
        sendResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmm);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        utils = ClassUtils.getInstance(this);
        db = SwSqliteDb.getInstance(getApplicationContext());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        // The adapter gets the shared verses list, this activity, and a ShareDialog bound to it.
        adapter = new RecycleViewAdapter(verses, this, new ShareDialog(this));
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        String bid = getIntent().getStringExtra("bid");
        String cid = getIntent().getStringExtra("cid");
        String vnum = getIntent().getStringExtra("vnum");
        commentEditText = findViewById(R.id.cmm);
        // When no verse is found, the list and the editor stay empty and the save button does
        // nothing.
        verseModel = db.getVerseVersions(bid, cid, vnum);
        if(verseModel != null) {
            adapter.insert(0, verseModel);
            commentEditText.setText(verseModel.getComment());
        }
        cancelButton = findViewById(R.id.canBut);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndClose(CmmActivity.this);
            }
        });

        saveButton = findViewById(R.id.savBut);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vu) {
                String commentValue = commentEditText.getText().toString();
                // One timestamp is used both for the local row and for the Firebase entry, so the
                // two records carry the same time.
                Long created = System.currentTimeMillis();
                SQLiteDatabase localDB = db.getWritableDatabase();
                ContentValues content = new ContentValues();
                // Without the verse there is no row to write the comment to.
                if (verseModel != null && !commentEditText.getText().toString().isEmpty()) {
                    content.put("com", commentValue);
                    content.put("comm_time", created);
                    // Matches on the oref column equal to the verse's osis reference; a result of
                    // 0 means no row matched, and the user sees "Saving Failed".
                    int updated = localDB.update("bobsVerses", content, "oref=?", new String[]{verseModel.getOsisRef()});
                    if(updated > 0) {
                        utils.showToast("Saving Successful");
                        isCommentChanged = true;
                        changedComment = commentEditText.getText().toString();
                        // Marks a change still to be uploaded; only a successful Firebase write
                        // below clears it.
                        utils.saveBoolSharedPref("is_diary_changed", true);
                        boolean bsvv =  ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsvv", false);
                        boolean _pro_sync_1yr_ =  ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_pro_sync_1yr_", false);

                        // Uploads only when both preferences are true; otherwise the comment stays
                        // local with is_diary_changed left true.
                        if(bsvv && _pro_sync_1yr_) {
                            BkmModel diary = new BkmModel();
                            diary.setBkm(commentValue);
                            diary.setTs(created);
                            DatabaseReference dRef = FirebaseDatabase.getInstance().getReference();
                            String uId = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
                            // Dots in the reference are replaced with hyphens because Firebase
                            // keys cannot contain '.', so "Gen.1.1" is stored as "Gen-1-1".
                            dRef.child("devba-bkms").child(uId)
                                    .child(verseModel.getOsisRef().replace(".", "-"))
                                    .setValue(diary)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            ClassUtils.showLogger("cmmActivity() isDiaryChanged FireData Saved Successfully");
                                            utils.saveBoolSharedPref("is_diary_changed", false);
                                            // After a successful write, the current time is stored
                                            // under devba-tupd/<uId>/bkm.
                                            dRef.child("devba-tupd").child(uId)
                                                    .child("bkm").setValue(System.currentTimeMillis());
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // On failure the error is only logged, and
                                            // is_diary_changed stays true.
                                            ClassUtils.showLogger("cmmActivity() isDiaryChanged FireData Failed: " + e);
                                        }
                                    });
                        }
                    }else {
                        utils.showToast("Saving Failed");
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the bar shows only the up arrow, which
        // onOptionsItemSelected handles.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        utils.clickSound();
        // The up arrow returns the result and closes the screen, just as back does.
        if (item.getItemId() == android.R.id.home) {
            sendResult();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Static helper used by the cancel button; it returns the same result as back, so any save
     * done earlier is still reported.
     */
    public static void cancelAndClose(CmmActivity activity) {
        activity.sendResult();
    }
}
