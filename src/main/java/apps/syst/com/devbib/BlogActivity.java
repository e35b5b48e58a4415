/*
 * Shows one blog post passed in through the "blog" intent extra: its body goes in a WebView, a
 * comments plugin page goes in a second WebView, and a list of related posts sits below. onCreate
 * fills the header views and loads the body. It then starts a background read-count report and
 * calls loadComments, which loads the comments page and starts getBlogDataTags. That task posts
 * the post's id and tags to the URL stored in shared preferences under "_dev_url_", then hands the
 * parsed list to the adapter on the UI thread. Popups opened by the comments page are stacked as
 * extra WebViews in webviewFrame, and they are removed when they finish at the plugin's close URL.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BlogModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.BaseRequestOptions;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends AppCompatActivity {
    /**
     * This same list object is passed to the adapter in onCreate, so adapter.blogs and this field
     * are one list and clearing either clears both.
     */
    public List<BlogModel> blogs = new ArrayList<>();
    public RecyclerView recyclerView;
    public RecyclerViewAdapter adapter;
    public LinearLayoutManager layoutManager;
    public ClassUtils utils;
    public SwSqliteDb db;
    /**
     * Stays null when the activity is started without a "blog" extra; onCreate then skips all
     * content setup, so the network tasks and loadComments, which dereference it, never run.
     */
    private BlogModel blog;
    public WebView contentView;
    public WebView commentsView;
    public FrameLayout webviewFrame;
    private AdView mAdView;
    private AdView gAdView;
    /**
     * Holds only the most recently opened popup; each onCreateWindow call overwrites it, so the
     * close handler removes only the latest one.
     */
    private WebView mWebviewPop;
    /**
     * Starts as the site root; onCreate appends "/blogs/<id>" once, and the result serves as both
     * the comments page's base URL and its data-href.
     */
    private String baseDomain = "https://blogsite.example";

    public BlogActivity() {
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            // Wrapping the base context lets ViewPump intercept view inflation for every layout
            // this activity inflates.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (gAdView != null) {
            gAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, where utils has
        // already been set; the one-second delay lets the screen settle before the ad shows.
        new Handler().postDelayed(() -> utils.showAds(BlogActivity.this), 1000);
        if (gAdView != null) {
            gAdView.resume();
        }
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<BlogModel> blogs;
        public Context context;

        public RecyclerViewAdapter(List<BlogModel> posts, Context context) {
            this.blogs = posts;
            this.context = context;
            // Stable ids are requested, but getItemId returns the position, so an item's id
            // changes whenever insert shifts it.
            this.setHasStableIds(true);
        }


        @Override
        public int getItemCount() {
            // A null list throws here and is reported as zero items instead of crashing the layout
            // pass.
            try {
                return blogs.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_view_tag, parent, false);
            return new BlogViewHolder(view, context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BlogModel post = blogs.get(position);
            ((BlogViewHolder) holder).setData(post);
            // The overshoot animation is attached on every bind, so recycled rows animate again
            // each time they scroll back into view.
            animate(holder);
        }

        public void animate(final RecyclerView.ViewHolder holder) {
            Animation in = AnimationUtils.loadAnimation(context, R.anim.overshoot);
            holder.itemView.setAnimation(in);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns null for an out-of-range position instead of throwing, so callers must check the
         * result.
         */
        public BlogModel get(int position) {
            try {
                return blogs.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Does not notify the RecyclerView; a caller adding items must call notifyDataSetChanged
         * itself, as onPostExecute does after its loop.
         */
        public void add(BlogModel model) {
            blogs.add(model);
        }

        public void delete() {
            // Because the list is shared with the activity, this also empties BlogActivity.blogs.
            blogs.clear();
            notifyDataSetChanged();
        }

        public void insert(int position, BlogModel model) {
            blogs.add(position, model);
            this.notifyItemInserted(position);
        }

        public void update(int position, BlogModel model) {
            blogs.set(position, model);
            this.notifyItemChanged(position);
        }

    }

    public class BlogViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView titleView;
        public ImageView imageView;

        public BlogViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            titleView = itemView.findViewById(R.id.btitle);
            imageView = itemView.findViewById(R.id.bimg);
        }


        /**
         * A null model leaves the holder showing whatever a previous bind put there, since nothing
         * is reset.
         */
        public void setData(BlogModel blog) {
            if (blog != null) {
                titleView.setText(blog.getTitle());
                if (blog.getBannerImgUrl() != null) {
                    try {
                        RequestOptions options = new RequestOptions();
                        // The target size comes from the view's current measured width and its
                        // maximum height; any failure while building the request is swallowed and
                        // the image is left as is.
                        Glide.with(BlogActivity.this).load(blog.getBannerImgUrl()).apply(options).override(imageView.getMeasuredWidth(), imageView.getMaxHeight()).into(imageView);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (Exception e) {
                    }
                }

                // Each tap starts a new BlogActivity on top of the current one with the tapped
                // model as its extra, which requires BlogModel to be Parcelable for
                // getParcelableExtra to read it back.
                cardView.setOnClickListener(v -> {
                    Intent it = new Intent(BlogActivity.this, BlogActivity.class);
                    it.putExtra("blog", blog);
                    startActivity(it);
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme must be set before super.onCreate and setContentView so the inflated
            // layout picks it up; if it fails, the error is logged and the manifest theme stays.
            int theme = MainApplication.getInstance().getAppTheme(false);
            setTheme(theme);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blogpage);
        utils = ClassUtils.getInstance(this);
        db = SwSqliteDb.getInstance(getApplicationContext());
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        adapter = new RecyclerViewAdapter(blogs, this);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Preloads an interstitial so the delayed showAds call in onResume can have one ready.
        utils.requestNewInterstitial();
        contentView = findViewById(R.id.contentView);
        commentsView = findViewById(R.id.commentsView);
        webviewFrame = findViewById(R.id.webview_frame);
        gAdView = findViewById(R.id.adView);
        // The banner is hidden when requestBanAds reports false.
        if (!utils.requestBanAds(gAdView)) {
            gAdView.setVisibility(View.GONE);
        }
        // Everything below depends on the extra; without it the layout keeps its empty views.
        if (getIntent() != null && getIntent().getParcelableExtra("blog") != null) {
            blog = getIntent().getParcelableExtra("blog");
            baseDomain = baseDomain.concat("/blogs/" + blog.getId());
            TextView date = findViewById(R.id.mDate);
            try {
                // Parses the server timestamp in "yyyy-MM-dd HH:mm:ss" form and redisplays it as
                // weekday, full month name, day and year; Locale.UK fixes the day and month names
                // to English, and on a parse failure the raw string is shown instead.
                Date postedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(blog.getPostedAt());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK);
                date.setText(sdf.format(postedAt));
            } catch (ParseException e) {
                ClassUtils.showLogger(e);
                date.setText(blog.getPostedAt());
            }
            TextView goal = findViewById(R.id.mGoal);
            goal.setText(blog.getGoal());
            TextView title = findViewById(R.id.mTitle);
            title.setText(blog.getTitle());
            title.setTypeface(null, Typeface.BOLD);
            contentView.getSettings().setJavaScriptEnabled(true);
            contentView.getSettings().setSupportZoom(true);
            contentView.getSettings().setLoadsImagesAutomatically(true);
            contentView.getSettings().setLoadWithOverviewMode(true);
            contentView.getSettings().setUseWideViewPort(true);
            contentView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
            contentView.setWebViewClient(new WebViewClient());
            // The body is HTML held in the model; using the post's URL as the base lets relative
            // links and image paths in the body resolve against it.
            contentView.loadDataWithBaseURL(blog.getBlogUrl(), blog.getBody(), "text/html", "utf-8", null);
            contentView.getSettings().setDefaultFontSize(ClassUtils.getDimenFontSize());
            TextView authorView = findViewById(R.id.mAuthor);
            authorView.setText(blog.getAuthor());
            TextView bioView = findViewById(R.id.mBio);
            // The bio is followed on its own line by the post's page URL built above.
            bioView.setText(blog.getBio() + "\n" + baseDomain);
            // Fire-and-forget: its result is never read by the UI.
            new updateReadCountAsynTask().execute();
            ImageView logoView = findViewById(R.id.mBanLogo);
            if (blog.getBannerImgUrl() != null) {
                try {
                    BaseRequestOptions<RequestOptions> options = new RequestOptions();
                    options.placeholder(R.mipmap.ic_launcher_round);
                    Glide.with(this).load(blog.getBannerImgUrl()).apply(options).into(logoView);
                    logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Caps the banner height at a value ClassUtils derives from the width, so
                    // CENTER_CROP trims the image instead of stretching the header.
                    logoView.setMaxHeight(ClassUtils.getHeightByWidth());
                } catch (Exception e) {

                }
            }
            // This also starts the related-posts fetch, because loadComments ends by running
            // getBlogDataTags.
            loadComments();
        }
    }

    /**
     * Fetches other posts that share the current post's tags; it is started only from
     * loadComments, and therefore again on each comments reload.
     */
    public class getBlogDataTags extends AsyncTask<Void, Void, List<BlogModel>> {
        private getBlogDataTags() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public List<BlogModel> doInBackground(Void... params) {
            // Lines are concatenated without their line breaks, which is fine for JSON.
            String responseStr = "";
            // Remains null when the response is not 200 or when anything fails before the list is
            // created, and onPostExecute then keeps the current list.
            List<BlogModel> data = null;
            try {
                // An empty stored URL makes new URL throw, which the outer catch logs; the task
                // then returns null.
                String devUrl = ClassUtils.getSharedPref(BlogActivity.this).getString("_dev_url_", "");
                URL url = new URL(devUrl);
                // The cast requires an https URL; any other scheme throws inside the try and ends
                // the task with a null result.
                HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The parameters are sent as a form-encoded body, for example
                // pkgName=...&swid=...&blogid=42&tags=...&opt=fetchblogtags.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("pkgName", utils.getAppPackageName()).appendQueryParameter("swid", utils.getAppId()).appendQueryParameter("blogid", blog.getId() + "").appendQueryParameter("tags", blog.getTags()).appendQueryParameter("opt", "fetchblogtags");
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader ipstream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = ipstream.readLine()) != null) {
                        responseStr += line;
                    }
                    // The list exists before parsing starts, so if a later field lookup throws,
                    // the catch below still returns the entries added so far, giving a partial
                    // list rather than null.
                    data = new ArrayList<>();
                    JSONObject json = new JSONObject(responseStr);
                    JSONArray arrays = json.getJSONArray("bloglist");
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONObject obj = null;
                        try {
                            // A non-object entry is logged and skipped, while a missing field in
                            // an object aborts the rest of the loop through the outer catch.
                            obj = arrays.getJSONObject(i);
                        } catch (JSONException e) {
                            ClassUtils.showLogger(e.getMessage());
                            continue;
                        }
                        long blogId = obj.getLong("id");
                        // Skip the blog that is currently shown
                        if (blog.getId() != blogId) {

                            String blogTitle = obj.getString("title");
                            String blogTag = obj.getString("tags");
                            String blogGoal = obj.getString("goal");
                            String body = obj.getString("body");
                            String bio = obj.getString("bio");
                            String author = obj.getString("author");
                            String bImgUrl = obj.getString("bannerImgUrl");
                            // The server may send the literal text "null", which is replaced with
                            // a default site-relative image path.
                            if (bImgUrl != null && bImgUrl.equalsIgnoreCase("null")) {
                                bImgUrl = "/images/face_share.jpg";
                            }
                            String postedDate = obj.getString("postedDate");
                            BlogModel model = new BlogModel(blogTitle, blogGoal, blogTag, body, author, bImgUrl, blogId, postedDate, bio);
                            // The list reaches the adapter in onPostExecute, on the UI thread.
                            data.add(model);
                        }
                    }

                }

            } catch (Exception e) {
                ClassUtils.showLogger("ERR FROM SYS     " + e.getMessage());
            }
            return data;

        }

        @Override
        public void onPostExecute(List<BlogModel> qResult) {
            ClassUtils.showLogger("BlogActivity onPostExecute():\t " + (qResult != null ? qResult.size() : 0));
            try {
                // A null or empty result leaves the list already shown unchanged.
                if (qResult != null && qResult.size() > 0) {
                    // A reload of the comments fetches the related blogs again, so they replace
                    // the ones shown.
                    adapter.blogs.clear();
                    // add does not notify, so the single notifyDataSetChanged after the loop
                    // refreshes the whole list.
                    for (BlogModel model : qResult) adapter.add(model);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            } finally {
                super.onPostExecute(qResult);

            }
        }

    }

    public class UriWebViewClient extends WebViewClient {
        private UriWebViewClient() {
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Requests to the mobile Facebook host load inside this WebView; all others get the
            // default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "m.facebook.com".equals(request.getUrl().getHost()))
                return false;
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On older API levels, returning true cancels the load for every other host, and this
            // client opens it nowhere else.
            return !"m.facebook.com".equals(Uri.parse(url).getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Popup finished: remove it and reload the comments
            if (url.contains("/plugins/close_popup.php?reload")) {
                // The 600 ms delay lets the close page finish before the popup view is detached;
                // loadComments then reinstalls the clients, reloads the plugin and refetches the
                // related posts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webviewFrame.removeView(mWebviewPop);
                        loadComments();
                    }
                }, 600);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            ClassUtils.showLogger("onReceivedSslError onReceivedSslError");
        }
    }

    public class UriChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            ClassUtils.showLogger("onCreateWindow called");
            // A new WebView is built for each window request, and this same chrome client is
            // reused so nested popups also come back here.
            mWebviewPop = new WebView(BlogActivity.this);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(this);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setDomStorageEnabled(true);
            mWebviewPop.getSettings().setSupportZoom(true);
            mWebviewPop.getSettings().setBuiltInZoomControls(true);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The popup fills webviewFrame and sits above the views already in it until
            // onPageFinished removes it.
            webviewFrame.addView(mWebviewPop);
            // Handing the new WebView back through the transport and sending the message is the
            // WebView handshake that loads the requested page into it; returning true confirms a
            // window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            ClassUtils.showLogger("WebViewDebug" + " " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            // Returning true marks the message as handled after it has been logged.
            return true;
        }
    }

    /**
     * Reports one read of the current post to the stored "_dev_url_" endpoint with opt=blogread;
     * the response is only logged.
     */
    public class updateReadCountAsynTask extends AsyncTask<Void, Void, Void> {
        private updateReadCountAsynTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                String devUrl = ClassUtils.getSharedPref(BlogActivity.this).getString("_dev_url_", "");
                URL url = new URL(devUrl);
                HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("pkgName", utils.getAppPackageName()).appendQueryParameter("swid", utils.getAppId()).appendQueryParameter("blog", blog.getId() + "").appendQueryParameter("opt", "blogread");
                String query = builder.build().getEncodedQuery();
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                // Logs the status code and message whether or not the request succeeded.
                ClassUtils.showLogger("ERR     " + responseCode + "  stream   " + conn.getResponseMessage());
            } catch (Exception e) {
                ClassUtils.showLogger("ERR FROM SYS     " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Runs from onCreate and after each popup close; it reinstalls the clients and settings every
     * time, then reloads the comments page.
     */
    private void loadComments() {
        commentsView.setWebViewClient(new UriWebViewClient());
        commentsView.setWebChromeClient(new UriChromeClient());
        commentsView.getSettings().setJavaScriptEnabled(true);
        commentsView.getSettings().setDomStorageEnabled(true);
        // Allowing scripts to open windows lets the plugin's login and post popups reach
        // UriChromeClient.onCreateWindow.
        commentsView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        commentsView.getSettings().setSupportMultipleWindows(true);
        commentsView.getSettings().setSupportZoom(true);
        commentsView.getSettings().setBuiltInZoomControls(true);
        commentsView.getSettings().setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies, available from API 21, let the embedded
            // plugin load its resources and keep its session inside the locally built page.
            commentsView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(commentsView, true);
        }
        // The SDK script tag is inserted only once, guarded by its id; the comments div's
        // data-href is baseDomain, so each post gets its own thread keyed by its page URL.
        String html = "<html><head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "</head><body><div id=\"content\"><div id=\"fb-root\"></div><div id=\"fb-root\"></div>" +
                "<script>(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0];" +
                "if (d.getElementById(id)) return;js = d.createElement(s); js.id = id;" +
                "js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.9&appId=YOUR_FACEBOOK_APP_ID\";" +
                "fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));</script>" +
                "<div class=\"fb-comments\" data-href=\"" + baseDomain + "\"></div></div> </body></html>";
        ClassUtils.showLogger("loading " + baseDomain);
        // baseDomain is also the base URL, so the page loads as if it came from the post's own
        // address.
        commentsView.loadDataWithBaseURL(baseDomain, html, "text/html", null, null);
        commentsView.setMinimumHeight(200);
        // Related posts are fetched after every comments load, and each result replaces the
        // adapter's list in onPostExecute.
        new getBlogDataTags().execute();
    }


}
