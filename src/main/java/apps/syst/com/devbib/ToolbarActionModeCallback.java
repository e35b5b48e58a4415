/*
 * Runs the contextual action bar shown while verses are selected in a list, turning the adapter's
 * selected positions into actions on the matching VersesModel entries. Each action reads
 * adapter.getSelectedIds() afresh, uses its keys as indexes into models and skips entries mapped
 * to false. The kind of host activity decides which menu items appear and which activity adapter
 * redraws a row after a verse is marked favourite. When the mode ends, the adapter's selection is
 * cleared and the host activity gets a setNullToActionMode call.
 */
package apps.syst.com.devbib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;

import java.util.List;

public class ToolbarActionModeCallback implements ActionMode.Callback {

    private Context context;
    /**
     * Source of the current selection. Its positions are used directly as indexes into models, so
     * both must describe the same rows in the same order.
     */
    private RecycleViewAdapter adapter;
    private List<VersesModel> models;
    private boolean isListViewFragment;
    public ClassUtils utils;
    public String label = "";
    /**
     * Read once from the "bshrc" preference in the constructor, so a later change to that setting
     * is only seen by callbacks created afterwards.
     */
    public boolean showComments = false;

    /**
     * Stays null when the context is not an AppCompatActivity. Every instanceof check below then
     * fails, so no host-specific menu change, row refresh or reset call happens.
     */
    public AppCompatActivity activity;

