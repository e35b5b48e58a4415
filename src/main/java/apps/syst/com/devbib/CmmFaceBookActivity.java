/*
 * Shows one verse in a list and, under it, a comments widget hosted in a WebView. onCreate reads
 * the book, chapter, verse and reference extras from the launching Intent, looks the verse up in
 * the local database, appends the reference to pathUrl and calls loadComments, which configures
 * the WebView and loads an inline page that pulls in the Facebook JavaScript SDK with a comments
 * box for baseDomain plus pathUrl. When the page opens a new window, UriChromeClient creates a
 * second WebView, keeps it in mWebviewPop and stacks it in webViewFrame. UriWebViewClient removes
 * that popup and reloads the comments once a close-popup page finishes loading.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class CmmFaceBookActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String target_url_prefix = "comments-site.example";

    /**
     * Popup WebView created in onCreateWindow and kept so the close-popup handler can later detach
     * it from webViewFrame; null until the first popup opens.
     */
    private WebView mWebviewPop;
    public WebView webView;
    public FrameLayout webViewFrame;
    public RecyclerView recyclerView;
    public RecycleViewAdapter adapter;
    public ClassUtils utils;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Read only through getUrl, which the request-based shouldOverrideUrlLoading logs.
     */
    private String url = "https://comments-site.example";
    private String baseDomain = "https://comments-site.example";
    /**
     * Query prefix; onCreate appends the reference once per instance, so an oref of "Gen.1.1"
     * gives a data-href of baseDomain + "/verse.php?osisRef=Gen.1.1".
     */
    private String pathUrl = "/verse.php?osisRef=";
    public SwSqliteDb database;
    public VersesModel verse;
    /**
     * Backing list handed to the adapter; the looked-up verse is inserted at position 0.
     */
    public List<VersesModel> verses = new ArrayList<>();

    /**
     * Configures the comments WebView and loads the widget page. JavaScript, DOM storage and
     * multiple-window support are enabled so the SDK script can build the widget and open new
     * windows, which arrive at UriChromeClient.onCreateWindow. It must run after onCreate has set
     * webView and finished pathUrl.
     */
    private void loadComments() {

        webView.setWebViewClient(new UriWebViewClient());
        webView.setWebChromeClient(new UriChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Cookies keep the widget's session across loads and popups.
        CookieManager.getInstance().setAcceptCookie(true);

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21; third-party
        // cookies matter because the SDK is served from a different host than baseDomain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        ClassUtils.showLogger("loading " + baseDomain + pathUrl);

        // The loader script checks for the 'facebook-jssdk' id, so the SDK script tag is inserted
        // at most once per document; data-href names the page whose comments are shown.
        String html = "<html><head>" +
                " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "</head>" +
                "<body>" +
                "<div id=\"content\">" +
                "<div id=\"fb-root\"></div>" +
                "<div id=\"fb-root\"></div>" +
                "<script>(function(d, s, id) {" +
                "var js, fjs = d.getElementsByTagName(s)[0];" +
                "if (d.getElementById(id)) return;" +
                "js = d.createElement(s); js.id = id;" +
                "js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.9&appId=YOUR_FACEBOOK_APP_ID\";" +
                "fjs.parentNode.insertBefore(js, fjs);" +
                "}(document, 'script', 'facebook-jssdk'));</script>" +
                "<div class=\"fb-comments\" data-href=\"" + baseDomain + pathUrl + "\"></div>" +
                "</div> </body></html>";

        // Passing baseDomain as base URL gives the inline page that origin, so relative URLs
        // resolve against it rather than an opaque data origin; null encoding and history URL
        // leave the WebView defaults.
        webView.loadDataWithBaseURL(baseDomain, html, "text/html", null,null);

        // Keeps at least 200 pixels of height so the view does not collapse while the widget is
        // still empty.
        webView.setMinimumHeight(200);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so inflated views pass through its interceptors; an
        // exception from the wrap is ignored.
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the layout inflates
        // with it; on failure the error is logged and the default theme stays.
        try {
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmmfb);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.utils = ClassUtils.getInstance(this);

        database = SwSqliteDb.getInstance(this.getApplicationContext());

        this.recyclerView = findViewById(R.id.recyclerview);
        // The ShareDialog is bound to this activity and given to the adapter for its rows.
        this.adapter = new RecycleViewAdapter(verses, CmmFaceBookActivity.this, new ShareDialog(this));
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(CmmFaceBookActivity.this));

        this.loadingIndicator = findViewById(R.id.avi);
        String bid = getIntent().getStringExtra("bid");
        String cid = getIntent().getStringExtra("cid");
        String vnum = getIntent().getStringExtra("vnum");

        // getVerseVersions may return null; then nothing is inserted and the list stays empty.
        this.verse = database.getVerseVersions(bid, cid, vnum);
        if (this.verse != null) {
            this.adapter.insert(0, this.verse);
        }

        this.webView = findViewById(R.id.commentsView);
        this.webViewFrame = findViewById(R.id.webview_frame);
        String oref = getIntent().getStringExtra("oref");
        getSupportActionBar().setTitle(getString(R.string.cmmsec) + " : " +oref);
        // String.concat returns a new string, so the result is assigned back; this must happen
        // before loadComments, which embeds pathUrl in data-href.
        pathUrl = pathUrl.concat(oref);
        // The network check only chooses which toast to show; loadComments runs either way.
        if (this.utils.isNetworkAvailable()) utils.showToast("Please wait... Loading comments");
        else utils.showToast("Error! No Internet Connection Detected");
        loadComments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cmm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Plays the click sound for every menu item, the up arrow included.
        utils.clickSound();
        int id = item.getItemId();

        // The reload item rebuilds the same page; the WebView keeps the settings applied in
        // loadComments, so only the HTML is loaded again.
        if (id == R.id.brel) {
            String html = "<html><head>" +
                    " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                    "</head>" +
                    "<body>" +
                    "<div id=\"content\">" +
                    "<div id=\"fb-root\"></div>" +
                    "<div id=\"fb-root\"></div>" +
                    "<script>(function(d, s, id) {" +
                    "var js, fjs = d.getElementsByTagName(s)[0];" +
                    "if (d.getElementById(id)) return;" +
                    "js = d.createElement(s); js.id = id;" +
                    "js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.9&appId=YOUR_FACEBOOK_APP_ID\";" +
                    "fjs.parentNode.insertBefore(js, fjs);" +
                    "}(document, 'script', 'facebook-jssdk'));</script>" +
                    "<div class=\"fb-comments\" data-href=\"" + baseDomain + pathUrl + "\"></div>" +
                    "</div> </body></html>";

            webView.loadDataWithBaseURL(baseDomain, html, "text/html", null,null);
        }

        // For the reload item too, the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used for both the main and the popup WebView: pages on m.facebook.com load in place, other
     * navigations show the spinner, and each finished page hides it.
     */
    public class UriWebViewClient extends WebViewClient {

        private UriWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


            // WebResourceRequest.getUrl needs API 21; on older levels the spinner is shown and the
            // default decision is taken.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Uri uri = request.getUrl();
                String host = uri.getHost();
                ClassUtils.showLogger("url: " + getUrl(CmmFaceBookActivity.this) + ", host: " + host);
                // Returning false lets this WebView load the mobile-site page itself, for example
                // a login page inside the popup.
                if ("m.facebook.com".equals(host)) {
                    // This is my webview, load the url
                    return false;
                }
                loadingIndicator.smoothToShow();
                // The default WebViewClient returns false, so other hosts also load in this
                // WebView, with the spinner shown until onPageFinished.
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                loadingIndicator.smoothToShow();
                return super.shouldOverrideUrlLoading(view, request);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);

            String host = u.getHost();
            ClassUtils.showLogger("url: " + url + ", host: " + host);
            // Comparing from the literal keeps a null host, as for a URL with no authority, from
            // throwing.
            if ("m.facebook.com".equals(host)) {
                // This is my webview, load the url
                return false;
            }
            loadingIndicator.smoothToShow();
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            ClassUtils.showLogger("onReceivedSslError onReceivedSslError");
            // Cancelling refuses the load on any certificate error instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ClassUtils.showLogger("page finished url: " + url + ", host: " + Uri.parse(url).getHost());
            // A close-popup page with reload ends the popup flow: 600 ms later the popup is
            // detached from webViewFrame and loadComments runs again so the main widget shows the
            // new state.
            if (url.contains("/plugins/close_popup.php?reload")) {
                // A Handler made with no Looper binds to the calling thread, here the UI thread
                // where WebViewClient callbacks run, so the runnable may touch views.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // remove the popup web view from webViewFrame after 600ms and reload the comments
                        webViewFrame.removeView(getPopWebView(CmmFaceBookActivity.this));
                        reloadComments(CmmFaceBookActivity.this);
                    }
                };
                handler.postDelayed(runnable, 600);
            }
            // Runs for every finished page, hiding the spinner shown in shouldOverrideUrlLoading.
            loadingIndicator.smoothToHide();
        }
    }

    /**
     * Copies page console output into the app log and turns new-window requests into an overlay
     * WebView.
     */
    public class UriChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ClassUtils.showLogger("WebViewDebug " + consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            // Returning true marks the message as handled, so WebView does not log it as well.
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            ClassUtils.showLogger("onCreateWindow called");
            // Every call makes a fresh WebView and overwrites mWebviewPop, so only the latest
            // popup stays reachable through getPopWebView.
            WebView newWebView = new WebView(CmmFaceBookActivity.this);
            setPopWebView(CmmFaceBookActivity.this, newWebView);
            getPopWebView(CmmFaceBookActivity.this).setVerticalScrollBarEnabled(false);
            getPopWebView(CmmFaceBookActivity.this).setHorizontalScrollBarEnabled(false);
            // The popup gets the same clients, so its navigations follow the same host rule and
            // its close-popup page triggers its own removal.
            getPopWebView(CmmFaceBookActivity.this).setWebViewClient(new UriWebViewClient());
            getPopWebView(CmmFaceBookActivity.this).setWebChromeClient(this);
            getPopWebView(CmmFaceBookActivity.this).getSettings().setJavaScriptEnabled(true);
            getPopWebView(CmmFaceBookActivity.this).getSettings().setDomStorageEnabled(true);
            getPopWebView(CmmFaceBookActivity.this).getSettings().setSupportZoom(true);
            getPopWebView(CmmFaceBookActivity.this).getSettings().setBuiltInZoomControls(true);
            getPopWebView(CmmFaceBookActivity.this).getSettings().setSupportMultipleWindows(true);
            // MATCH_PARENT both ways makes the popup cover the whole frame on top of the main
            // WebView.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getPopWebView(CmmFaceBookActivity.this).setLayoutParams(params);
            webViewFrame.addView(getPopWebView(CmmFaceBookActivity.this));
            // resultMsg.obj carries a WebViewTransport; giving it the new WebView and sending the
            // message binds the page's new window to it, and returning true reports the window as
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(getPopWebView(CmmFaceBookActivity.this));
            resultMsg.sendToTarget();
            return true;
        }


        @Override
        public void onCloseWindow(WebView window) {
            // Only logs; the popup is removed by the close-popup handling in onPageFinished.
            ClassUtils.showLogger("onCloseWindow called");
        }
    }

    /**
     * These static helpers take the activity explicitly so inner-class code can reach its private
     * fields; getPopWebView returns null before any popup exists.
     */
    public static AVLoadingIndicatorView getLoadingIndicator(CmmFaceBookActivity context) {
        return context.loadingIndicator;
    }

    public static String getUrl(CmmFaceBookActivity context) {
        return context.url;
    }

    public static WebView getPopWebView(CmmFaceBookActivity context) {
        return context.mWebviewPop;
    }

    public static WebView setPopWebView(CmmFaceBookActivity context, WebView webView) {
        context.mWebviewPop = webView;
        return webView;
    }

    /**
     * Re-runs the whole of loadComments, reapplying every WebView setting before reloading the
     * page.
     */
    public static void reloadComments(CmmFaceBookActivity context) {
        context.loadComments();
    }
}
