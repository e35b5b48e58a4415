/*
 * Lists verses from the bobsVerses table whose isBg column is "1" in a RecyclerView, narrowed by a
 * search filter that ClassUtils applies to each row's book id. getHglTask clears the adapter and
 * refills it from a cursor; it runs in onCreate and again whenever the filter popup, built from
 * SwSqliteDb's book division list, changes searchFilter. Long presses, and plain taps once
 * selection has started, toggle items through onListItemSelect, which starts or finishes a toolbar
 * action mode. The static helpers let the anonymous listeners and other classes reach this private
 * state. Ads are shown a second after a load with results and again after each resume.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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

public class HglVersesActivity extends AppCompatActivity {
    public PopupWindow filterPopup;
    public RecyclerView recyclerView;
    public RecycleViewAdapter adapter;
    /**
     * Handed to both the adapter and the action mode callback, so both refer to the same list
     * object.
     */
    public ArrayList<VersesModel> verses = new ArrayList<>();
    public SwSqliteDb sqliteDb;
    public ClassUtils classUtils;
    public LinearLayoutManager layoutManager;
    private ActionMode mActionMode;
    private AdView mAdView;
    /**
     * Default filter; only updateSearchFilter changes it, and getHglTask reads it on each reload.
     */
    private String searchFilter = "Whole Bible";

    public HglVersesActivity() {
    }

    public static ActionMode getActionMode(HglVersesActivity swActivity) {
        return swActivity.mActionMode;
    }

    public static void selectItem(HglVersesActivity swActivity, int position) {
        swActivity.onListItemSelect(position);
    }

    public static String updateSearchFilter(HglVersesActivity activity, String searchFilter) {
        activity.searchFilter = searchFilter;
        return searchFilter;
    }

    public static void reloadVerses(HglVersesActivity swActivity) {
        swActivity.getHglTask();
    }

    private void getHglTask(){
        Cursor c = null;
        try {
            // Clearing first stops rows from a previous filter from remaining when verses are
            // reloaded.
            adapter.delete();
            recyclerView.removeAllViewsInLayout();
            String[] selArg = new String[1];
            selArg[0] = "1";
            // The selection uses a bound argument "1"; rows come back in ascending vid order, and
            // the list keeps that order.
            c = this.sqliteDb.getReadableDatabase().rawQuery("SELECT * FROM bobsVerses WHERE isBg=?  ORDER BY vid ASC", selArg);
            // Ads are scheduled only when the query returned at least one row.
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    // bid is parsed as an integer; a non-numeric value throws, which ends the loop
                    // in the outer catch with the rows added so far still shown.
                    if(this.classUtils.searchFilter(this.searchFilter, Integer.parseInt(c.getString(c.getColumnIndex("bid"))))) {
                        VersesModel vm = new VersesModel();
                        // The displayed text comes from the column named by
                        // ClassUtils._DEF_BIB_SET_, and each translation's own text is stored
                        // alongside it.
                        vm.setVerseText(c.getString(c.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                        vm.setAmpVerseTxt(c.getString(c.getColumnIndex("amp_vtxt")));
                        vm.setKjvVerseTxt(c.getString(c.getColumnIndex("kjv_vtxt")));
                        vm.setNkjvVerseTxt(c.getString(c.getColumnIndex("nkjv_vtxt")));
                        vm.setNivVerseTxt(c.getString(c.getColumnIndex("niv_vtxt")));
                        vm.setEsvVerseTxt(c.getString(c.getColumnIndex("esv_vtxt")));
                        vm.setMsbVerseTxt(c.getString(c.getColumnIndex("msb_vtxt")));
                        vm.setNltVerseTxt(c.getString(c.getColumnIndex("nlt_vtxt")));
                        vm.setVerseNum(c.getString(c.getColumnIndex("vnum")));
                        vm.setChapterID(c.getString(c.getColumnIndex("cid")));
                        vm.setBookID(c.getString(c.getColumnIndex("bid")));
                        vm.setVerseID(c.getInt(c.getColumnIndex("vid")) + "");
                        vm.setOsisRef(c.getString(c.getColumnIndex("oref")));
                        vm.setFav(c.getInt(c.getColumnIndex("isfav")));
                        vm.setComment(c.getString(c.getColumnIndex("com")));
                        vm.setVerseDiary(true);
                        try {
                            // If reading either column throws, both fall back together to no
                            // background: colour 0 and isBg "0".
                            vm.setIsBg(c.getString(c.getColumnIndex("isBg")));
                            vm.setBgColor(c.getInt(c.getColumnIndex("bgcolor")));
                        } catch (Exception ex) { // missing column
                            vm.setBgColor(0);
                            vm.setIsBg("0");
                        }
                        adapter.add(vm);
                    }
                } while (c.moveToNext());
                c.close();
                // A Handler created without a looper binds to the current thread's looper, here
                // the UI thread, so showAds runs there one second later.
                new Handler().postDelayed(() -> {
                    classUtils.showAds(this);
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
     * Toggles one item, then keeps the action mode in step with the selection count: the first
     * selection starts it, removing the last one finishes it, and the title shows the count, e.g.
     * "3 selected"; within this class mActionMode goes back to null only in setNullToActionMode.
     */
    private void onListItemSelect(int position) {
        this.adapter.toggleSelection(position);
        boolean hasCheckedItems = this.adapter.getSelectedCount() > 0;
        if (hasCheckedItems && this.mActionMode == null) {
            // The callback gets this activity, the adapter, the shared verse list and the stored
            // user id, or an empty string when no id is stored.
            this.mActionMode = startSupportActionMode(new ToolbarActionModeCallback(this, this.adapter, this.verses, false, (ClassUtils.getSharedPref(this).getString("_log_userid_", ""))));
        } else if (!hasCheckedItems && this.mActionMode != null) {
            this.mActionMode.finish();
        }
        if (this.mActionMode != null) {
            this.mActionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()) + " selected");
        }
    }

    private PopupWindow popupBdivWindow(){
        final PopupWindow popupWindow = new PopupWindow(this);

        ListView listView = new ListView(this);
        // Each entry is one book division from SwSqliteDb; choosing one sets it as the filter,
        // dismisses the popup and reloads the list.
        listView.setAdapter(new ArrayAdapter(this, R.layout.my_drop_down_list_item, sqliteDb.getBookDivArr()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                updateSearchFilter(HglVersesActivity.this, parent.getItemAtPosition(position).toString());
                popupWindow.dismiss();
                reloadVerses(HglVersesActivity.this);
            }
        });

        popupWindow.setFocusable(true);
        // Width is in pixels; height wraps the list.
        popupWindow.setWidth(350);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(listView);

        return popupWindow;
    }

    @Override
    public void attachBaseContext(Context base) {
        try {
            // Wrapping the base context lets ViewPump take part in view inflation for this
            // activity; any exception from the wrap is ignored.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
        } catch (Exception e) {

        }
    }

    public boolean isActionModeActive() {
        if (this.mActionMode != null) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate and setContentView so the layout inflates
            // with it; if this throws, the activity keeps its default theme.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        this.classUtils = ClassUtils.getInstance(this);
        this.sqliteDb = SwSqliteDb.getInstance(getApplicationContext());
        this.recyclerView = findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new RecycleViewAdapter(this.verses, this, new ShareDialog(this));
        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, this.recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A plain tap selects only while an action mode is active; a long press always
                // toggles, so it is what starts a selection.
                if (HglVersesActivity.getActionMode(HglVersesActivity.this) != null) {
                    selectItem(HglVersesActivity.this, position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                selectItem(HglVersesActivity.this, position);
            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onDoubleClick(View view, int position) {
            }
        }));
        this.classUtils.requestNewInterstitial();
        // Built once and reused for every tap on the filter item.
        this.filterPopup = popupBdivWindow();
        // Runs after the adapter and layout manager are attached, since getHglTask works on the
        // adapter and the RecyclerView directly.
        this.getHglTask();
        this.classUtils.goToSettings(this);

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.srch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.classUtils.clickSound();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.bfil) {
            // Anchors the popup under the filter item's view in the toolbar.
            this.filterPopup.showAsDropDown(findViewById(R.id.bfil));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(()->{
            classUtils.showAds(this);
        }, 1000);
        // Checked on every resume, including the first one after onCreate has loaded the list, so
        // an empty result under the current filter shows this message.
        if(adapter.getItemCount() <= 0) {
            Snackbar.make(recyclerView, "No result found. Try another filter", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the reference so that the next first selection in onListItemSelect starts a new
     * action mode.
     */
    public void setNullToActionMode() {
        if (this.mActionMode != null) {
            this.mActionMode = null;
        }
    }
}
