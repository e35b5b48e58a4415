/*
 * Shows a scrollable list of devotions read from a SQLite database: each row becomes a DailyModel
 * that is handed to the inner RecyclerView adapter. onStart reloads the full list and scrolls it
 * to today's day of the year. The bookmark menu item switches between that list and a bookmark
 * table. The search item opens a dialog, and its text comes back through onComplete. The adapter
 * keeps the shown items plus a copy of all items, so search and bookmark filtering rebuild the
 * shown list from that copy.
 */
package apps.syst.com.devbib;

import android.app.DialogFragment;
import android.content.Context;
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
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.DailyModel;

import com.google.android.gms.ads.AdView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DevListActivity extends AppCompatActivity implements SearchDialogFrag.OnCompleteListener {

    /**
     * The same list object is passed to the adapter in onCreate, so this field and the adapter's
     * items are one list.
     */
    private List<DailyModel> data = new ArrayList<>();
    private RecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private View inputView;
    private EditText srcInput;

    private ClassUtils classUtils;
    private SwSqliteDb sqlDb;
    /**
     * Set to true once a non-empty search has run; the search menu item reads it to restore the
     * full list before opening a new dialog.
     */
    private boolean isSearch;
    /**
     * Zero-based position to scroll to after a load: 0 for the bookmark list, day of year minus
     * one for the full list.
     */
    private int toDayInt;

    /**
     * True while the bookmark list is shown; flipped by the bookmark menu item and reset to false
     * in onStart.
     */
    private boolean isBookMarked = false;
    private AdView mAdView = null;


    /**
     * Loads the given table ordered by _id_ and keeps only the first row for each dv_did, deleting
     * later repeats from the database. Example: rows 1, 2, 3 with dids a, b, a show rows 1 and 2,
     * and row 3 is deleted. Dno here is the stored row id, not a running count.
     */
    private void getDevFavListTask(String devTable) {
        List<String> didList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // delete() also clears the adapter's full copy, so the next search or filter takes its
            // copy from the list loaded here.
            adapter.delete();
            toDayInt = 0;

            SQLiteDatabase sqLiteDatabase = sqlDb.getReadableDatabase();
            String query = "SELECT * FROM " + devTable + "  ORDER BY _id_ ASC";

            cursor = sqLiteDatabase.rawQuery(query, null);
            // With no rows the adapter stays empty, and delete() has already notified the view of
            // that.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    DailyModel dailyModel = new DailyModel();
                    dailyModel.setTable(devTable); // SET TABLE NAME
                    int sid = cursor.getInt(cursor.getColumnIndex("_id_"));
                    dailyModel.setDno("" + sid);
                    dailyModel.setDtxt(cursor.getString(cursor.getColumnIndex("dv_title")));

                    // Duplicate entries are removed from the database
                    String did = cursor.getString(cursor.getColumnIndex("dv_did"));
                    if (didList.contains(did)) {
                        sqlDb.deleteSwDev(sid, did);
                    } else {
                        didList.add(did);
                        dailyModel.setPage(1);
                        adapter.add(dailyModel);
                    }
                } while (cursor.moveToNext());
                cursor.close();
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(toDayInt);
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        } finally {
            // Closed on every path: no rows, a row that fails, or all rows read.
            if (cursor != null) cursor.close();
        }
        didList.clear();
    }

    /**
     * Always reads the swdev table; devTable is only stored on each model as its table name. Rows
     * are numbered 1, 2, 3… in read order rather than by their stored id, and each row's dv_saved
     * flag is copied onto its model.
     */
    private void getDevListTask(String devTable) {
        try {
            adapter.delete();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Example: on 1 February DAY_OF_YEAR is 32, so the list scrolls to position 31, the
            // row numbered 32.
            toDayInt = cal.get(Calendar.DAY_OF_YEAR) - 1;

            SQLiteDatabase sqLiteDatabase = sqlDb.getReadableDatabase();
            String query = "SELECT * FROM swdev" + "  ORDER BY _ID_ ASC";

            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int x = 1;
                do {
                    DailyModel dailyModel = new DailyModel();
                    dailyModel.setTable(devTable); // SET TABLE NAME

                    // x starts at 1 and is raised before use, so the first row gets Dno 1, and x
                    // is 366 right after the 365th row is added.
                    x = x + 1;
                    dailyModel.setDno("" + (x - 1));
                    dailyModel.setDtxt(cursor.getString(cursor.getColumnIndex("dv_title")));
                    dailyModel.setPage(1);

                    try {
                        // A row counts as saved only if the column text equals "1"; a null value
                        // throws here, is logged, and the row is still added with the model's
                        // default saved state.
                        boolean saved = cursor.getString(cursor.getColumnIndex("dv_saved")).equals("1");
                        dailyModel.setSaved(saved);
                    } catch (Exception ex) {
                        ClassUtils.showLogger(ex);
                    }

                    adapter.add(dailyModel);
                    // Stop after day 365 unless it is a leap year
                    if (x == 366 && !ClassUtils.isLeapYear()) {
                        break;
                    }
                } while (cursor.moveToNext());
                cursor.close();
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(toDayInt);
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    /**
     * items is the list on screen; allItems is a copy of the full list, taken the first time
     * search or isFilter runs after a delete().
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        public List<DailyModel> items = new ArrayList<>();
        public List<DailyModel> allItems = new ArrayList<>();

        /**
         * The list passed in replaces the field's initial empty list, so the activity and the
         * adapter share one list.
         */
        public RecyclerViewAdapter(List<DailyModel> items, Context context) {
            this.items = items;
            this.context = context;
            setHasStableIds(true);
        }

        /**
         * Does not notify the view; the loaders call notifyDataSetChanged once after all rows are
         * added.
         */
        public void add(DailyModel item) {
            items.add(item);
        }

        public void delete() {
            items.clear();
            allItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null instead of throwing for an out-of-range position.
         */
        public DailyModel get(int position) {
            try {
                return items.get(position);
            } catch (Exception ex) {
            }
            return null;
        }

        public void update(int index, DailyModel dm) {
            items.add(index, dm);
            notifyItemChanged(index);
        }

        public void insert(int index, DailyModel dm) {
            items.add(index, dm);
            notifyItemInserted(index);
        }

        @Override
        public int getItemCount() {
            try {
                return items.size();
            } catch (Exception ex) {

            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when filtering moves it.
            return position;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DailyModel dm = items.get(position);
            ((DailyViewHolder) holder).setData(dm);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_view, parent, false);
            return new DailyViewHolder(view, context);
        }

        public void animate(RecyclerView.ViewHolder viewHolder) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.overshoot);
            viewHolder.itemView.setAnimation(anim);
        }

        /**
         * Matches by case-insensitive substring against each title in the full copy, lowercasing
         * both sides with the default locale; for example, "Grace" matches "Amazing grace". An
         * empty query restores the full list and does not set the searching flag.
         */
        public void search(String query) {

//            Inclusive Search Style
            ClassUtils.showLogger("DevListActivity() Search() is: " + query);
            try {

//                Keep a copy of the full list
                if (allItems.isEmpty()) {
                    allItems.addAll(items);
                }

//                Clear Existing List for New Search
                items.clear();

                if (query.isEmpty()) {
                    items.addAll(allItems);
                    notifyDataSetChanged();
                } else {

//                    Inclusive Search
                    for (DailyModel model : allItems) {
                        if (model.getDtxt().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                            items.add(model);
                        }
                    }

                    if (items.isEmpty()) {
                        getClassUtils(DevListActivity.this).showToast("No Devotion Found!");
                    }

                    notifyDataSetChanged();
                    setSearching(DevListActivity.this, true);
                }
            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }

        }

        /**
         * Filters from the same full copy as search, so it drops any active search: true keeps
         * only saved models, false restores every item.
         */
        public void isFilter(boolean isBookMarked) {

            ClassUtils.showLogger("DevListActivity() isFilter() is: " + isBookMarked);

            try {

//                Keep a copy of the full list
                if (allItems.isEmpty()) {
                    allItems.addAll(items);
                }

//                Clear Existing list for New Search
                items.clear();

                if (!isBookMarked) {

//                    Default List if IsFilter = False
                    items.addAll(allItems);
                } else {

//                    Search for Bookmarked
                    for (DailyModel model : allItems) {
                        if (model.isSaved()) {
                            items.add(model);
                        }
                    }
                    if (items.isEmpty()) {
                        getClassUtils(DevListActivity.this).showToast("No Bookmarked Devotion Found!");
                    }
                }
                notifyDataSetChanged();

            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            }

        }

    }

    @Override
    public void attachBaseContext(Context newBase) {

        try {
            // Wrapping the base context lets ViewPump's interceptors act on every view this
            // activity inflates.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate()
        try {
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insplist);

        // Both helpers are needed by the loaders, which first run in onStart, after this method.
        classUtils = ClassUtils.getInstance(DevListActivity.this);
        sqlDb = SwSqliteDb.getInstance(getApplicationContext());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        adapter = new RecyclerViewAdapter(data, this);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        classUtils.requestNewInterstitial();

    }

    /**
     * Gives the inner adapter the utilities object so it can show its "not found" toasts.
     */
    public static ClassUtils getClassUtils(DevListActivity activity) {
        return activity.classUtils;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setSearching(DevListActivity dla, boolean search) {
        return dla.isSearch = search;
    }

    /**
     * Runs on every onResume, so each call replaces the previous view and field.
     */
    public void initSearchInput() {
        inputView = View.inflate(this, R.layout.edittext, null);
        srcInput = inputView.findViewById(R.id.txtin);
    }

    /**
     * Receives the text entered in SearchDialogFrag and filters the list with it.
     */
    @Override
    public void onComplete(String edt) {
//        Update Adapter
        adapter.search(edt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.srch:
                // Restores the full list while the dialog is open; the next query still filters
                // from the full copy.
                if (isSearch) {
//                    Update Adapter
                    adapter.search("");
                }
                final DialogFragment searchDialogFrag = new SearchDialogFrag();
                // SearchDialogFrag is an android.app.DialogFragment, so it is shown through the
                // framework fragment manager rather than the support one.
                searchDialogFrag.show(getFragmentManager(), searchDialogFrag.getTag());
                break;

            case R.id.bkm:
                // The current state picks the list to load: if bookmarks are shown, reload the
                // full list, otherwise load the bookmark table. The flag flips only after the
                // load.
                if (isBookMarked) {
                    getDevListTask("swdev");
                } else {
                    getDevFavListTask("swdev_bkm");
                }
                isBookMarked = !isBookMarked;
                break;

            default:
                break;
        }
        // Handled items still return the superclass result instead of true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is built on the main thread here, so ads are shown on the UI thread one
        // second after resume.
        new Handler().postDelayed(() -> classUtils.showAds(DevListActivity.this), 1000);

        if (mAdView != null) { // resume the ads acordingly
            mAdView.resume();
        }

        initSearchInput();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded from the database on every start. This clears any search or filter
        // held in the adapter, and the bookmark toggle starts again from the full list.
        getDevListTask("swdev");
        isBookMarked = false;
    }
}
