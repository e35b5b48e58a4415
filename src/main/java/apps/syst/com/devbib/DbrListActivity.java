/*
 * Lists one entry per day of the year from the _dbr_ table and scrolls to today's entry. The list
 * is rebuilt on every start: the adapter is cleared, each cursor row becomes a DailyModel numbered
 * by its position, and the view jumps to the current day. RecyclerViewAdapter is an inner adapter
 * over the same verses list, with each item's id equal to its position, and it binds each row
 * through DailyViewHolder.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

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

public class DbrListActivity extends AppCompatActivity {
    private AdView mAdView;
    public ClassUtils classUtils;
    public SwSqliteDb database;
    public RecyclerViewAdapter adapter;
    public List<DailyModel> verses = new ArrayList<>();
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            this.setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insplist);
        this.classUtils = ClassUtils.getInstance(this);
        this.database = SwSqliteDb.getInstance(getApplicationContext());
        this.recyclerView = findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);

        adapter = new RecyclerViewAdapter(verses, this);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        classUtils.requestNewInterstitial();

    }

    /**
     * Clearing first keeps repeated starts from appending another full set of rows. Rows are read
     * in _ID_ order and numbered from 1, so row order decides which day each text appears under.
     */
    private void loadDbrList() {

        try {

            this.adapter.delete();

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());

            Cursor cursor = database.getReadableDatabase().rawQuery("SELECT * FROM _dbr_  ORDER BY _ID_ ASC", null);

            ClassUtils.showLogger("Got to doInBackground  " + cursor.getCount());

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {


                // In a non-leap year the loop stops once i reaches 366, after days 1 to 365. In a
                // leap year the condition stays true, so only the end of the cursor stops the
                // loop; 366 rows give days 1 to 366.
                for (int i = 1; i != 366 || ClassUtils.isLeapYear(); i++) {

                    DailyModel m = new DailyModel();

                    m.setDno("" + i);
                    m.setDtxt(cursor.getString(cursor.getColumnIndex(SwSqliteDb.KEY_DBR)));
                    m.setPage(0);
                    this.adapter.add(m);

                    if (!cursor.moveToNext()) {

                        break;
                    }
                }
                cursor.close();

                this.adapter.notifyDataSetChanged();
                // DAY_OF_YEAR starts at 1 and positions start at 0; for example, February 1 is day
                // 32 and scrolls to position 31.
                this.recyclerView.scrollToPosition(calendar.get(Calendar.DAY_OF_YEAR) - 1);

                // Ads are shown one second after the list has loaded, and only when the table
                // returned rows.
                new Handler().postDelayed(() -> {

                    classUtils.showAds(this);

                }, 1000);
            }

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.shr) {

            startActivity(new Intent(this, LocateActivity.class));

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        new Handler().postDelayed(() -> this.classUtils.showAds(this), 1000);
    }

    @Override
    public void onStart() {
        super.onStart();

        loadDbrList();
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<DailyModel> items;
        public Context context;

        public RecyclerViewAdapter(List<DailyModel> items, Context context) {
            this.items = items;
            this.context = context;
            setHasStableIds(true);
        }

        /**
         * Each item's id is its position, which meets the stable-id setting made in the
         * constructor.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemCount() {
            try {

                return this.items.size();
            } catch (Exception e) {

                return 0;
            }

        }

        /**
         * Returns null instead of throwing for an index out of range.
         */
        public DailyModel get(int i) {
            try {

                return this.items.get(i);
            } catch (Exception e) {

                return null;
            }
        }

        /**
         * Adds without notifying; loadDbrList calls notifyDataSetChanged once after the whole
         * batch.
         */
        public void add(DailyModel v) {

            this.items.add(v);
        }

        public void insert(int i, DailyModel bm) {
            this.items.add(i, bm);
            notifyItemInserted(i);
        }

        public void animate(RecyclerView.ViewHolder viewHolder) {
            Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.overshoot);
            viewHolder.itemView.setAnimation(anim);

        }

        public void update(int i, DailyModel bm) {
            this.items.set(i, bm);
            notifyItemChanged(i);
        }

        /**
         * Empties the shared list and refreshes every row.
         */
        public void delete() {
            this.items.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            DailyModel bm = this.items.get(i);

            // Every holder comes from onCreateViewHolder as a DailyViewHolder, so this cast holds.
            DailyViewHolder d = (DailyViewHolder) viewHolder;

            d.setData(bm);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.daily_view, viewGroup, false);

            return new DailyViewHolder(v, this.context);
        }
    }
}
