/*
 * Shows a list of blog posts that the server sends page by page, and loads the next page whenever
 * the last row comes into view. getBlogData posts the app's identifiers to the base address or to
 * the previous reply's next address. It parses the JSON reply into BlogModel objects off the main
 * thread, and onPostExecute appends them to the adapter's list on the main thread. The adapter
 * calls OnBottomReachedListener when it binds its last row, which starts a new task. The activity
 * and every task share nextFetchUrl and totalFetch, which choose the address and tell when to
 * stop, and these are saved with the list so a recreated screen resumes without refetching.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BlogModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing blogs fetched page by page from a web server. nextFetchUrl and totalFetch
 * carry paging state between fetches.
 */
public class BlogListActivity extends AppCompatActivity {

    /**
     * The adapter is built around this same list object, so rows added through adapter.add also
     * land here until onCreate replaces both with a restored list.
     */
    public ArrayList<BlogModel> blogs = new ArrayList<>();
    public ClassUtils utils;
    public SwSqliteDb db;
    public RecyclerView recyclerView;
    public RecyclerViewAdapter adapter;
    private AdView mAdView;
    public LinearLayoutManager layoutManager;
    /**
     * Next page address from the last response. While null, the base address from shared
     * preferences is used; the text "null" means the last page has been fetched.
     */
    private String nextFetchUrl;
    /**
     * Item count the server reported in its last "total" field; 0 means no count is known yet, and
     * then doInBackground does not stop on the count.
     */
    private int totalFetch = 0;

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            // Wrapping the base context with ViewPump routes view inflation in this screen through
            // its interceptors.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is applied before super.onCreate and setContentView so the inflated layout
            // picks it up; a failure is only logged and the default theme stays.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        }catch (Exception e){
            ClassUtils.showLogger(e);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insplist);
        utils = ClassUtils.getInstance(this);
        db = SwSqliteDb.getInstance(getApplicationContext());

        //initialize recyclerview
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        // The adapter receives the same list object as blogs rather than a copy.
        adapter = new RecyclerViewAdapter(blogs, this);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        utils.requestNewInterstitial();

        //use local backup data if available otherwise get data from webserver
        if (savedInstanceState != null &&
                savedInstanceState.<BlogModel>getParcelableArrayList("blist") != null) {
            try {
                ArrayList<BlogModel> arrayList =  savedInstanceState.getParcelableArrayList("blist");
                // The adapter was created above around the old empty list, so its items field is
                // repointed too; otherwise it would keep showing nothing.
                blogs = arrayList;
                adapter.items = arrayList;
                // The paging state comes back with the list, so the next page is fetched where it
                // left off.
                nextFetchUrl = savedInstanceState.getString("next_fetch_url");
                totalFetch = savedInstanceState.getInt("total_fetch");
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //request the first time
            new getBlogData().execute();
        }

        // Every bind of the last row starts a fresh task, since an AsyncTask instance runs only
        // once; doInBackground itself checks whether any page is left.
        adapter.setOnBottomReachedListener(new OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                new getBlogData().execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ad is requested one second after each resume, posted on a Handler created on the
        // main thread.
        new Handler().postDelayed(() -> utils.showAds(BlogListActivity.this), 1000);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            // An empty list saves nothing, so the recreated screen fetches from the first page
            // again; the keys must match those read in onCreate.
            if (adapter.items.size() > 0) {
                outState.putParcelableArrayList("blist",
                        adapter.items);
                outState.putString("next_fetch_url", nextFetchUrl);
                outState.putInt("total_fetch", totalFetch);
            }
        }catch(Exception e){ClassUtils.showLogger(e);}
        super.onSaveInstanceState(outState);
    }

    /**
     * Called from doInBackground on a worker thread: the Handler is created inside runOnUiThread
     * so it is bound to the main looper, and after 5000 ms a new getBlogData is started there.
     */
    private void reTryFetch(){
        //host could not be resolved, retry after 5 sec
        runOnUiThread(()->new Handler().postDelayed(() -> new getBlogData().execute(),5000));
    }

    public class getBlogData extends AsyncTask<Void, Void, List<BlogModel>> {

        private getBlogData() {
        }

        @Override
        public List<BlogModel> doInBackground(Void... params) {

            SharedPreferences sharedPref = ClassUtils.getSharedPref(BlogListActivity.this);
            // The first page comes from the address stored under "_dev_url_"; later pages use the
            // address the server sends back.
            String devUrl = sharedPref.getString("_dev_url_", "");
            String response = "";
            List<BlogModel> temp = null;
            try {
                // Stops once the total is known and reached, or the last page said there is no
                // next one (the page before may still be on its way to the list). For example,
                // with a total of 40 and 40 items held, it returns null with no request.
                if (totalFetch != 0 && adapter.items.size() == totalFetch || "null".equals(nextFetchUrl)) return null;

                if (adapter.items.size() > 0) {
                    // Only later pages show this message; the first load's message comes from
                    // onPreExecute.
                    utils.showSnack("loading more...", recyclerView);
                }

                // Example: on the first run nextFetchUrl is null, so the stored base address is
                // used; after a reply whose next_page_url holds the second page's address, that
                // address is requested next.
                URL url = new URL((nextFetchUrl != null
                        && !nextFetchUrl.equals("null"))? nextFetchUrl: devUrl);
                // Firebase Performance wraps the connection so the request is measured; the cast
                // needs an https address, and any other scheme ends in the outer catch with the
                // failure message.
                HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // Both timeouts are 15 seconds, and the request sends a form-encoded body, so
                // output must be enabled before getOutputStream is called.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Builds a body like pkgName=<package>&swid=<id>&opt=fetchblogs; the Uri builder
                // percent-encodes each value.
                String postData = new Uri.Builder()
                        .appendQueryParameter("pkgName", utils.getAppPackageName())
                        .appendQueryParameter("swid", utils.getAppId())
                        .appendQueryParameter("opt", "fetchblogs")
                        .build().getEncodedQuery();
                writer.write(postData);

                writer.flush();
                // Closing the writer flushes and ends the body before the response code is read.
                writer.close();
                os.close();

                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without their line breaks, which the JSON parser does
                        // not need.
                        response = response + line;
                    }

                    temp = new ArrayList<>();

                    JSONObject jO = new JSONObject(response);
                    //if there is a next page/link save it for later
                    try {
                        // A JSON null next_page_url comes back from getString as the text "null",
                        // which the stop check reads as the last page; a missing key keeps the
                        // previous address.
                        nextFetchUrl = jO.getString("next_page_url");
                    }catch (JSONException e){ClassUtils.showLogger(e);}

                    try {
                        // A missing total keeps the previous count.
                        totalFetch = jO.getInt("total");
                    }catch (JSONException e){ClassUtils.showLogger(e);}
                    // A missing data array throws to the outer catch, and the still empty temp
                    // list is then returned.
                    JSONArray jA = jO.getJSONArray("data");
                    for (int i = 0; i < jA.length(); i++) {
                        JSONObject jsonBlog = null;
                        try {
                            // An entry that is not an object is logged and skipped, and the rest
                            // of the page is kept.
                            jsonBlog = jA.getJSONObject(i);
                        } catch (JSONException e) {
                            ClassUtils.showLogger(e.getMessage());
                            continue;
                        }

                        // Every field is required; one missing key leaves the loop through the
                        // outer catch, keeping only the entries parsed before it.
                        long blogId = jsonBlog.getLong("id");
                        String blogTitle = jsonBlog.getString("title");
                        String blogTags = jsonBlog.getString("tags");
                        String blogGoal = jsonBlog.getString("goal");
                        String blogBody = jsonBlog.getString("body");
                        String blogBio = jsonBlog.getString("bio");
                        String blogAuthor = jsonBlog.getString("author");
                        String blogBannerImgUrl = jsonBlog.getString("bannerImgUrl");
                        // A JSON null banner arrives as the text "null" and is swapped for a
                        // default image path.
                        if (blogBannerImgUrl != null && blogBannerImgUrl.equalsIgnoreCase("null"))
                            blogBannerImgUrl = "/images/face_share.jpg";
                        String blogPostedDate = jsonBlog.getString("postedDate");

                        BlogModel blog = new BlogModel(blogTitle, blogGoal,
                                blogTags, blogBody, blogAuthor, blogBannerImgUrl,
                                blogId, blogPostedDate, blogBio);
                        // The page reaches the adapter's list in onPostExecute, on the UI thread.
                        temp.add(blog);
                    }
                    return temp;
                }

            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so the check cannot
                // throw; a host lookup failure retries in 5 seconds, and any other failure shows a
                // message.
                ClassUtils.showLogger("ERR FROM SYS     " + e.getMessage());
                if(String.valueOf(e.getMessage()).contains("Unable to resolve host")){
                    reTryFetch();
                }else {
                    utils.showSnack("loading blogs failed at this times. " +
                            "Please try later", recyclerView);
                }
            }
            // Reached after a non-200 reply, where temp is still null, or after an exception,
            // where temp holds whatever was parsed before it.
            return temp;
        }

        @Override
        public void onPostExecute(List<BlogModel> result) {
            ClassUtils.showLogger("Next_fetch_url: "+nextFetchUrl);
            ClassUtils.showLogger("BlogListActivity onPostExecute():\t "+
                    (result != null? result.size() : "0"));
            try {
                if (result != null && result.size() > 0) {
                    for (BlogModel blog : result) adapter.add(blog);
                    adapter.notifyDataSetChanged();
                } else {
                    if(adapter.items.size() == 0){
                        utils.showSnack("Ooops.. Check your Internet Connection",
                                recyclerView);
                    }
                }
            } catch (Exception e) {
            } finally {
                super.onPostExecute(result);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Only the first load, with an empty list, shows this message.
            if(adapter.items.size() == 0) {
                utils.showSnack("loading...", recyclerView);
            }
        }
    }

    /**
     * Holds the rows shown by recyclerView; the activity also reads items directly for its size
     * and to save state.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<BlogModel> items;
        public Context context;
        public OnBottomReachedListener bottomReachedListener;

        public RecyclerViewAdapter(ArrayList<BlogModel> aItems, Context context) {
            items = aItems;
            this.context = context;
            // With stable ids on, getItemId returns the position itself as the id.
            setHasStableIds(true);
        }

        /**
         * An index out of range, or a null list, yields null instead of an exception.
         */
        public BlogModel get(int position) {
            try {
                return items.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Does not notify; onPostExecute adds a whole page and then calls notifyDataSetChanged
         * once.
         */
        public void add(BlogModel item) {
            items.add(item);
        }

        public void update(int position, BlogModel item) {
            items.set(position, item);
            notifyItemChanged(position);
        }

        public void insert(int position, BlogModel item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        public void delete() {
            items.clear();
            notifyDataSetChanged();
        }

        public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener){

            this.bottomReachedListener = onBottomReachedListener;
        }

        @Override
        public int getItemCount() {
            // Returns 0 when items is null.
            try {
                return items.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.blog_view, parent, false);
            return new BlogViewHolder(v, context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // bottomReachedListener is called without a null check, so it must be set before any
            // row binds; onCreate sets it right after attaching the adapter.
            if(position == items.size()-1){
                bottomReachedListener.onBottomReached(position);
            }
            BlogModel blog = items.get(position);
            ((BlogViewHolder) holder).setData(blog);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Applies the overshoot animation to the item view of the holder.
         */
        public void animate(RecyclerView.ViewHolder holder) {
            Animation set = AnimationUtils.loadAnimation(context, R.anim.overshoot);
            holder.itemView.setAnimation(set);
        }
    }

    /**
     * An inner class, so Glide and the click handler can use the activity itself as their context.
     */
    public class BlogViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView goalView;
        public TextView authorView;
        public ImageView imageView;
        public CardView cardView;

        public BlogViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.titleView = itemView.findViewById(R.id.btitle);
            this.goalView = itemView.findViewById(R.id.bgoal);
            this.authorView = itemView.findViewById(R.id.bauthor);
            this.imageView = itemView.findViewById(R.id.bimg);
        }

        public void setData(BlogModel blog) {

            // A null blog leaves the views as they were.
            if (blog != null) {
                titleView.setText(blog.getTitle());
                titleView.setTypeface(null, Typeface.BOLD);
                goalView.setText(blog.getGoal());
                authorView.setText(blog.getAuthor());
                if (blog.getBannerImgUrl() != null) {
                    try {
                        RequestOptions rOptions = new RequestOptions();
                        // The launcher icon shows while the banner loads and if loading fails.
                        rOptions.placeholder(R.mipmap.ic_launcher_round)
                                .error(R.mipmap.ic_launcher_round);

                        Glide.with(BlogListActivity.this).load(blog.getBannerImgUrl())
                                .apply(rOptions).into(imageView);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setMaxHeight(ClassUtils.getHeightByWidth());
                    } catch (Exception e) {
                    }

                }

                // The lambda captures the blog bound now, and rebinding the holder replaces the
                // listener. If opening the blog's address throws, the blog is passed to
                // BlogActivity as an intent extra instead.
                cardView.setOnClickListener((v)->{
                    try{
                        ClassUtils.viewUrl(BlogListActivity.this, blog.getBlogUrl());
                    }catch(Exception e){
                        Intent start = new Intent(BlogListActivity.this, BlogActivity.class);
                        start.putExtra("blog", blog);
                        BlogListActivity.this.startActivity(start);
                    }
                });
            }
        }
    }

    /**
     * Given the position of the last row each time that row is bound.
     */
    public interface OnBottomReachedListener {

        void onBottomReached(int position);

    }

}
