/*
 * Lists the verses marked as favourites in the local SQLite database, lets the user narrow them by
 * Bible division and lets them select items for bulk actions. getFavTask empties the adapter and
 * refills it from the bobsVerses table, keeping only rows whose book id passes
 * ClassUtils.searchFilter for the chosen division. A popup, built once in onCreate, supplies the
 * division names and reruns getFavTask on each choice. Long clicks start a toolbar action mode
 * whose title tracks the selection count, and onActivityResult patches one item's comment after it
 * has been edited.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class FavActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public RecycleViewAdapter adapter;
    public ClassUtils classUtils;
    /**
     * The same list instance goes to both the adapter and the action-mode callback.
     */
    public ArrayList<VersesModel> verses = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    public SwSqliteDb sqliteDb;

    //action menu instance
    private ActionMode mActionMode;
    private AdView mAdView;
    private PopupWindow popDivWindow;
    /**
     * Current division filter. onCreate passes this default to getFavTask, and it is replaced
     * whenever an item is picked in the popup.
     */
    private String searchFilter = "Whole Bible";

    /**
     * Rebuilds the list for one division: it clears the adapter, queries all rows with isfav = 1
     * in vid order and turns each row that passes the filter into a VersesModel. Any error is
     * logged, and the rows added before it stay in the list.
     */
    private void getFavTask(String bibDivFilter) {
        Cursor cursor = null;
        try {
            // clear adapter
            adapter.delete();
            recyclerView.removeAllViewsInLayout();
            //query data list
            SQLiteDatabase db = sqliteDb.getReadableDatabase();
            // The favourite flag is bound as the string "1". The division filter runs in Java for
            // each row rather than in SQL, so every favourite is read on each load.
            cursor = db.rawQuery("SELECT * FROM bobsVerses WHERE isfav=?  ORDER BY vid ASC", new String[]{"1"});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // bid is read as text and parsed. A non-numeric value throws and ends the
                        // whole load through the outer catch.
                        int bid = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bid")));
                        if (classUtils.searchFilter(bibDivFilter,bid)) {
                            VersesModel versesModel = new VersesModel();
                            // The main text comes from the column named by
                            // ClassUtils._DEF_BIB_SET_, and each translation column is also copied
                            // on its own.
                            versesModel.setVerseText(cursor.getString(cursor.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                            versesModel.setAmpVerseTxt(cursor.getString(cursor.getColumnIndex("amp_vtxt")));
                            versesModel.setKjvVerseTxt(cursor.getString(cursor.getColumnIndex("kjv_vtxt")));
                            versesModel.setNkjvVerseTxt(cursor.getString(cursor.getColumnIndex("nkjv_vtxt")));
                            versesModel.setNivVerseTxt(cursor.getString(cursor.getColumnIndex("niv_vtxt")));
                            versesModel.setEsvVerseTxt(cursor.getString(cursor.getColumnIndex("esv_vtxt")));
                            versesModel.setMsbVerseTxt(cursor.getString(cursor.getColumnIndex("msb_vtxt")));
                            versesModel.setNltVerseTxt(cursor.getString(cursor.getColumnIndex("nlt_vtxt")));
                            versesModel.setVerseNum(cursor.getString(cursor.getColumnIndex("vnum")));
                            versesModel.setChapterID(cursor.getString(cursor.getColumnIndex("cid")));
                            versesModel.setBookID(cursor.getString(cursor.getColumnIndex("bid")));
                            versesModel.setVerseID(cursor.getInt(cursor.getColumnIndex("vid")) + "");
                            versesModel.setOsisRef(cursor.getString(cursor.getColumnIndex("oref")));
                            versesModel.setFav(cursor.getInt(cursor.getColumnIndex("isfav")));
                            versesModel.setComment(cursor.getString(cursor.getColumnIndex("com")));
                            versesModel.setFav(true);
                            versesModel.setVerseDiary(true);
                            // isBg and bgcolor are read in their own try block. A failure there
                            // only resets this row to no background (bgcolor 0, isBg "0") and does
                            // not stop the load.
                            try {
                                versesModel.setIsBg(cursor.getString(cursor.getColumnIndex("isBg")));
                                versesModel.setBgColor(cursor.getInt(cursor.getColumnIndex("bgcolor")));
                            } catch (Exception e) {
                                versesModel.setBgColor(0);
                                versesModel.setIsBg("0");
                            }
                            adapter.add(versesModel);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    // This notice is only reached when the query returned rows but none passed the
                    // filter; with no favourites at all, nothing is shown.
                    if (adapter.getItemCount() <= 0) {
                        Snackbar.make(recyclerView, "No result found. Try another filter", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        } finally {
            // Closed on every path: no rows, a row that fails, or all rows read.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Flips the selection of one row, then keeps the action mode in step. The mode starts when the
     * first item is selected, finishes when the last one is cleared, and otherwise only has its
     * title updated, for example "3 selected". The callback receives the user id stored under
     * "_log_userid_", or an empty string if none is saved.
     */
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);//Toggle the selection

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;//Check if any items are already selected or not

        if (hasCheckedItems && mActionMode == null)//there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ToolbarActionModeCallback
                    (this, adapter, verses, false, ClassUtils.getSharedPref(this).getString("_log_userid_", "")));
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)//set action mode pager text
            mActionMode.setTitle(String.valueOf(adapter
                    .getSelectedCount()) + " selected");
    }

    /**
     * Builds the division picker, with its entries taken from sqliteDb.getBookDivArr. Choosing an
     * entry stores it as searchFilter, closes the popup and reloads the list with that filter.
     */
    private PopupWindow popupBdivWindow() {

        // initialize a popup window
        PopupWindow popupWindow = new PopupWindow(this);

        // create a list view
        ListView listViewBdiv = new ListView(this);

        listViewBdiv.setAdapter(new ArrayAdapter(this, R.layout.my_drop_down_list_item, sqliteDb.getBookDivArr()));

        // handle item click events
        listViewBdiv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                searchFilter = parent.getItemAtPosition(position).toString();
                popupWindow.dismiss();
                getFavTask(searchFilter);
            }
        });

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        // The width is in pixels, so its physical size varies with screen density; the height
        // follows the list content.
        popupWindow.setWidth(350);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewBdiv);

        return popupWindow;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so its interceptors apply to views inflated in this
        // activity; any exception from the wrapping is ignored.
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme must be set before super.onCreate and setContentView for the inflated
            // layout to use it. If this fails, the manifest theme stays.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fav);
        classUtils = ClassUtils.getInstance(FavActivity.this);

        sqliteDb = SwSqliteDb.getInstance(getApplicationContext());
        recyclerView = findViewById(R.id.recyclerview);
        adapter = new RecycleViewAdapter(verses, FavActivity.this, new ShareDialog(this));
        // calls the recycle adapter to manage data
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(FavActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        // A plain click changes the selection only while action mode is active. A long click
        // always does, and it is how selection starts. Double clicks and swipes are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(FavActivity.this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                //If ActionMode not null select item
                if (mActionMode != null)
                    onListItemSelect(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                //Select item on long click
                onListItemSelect(position);
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }
        }));

        // The popup must exist before onOptionsItemSelected can open it. The first load uses the
        // default filter.
        popDivWindow = popupBdivWindow();//list of books sort by bible division
        getFavTask(searchFilter);

        classUtils.goToSettings(FavActivity.this);
        //set fade transition
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.srch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        classUtils.clickSound();
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                FavActivity.this.finish();
                break;
            case R.id.bfil:
                // The popup drops down anchored to the filter item's view in the toolbar.
                View srchView = findViewById(R.id.bfil);
                popDivWindow.showAsDropDown(srchView);
                break;
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 101 with RESULT_OK is handled. When the extra isComChanged is true, the row
        // index saved under "_com_clicked_int_" in shared preferences picks the item. That item's
        // comment becomes the returned ComChanged text, and only that row is redrawn.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    //reload fav
                    if (intent.getBooleanExtra("isComChanged", false)) {
                        VersesModel versesModel = adapter.get(ClassUtils.getSharedPref(FavActivity.this).getInt("_com_clicked_int_", -1));
                        versesModel.setComment(intent.getStringExtra("ComChanged"));
                        adapter.update(ClassUtils.getSharedPref(FavActivity.this).getInt("_com_clicked_int_", -1), versesModel);
                        adapter.notifyItemChanged(ClassUtils.getSharedPref(FavActivity.this).getInt("_com_clicked_int_", -1));
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * The finish call in onListItemSelect does not clear the field. This must be called once the
     * mode ends so that a later selection starts a fresh mode.
     */
    public void setNullToActionMode() {
        if (mActionMode != null)
            mActionMode = null;
    }

    /**
     * Reports whether the selection toolbar is showing, as tracked by mActionMode.
     */
    public boolean isActionModeActive() {
        return mActionMode != null;
    }
}
