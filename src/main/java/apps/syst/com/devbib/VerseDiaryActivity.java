/*
 * Shows every verse that has a non-empty comment, newest comment first, in a RecyclerView,
 * narrowed by a book-division filter picked from a drop-down popup. onCreate builds the adapter
 * over the verses list, builds the popup and runs the first load. getVerseDiaryTask empties the
 * adapter and refills it from the bobsVerses table each time the filter changes. Long-pressing a
 * row toggles its selection and opens a toolbar action mode; while that mode is open, single taps
 * also toggle. The static helpers let the anonymous listeners reach the private filter, reload and
 * selection code.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class VerseDiaryActivity extends AppCompatActivity {
    public ArrayList<VersesModel> verses = new ArrayList<>();
    public RecyclerView recyclerView;
    public RecycleViewAdapter adapter;
    public LinearLayoutManager layoutManager;
    public ClassUtils utils;
    public SwSqliteDb db;
    public PopupWindow filterPopup;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * The current book-division filter, passed to utils.searchFilter with each row's book id; it
     * is replaced by whichever entry is picked in the popup.
     */
    private String searchFilter = "Whole Bible";
    /**
     * Non-null while the selection toolbar is shown. onListItemSelect starts a mode only when this
     * is null, so it must be cleared through setNullToActionMode before a later selection can open
     * a new one.
     */
    private ActionMode mActionMode;

    /**
     * Rebuilds the list. It empties the adapter, queries every row whose com column is not the
     * empty string with the newest comm_time first, and adds a model only for rows whose book
     * passes the current filter.
     */
    private void getVerseDiaryTask() {
        Cursor c = null;
        try {
            adapter.delete();
            recyclerView.removeAllViewsInLayout();

            c = db.getReadableDatabase().rawQuery("SELECT * FROM bobsVerses WHERE com!=?  " +
                    "ORDER BY comm_time DESC", new String[]{""});

            String bookId;
            // The empty-result snackbar and the delayed interstitial below run only when the query
            // returned rows; if every row was then filtered out, the snackbar still shows.
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        bookId = c.getString(c.getColumnIndex("bid"));
                        // bid is parsed as an integer. A non-numeric value throws, the outer catch
                        // logs it, and the list keeps only the rows added before it.
                        if (utils.searchFilter(searchFilter, Integer.parseInt(bookId))) {
                            VersesModel model = new VersesModel();
                            // The main text comes from the column named by the default-translation
                            // setting; each other translation is read from its own fixed column.
                            model.setVerseText(c.getString(c.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                            model.setAmpVerseTxt(c.getString(c.getColumnIndex("amp_vtxt")));
                            model.setKjvVerseTxt(c.getString(c.getColumnIndex("kjv_vtxt")));
                            model.setNkjvVerseTxt(c.getString(c.getColumnIndex("nkjv_vtxt")));
                            model.setNivVerseTxt(c.getString(c.getColumnIndex("niv_vtxt")));
                            model.setEsvVerseTxt(c.getString(c.getColumnIndex("esv_vtxt")));
                            model.setMsbVerseTxt(c.getString(c.getColumnIndex("msb_vtxt")));
                            model.setNltVerseTxt(c.getString(c.getColumnIndex("nlt_vtxt")));
                            model.setVerseNum(c.getString(c.getColumnIndex("vnum")));
                            model.setChapterID(c.getString(c.getColumnIndex("cid")));
                            model.setBookID(c.getString(c.getColumnIndex("bid")));
                            model.setVerseID(c.getInt(c.getColumnIndex("vid")) + "");
                            model.setOsisRef(c.getString(c.getColumnIndex("oref")));
                            model.setFav(c.getInt(c.getColumnIndex("isfav")));
                            model.setComment(c.getString(c.getColumnIndex("com")));
                            model.setVerseDiary(true);
                            // If reading the background columns throws, the row falls back to no
                            // background: color 0 and flag "0".
                            try {
                                model.setIsBg(c.getString(c.getColumnIndex("isBg")));
                                model.setBgColor(c.getInt(c.getColumnIndex("bgcolor")));
                            } catch (Exception e) {
                                model.setBgColor(0);
                                model.setIsBg("0");
                            }
                            adapter.add(model);
                        }
                    } while (c.moveToNext());
                }
                c.close();
                if (adapter.getItemCount() <= 0) {
                    Snackbar.make(recyclerView, "No result found. Try another filter", Snackbar.LENGTH_LONG).show();
                }
                Handler handler = new Handler();
                // One second later, shows the interstitial if the field holds one.
                handler.postDelayed(() -> {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(VerseDiaryActivity.this);
                    }
                }, 1000);

            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        } finally {
            // Closed on every path: no rows, a row that fails, or all rows read.
            if (c != null) c.close();
        }
    }

    /**
     * Static accessors that take the activity explicitly, used from the touch listener and from
     * the popup's click handler.
     */
    public static ActionMode getActionMode(VerseDiaryActivity activity) {
        return activity.mActionMode;
    }

    public static void selectItem(VerseDiaryActivity activity, int position) {
        activity.onListItemSelect(position);
    }

    public static String setSearchFilter(VerseDiaryActivity activity, String searchFilter) {
        activity.searchFilter = searchFilter;
        return searchFilter;
    }

    public static void reloadVerses(VerseDiaryActivity activity) {
        activity.getVerseDiaryTask();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            // Wrapping the base context lets ViewPump intercept view inflation for this activity;
            // any exception here is swallowed.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }
    }

    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate and setContentView so that the inflated
            // layout uses it.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);

        utils = ClassUtils.getInstance(this);
        db = SwSqliteDb.getInstance(getApplicationContext());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        ShareDialog shareDialog = new ShareDialog(this);
        // The adapter is built over the verses field, which is also handed to
        // ToolbarActionModeCallback when a selection starts.
        adapter = new RecycleViewAdapter(verses, this, shareDialog);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Taps toggle selection only while an action mode is open. A long press always toggles,
        // which is how the first selection starts the mode. Double clicks and swipes do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                //If ActionMode not null select item
                if (getActionMode(VerseDiaryActivity.this) != null)
                    selectItem(VerseDiaryActivity.this, position);
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, int position) {
                //Select item on long click
                selectItem(VerseDiaryActivity.this, position);
            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }
        }));

        utils.requestNewInterstitial();
        // db and the adapter must be set before these two calls: the popup reads the book-division
        // list from db, and the load queries db and fills the adapter.
        filterPopup = popupBdivWindow();
        getVerseDiaryTask();

        utils.goToSettings(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.srch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        utils.clickSound();
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.bfil:
                // Anchors the filter list under the menu item's own view.
                filterPopup.showAsDropDown(findViewById(R.id.bfil));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Handler handler = new Handler();
        // Repeats the delayed interstitial and the empty-list snackbar each time the activity
        // comes to the foreground, including right after onCreate.
        handler.postDelayed(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(VerseDiaryActivity.this);
            }
        }, 1000);
        if (adapter.getItemCount() <= 0) {
            Snackbar.make(recyclerView, "No result found. Try another filter", Snackbar.LENGTH_LONG).show();
        }
    }

    // List item select method
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);//Toggle the selection

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;//Check if any items are already selected or not


        // The first selected row opens the mode, and the mode is finished once the count drops to
        // zero. The callback gets the adapter, the list and the stored user id, or an empty string
        // if none is saved under _log_userid_.
        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ToolbarActionModeCallback(this, adapter, verses, false,
                    ClassUtils.getSharedPref(this).getString("_log_userid_", "")));
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        // The title tracks the count. For example, after rows 2 and 5 are toggled on it reads "2
        // selected".
        if (mActionMode != null)
            //set action mode title on item selection
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
    }

    // [START create_popupBdivWindow]
    private PopupWindow popupBdivWindow() {
        // initialize a pop up window type
        PopupWindow popup = new PopupWindow(this);
        // The drop-down list shows db.getBookDivArr(). Picking an entry stores its text as the
        // filter, closes the popup and reloads, in that order.
        ListView bookdivlist = new ListView(this);
        bookdivlist.setAdapter(new ArrayAdapter<>(this, R.layout.my_drop_down_list_item, db.getBookDivArr()));

        // the drop down list is a list view
        bookdivlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSearchFilter(VerseDiaryActivity.this, parent.getItemAtPosition(position).toString());
                popup.dismiss();
                reloadVerses(VerseDiaryActivity.this);
            }
        });

        // some other visual settings for popup window
        popup.setFocusable(true);
        // The width is 350 pixels; the height wraps the list.
        popup.setWidth(350);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popup.setContentView(bookdivlist);

        return popup;
    }
    // [END create_popupBdivWindow]

    public void setNullToActionMode() {
        // Only drops the reference and does not finish the mode, so the next selection opens a
        // fresh action mode.
        if (mActionMode != null)
            mActionMode = null;
    }
}