    public ToolbarActionModeCallback(Context context, RecycleViewAdapter recycleViewAdapter, List<VersesModel> models, boolean isListViewFragment, String label) {
        this.context = context;
        this.adapter = recycleViewAdapter;
        this.models = models;
        this.isListViewFragment = isListViewFragment;
        utils = ClassUtils.getInstance(this.context);
        this.label = label;
        showComments = ClassUtils.getSharedPref(context).getBoolean("bshrc", false);
        // A context that is not an AppCompatActivity throws ClassCastException here, which is
        // swallowed and leaves activity null.
        try{
            activity = (AppCompatActivity)context;
        }catch(Exception e){
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actn_mode_bib, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Copy and share always sit on the bar, while favourite only goes there if there is room.
        menu.findItem(R.id.action_fav).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Favourite is hidden only when the host is FavActivity.
        if (activity instanceof FavActivity) {
            try
            {
                menu.findItem(R.id.action_fav).setVisible(false);
            }catch(Exception ignored){}
        }
        // Read is moved to the bar when room allows in these two hosts, and hidden below in the
        // three hosts that list it.
        if (activity instanceof FavActivity | activity instanceof VerseDiaryActivity){
            try
            {
                menu.findItem(R.id.action_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }catch(Exception ignored){}
        }
        if (activity instanceof ReadBibActivity | activity instanceof DbrActivity |
                activity instanceof SearchActivity){
            try
            {
                menu.findItem(R.id.action_read).setVisible(false);
            }catch(Exception ignored){}
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {

            // Marks each selected verse that is not yet a favourite, both in the bobsVerses table
            // and in its model. Verses already marked are skipped, and nothing is ever unmarked
            // here.
            case R.id.action_fav:
                //Fav Verse
                SQLiteOpenHelper dbHelper = SwSqliteDb.getInstance(context);
                SparseBooleanArray selectedItemPositions;
                int size;
                selectedItemPositions = adapter.getSelectedIds();
                size = selectedItemPositions.size();
                // An empty selection only shows a toast, and the database is not opened.
                if (size > 0) {
                    VersesModel favModel;
                    // A failure on one verse is logged, and the loop goes on with the next one.
                    for (int i = 0; i <= size - 1; i++) {
                        try {
                            // Keys are adapter positions and values say whether each is selected,
                            // so entries mapped to false are skipped.
                            if (selectedItemPositions.valueAt(i)) {
                                favModel = models.get(selectedItemPositions.keyAt(i));
                                if (favModel.getFav() == 0){
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("isfav", 1);
                                    // The row is matched by its OSIS reference. The model is only
                                    // changed when at least one row was updated, so a reference
                                    // missing from the table leaves both model and list as they
                                    // were.
                                    if(db.update("bobsVerses",  values, "oref=?", new String[] { favModel.getOsisRef() }) > 0){
                                        // After a successful update the model takes the stored
                                        // value 1. The host's own adapter is then updated at the
                                        // same position so that row redraws. A host not listed in
                                        // this chain gets no refresh.
                                        favModel.setFav(values.getAsInteger("isfav"));
                                        //Update RecycleView
                                        if (activity instanceof ReadBibActivity) {
                                            try
                                            {
                                                ((ReadBibActivity) activity).recycleAdapter.update(selectedItemPositions.keyAt(i), favModel);
                                            }catch(Exception ignored){}
                                        }
                                        else if (activity instanceof DbrActivity) {
                                            try
                                            {
                                                ((DbrActivity) activity).adapter.update(selectedItemPositions.keyAt(i), favModel);
                                            }catch(Exception ignored){}
                                        }
                                        else if (activity instanceof SearchActivity) {
                                            try
                                            {
                                                ((SearchActivity) activity).adapter.update(selectedItemPositions.keyAt(i), favModel);
                                            }catch(Exception ignored){}
                                        }
                                        else if (activity instanceof VerseDiaryActivity) {
                                            try
                                            {
                                                ((VerseDiaryActivity) activity).adapter.update(selectedItemPositions.keyAt(i), favModel);
                                            }catch(Exception ignored){}
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) { ClassUtils.showLogger(e); }
                    }
                } else {
                    utils.showToast("No Item Selected");
                }
                break;

            // Builds one line per selected verse, in ascending position order because
            // SparseBooleanArray keeps its keys sorted: selecting rows 3 then 1 copies row 1
            // first. Each line reads "REF - TEXT", with " -- NOTE" added when showComments is on.
            case R.id.action_copy:
                //Copy Verse
                SparseBooleanArray checkedItemPositions;
                int copySize;
                checkedItemPositions = adapter.getSelectedIds();
                copySize = checkedItemPositions.size();
                VersesModel copyModel;
                StringBuilder verseCopy = new StringBuilder();
                // A failure on one verse is logged, and the other verses are still copied.
                for (int i = 0; i <= copySize - 1; i++) {
                    try {
                        if (checkedItemPositions.valueAt(i)) {
                            copyModel = models.get(checkedItemPositions.keyAt(i));
                            verseCopy.append(copyModel.getOsisRef()).append(" - ").append(copyModel.getVerseText());
                            if (showComments)
                                verseCopy.append(" -- " + copyModel.getComment());
                            verseCopy.append("\n");
                        }
                    } catch (Exception e) { ClassUtils.showLogger(e); }
                }
                // When nothing usable is selected, the clipboard is left untouched and no toast
                // appears.
                if (verseCopy.length() > 0){
                    try
                    {
                        // Gets a handle to the clipboard service.
                        ClipboardManager clipboard = (ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Creates a clip object with the data to be copied.
                        ClipData clip = ClipData.newPlainText("verseCopied",
                                verseCopy.toString());
                        // Set the clipboard's primary clip.
                        clipboard.setPrimaryClip(clip);
                        utils.showToast("Copied to Clipboard");
                    }catch(Exception e){ ClassUtils.showLogger(e); }
                }
                break;
            // Builds the same text as copy, but verses are separated by a blank line. The text
            // goes to utils.sharer together with a ShareDialog built on the host activity.
            case R.id.action_share:
                //Share Verse
                SparseBooleanArray shareItemPositions;
                int shareSize = 0;
                shareItemPositions = adapter.getSelectedIds();
                shareSize = shareItemPositions.size();
                VersesModel shareModel;
                StringBuilder verse2Share = new StringBuilder();
                for (int i = 0; i <= shareSize - 1; i++) {
                    try {
                        if (shareItemPositions.valueAt(i)) {
                            shareModel = models.get(shareItemPositions.keyAt(i));
                            verse2Share.append(shareModel.getOsisRef()).append(" - ").append(shareModel.getVerseText());
                            if (showComments)
                                verse2Share.append(" -- " + shareModel.getComment());
                            verse2Share.append("\n\n");
                        }
                    } catch (Exception e) { ClassUtils.showLogger(e); }
                }
                // Empty text shares nothing.
                if (verse2Share.length() > 0)
                    utils.sharer(context, new ShareDialog(activity), "Share Verse", verse2Share.toString());
                break;

            // Opens ReadBibActivity at the first selected verse only. The break after
            // startActivity leaves the loop, so with rows 2 and 5 selected only row 2 is opened.
            case R.id.action_read:
                //Open in Read
                SparseBooleanArray readItemPositions;
                int readSize = 0;
                readItemPositions = adapter.getSelectedIds();
                readSize = readItemPositions.size();
                VersesModel readModel;
                for (int i = 0; i <= readSize - 1; i++) {
                    try {
                        if (readItemPositions.valueAt(i)) {
                            readModel = models.get(readItemPositions.keyAt(i));
                            Intent newIntent = new Intent(context, ReadBibActivity.class);
                            // The "searchbible" flag is passed along with the book, chapter and
                            // verse ids that ReadBibActivity reads under its own keys.
                            newIntent.putExtra("searchbible", true);
                            // Book, chapter and verse are stored as strings. A value that is not a
                            // number throws NumberFormatException, which is logged, and the loop
                            // moves on to the next selected verse.
                            newIntent.putExtra(ReadBibActivity.BKID, Integer.parseInt(readModel.getBookID()));
                            newIntent.putExtra(ReadBibActivity.CHID, Integer.parseInt(readModel.getChapterID()));
                            newIntent.putExtra(ReadBibActivity.VRID, Integer.parseInt(readModel.getVerseNum()));
                            context.startActivity(newIntent);
                            break;
                        }
                    } catch (NumberFormatException e) { ClassUtils.showLogger(e); }
                }
                break;

        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        //remove all the existing selection
        adapter.removeSelection();
        // The host is told about the end of the mode through its setNullToActionMode method.
        // FavActivity and HglVersesActivity are covered here even though the favourite refresh
        // above does not include them. Any other host gets no call.
        if (activity instanceof ReadBibActivity) {
            try
            {
                ((ReadBibActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
        else if (activity instanceof DbrActivity) {
            try
            {
                ((DbrActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
        else if (activity instanceof SearchActivity) {
            try
            {
                ((SearchActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
        else if (activity instanceof VerseDiaryActivity) {
            try
            {
                ((VerseDiaryActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
        else if (activity instanceof FavActivity) {
            try
            {
                ((FavActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
        else if (activity instanceof HglVersesActivity) {
            try
            {
                ((HglVersesActivity) activity).setNullToActionMode();
            }catch(Exception ignored){}
        }
    }
}
