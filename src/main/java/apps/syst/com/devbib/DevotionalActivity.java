/*
 * Shows one day's devotional, read from a local SQLite table chosen by intent extras, and hosts a
 * comments page for that day in an embedded WebView. onCreate fixes the calendar day and loads the
 * row through SwSqliteDb. setData then fills the views, and onCreate builds the per-day comments
 * URL and loads the comments HTML. Popup windows opened by the comments plugin are created inside
 * webviewFrame by UriChromeClient; UriWebViewClient removes them and reloads the comments when the
 * plugin's close page finishes. The options menu toggles a bookmark in the swdev_bkm table,
 * mirrored to Firebase when two preferences are both true, and shares the devotion text, reading
 * the devotion, calendar and dayOfYear fields set in onCreate.
 */
package apps.syst.com.devbib;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import apps.syst.com.devbib.Models.SwDevotionalTable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnClickListener so the avatar, reference and banner views can share one click
 * handler.
 */
public class DevotionalActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Day of year used both to position the calendar and as the row id for the lookup; absent or 0
     * means today.
     */
    public static final String EXTRA_DEV_ID = "extra.dev.id";
    /**
     * Table name passed unchanged to SwSqliteDb.getDev.
     */
    public static final String EXTRA_DEV_TB = "extra.dev.tb";
    /**
     * Row loaded in onCreate, read by setData, the share and menu handlers; the bookmark toggle
     * updates its saved flag in place so the icon stays in step with the table.
     */
    public SwDevotionalTable devotion;
    public int dayOfYear;
    private ClassUtils cls;
    private WebView mWebviewPop;
    public FrameLayout webviewFrame;
    private AdView mAdView;
    private TextView mTitle, mText, mDate, mVer, mPrayer, mRef, mBody, mAuthor;
    private CircleImageView mAuth;
    private ImageView mDevLogo, mExpImg;
    private String mVerTxt, mTopicTxt, mSaved, mDevImgUrl;
    private AVLoadingIndicatorView avi;
    /**
     * Set in onCreateOptionsMenu; the bookmark handlers swap its icon between filled and outline.
     */
    private MenuItem bkmMenuItem;
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;
    @SuppressWarnings("FieldCanBeLocal")
    private String savedDid = "", savedMins = "", copyStr = "", authurl = "", devAuthor = "";
    private CustomTabActivityHelper mCustomTabActivityHelper;
    public SwSqliteDb sqliteDb;
    public Calendar calendar;
    public DatabaseReference firebaseRef;
    public WebView commentsWebView;
    /**
     * Becomes true only when setData started a remote Glide load for the "bg" source.
     */
    public boolean bgImageSet = false;
    /**
     * commentsUrl starts as the bare origin, and onCreate extends it once into the per-day
     * comments URL before the first loadComments call.
     */
    private String url = "https://app.example";
    private String commentsUrl = "https://app.example";
    private String pathUrl = "/dailydevotion.php?id=";


    /**
     * Loads a remote image into mDevLogo with Glide, showing the winner drawable while loading and
     * again if the load fails.
     */
    private void DevPix(String imageUrl) {
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.winner);
        options.error(R.drawable.winner);
        Glide.with(this)
                .load(imageUrl)
                .apply(options)
                .into(mDevLogo);
    }//END devpix

    /**
     * Static accessors give the inner WebView clients the spinner and popup fields.
     */
    public static AVLoadingIndicatorView getAvi(DevotionalActivity devotionalActivity) {
        return devotionalActivity.avi;
    }

    public static WebView getWebviewPop(DevotionalActivity devotionalActivity) {
        return devotionalActivity.mWebviewPop;
    }

    /**
     * Returns the same view it stores, so a caller can store and use it in one expression.
     */
    public static WebView setWebviewPop(DevotionalActivity devotionalActivity, WebView webView) {
        devotionalActivity.mWebviewPop = webView;
        return webView;
    }

    /**
     * Builds a small HTML page that loads the comments SDK and points its data-href at
     * commentsUrl. That field must already hold the per-day URL, or every day shares one comment
     * thread.
     */
    private void loadComments() {

        // The comments view and every popup use these two client types, so the host rule and
        // close-page handling apply to all pages here.
        commentsWebView.setWebViewClient(new UriWebViewClient());
        commentsWebView.setWebChromeClient(new UriChromeClient());
        commentsWebView.getSettings().setJavaScriptEnabled(true);
        commentsWebView.getSettings().setDomStorageEnabled(true);
        commentsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        commentsWebView.getSettings().setSupportMultipleWindows(true);
        commentsWebView.getSettings().setSupportZoom(true);
        commentsWebView.getSettings().setBuiltInZoomControls(true);
        commentsWebView.getSettings().setDisplayZoomControls(false);
        // Cookies are accepted globally, and on API 21+ third-party cookies are also accepted for
        // this view, because the inline page has commentsUrl's origin while the SDK script comes
        // from another host.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commentsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(commentsWebView, true);
        }

        ClassUtils.showLogger("loading " + commentsUrl);
        StringBuilder sb = new StringBuilder();
        // The SDK script is injected once per page, guarded by its element id; data-href receives
        // commentsUrl, which is how the plugin picks the thread to show.
        sb.append("<html><head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head><body><div id=\"content\"><div id=\"fb-root\"></div><div id=\"fb-root\"></div><script>(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0];if (d.getElementById(id)) return;js = d.createElement(s); js.id = id;js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.9&appId=YOUR_FACEBOOK_APP_ID\";fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));</script><div class=\"fb-comments\" data-href=\"");
        sb.append(commentsUrl);
        sb.append("\"></div></div> </body></html>");
        // Passing commentsUrl as the base URL gives the inline HTML the same origin as the URL the
        // plugin is pointed at.
        commentsWebView.loadDataWithBaseURL(commentsUrl, sb.toString(), "text/html", null, null);
        commentsWebView.setMinimumHeight(200);
    }

    /**
     * Called from the popup close path to rebuild the page with the current commentsUrl. It is not
     * re-extended on reload.
     */
    public static void reloadComments(DevotionalActivity devotionalActivity) {
        devotionalActivity.loadComments();
    }

    public static ClassUtils getCls(DevotionalActivity devotionalActivity) {
        return devotionalActivity.cls;
    }

    /**
     * Copies the row into fields and views. A null from any trimmed getter, or a null source key
     * in the switch, throws; onCreate catches it, so views after the failing step keep their
     * layout defaults.
     */
    private void setData(SwDevotionalTable swDevotionalTable) {
        String c_title = swDevotionalTable.getDv_title().trim();
        String c_text = swDevotionalTable.getDv_text().trim();
        String c_prayer = swDevotionalTable.getDv_prayer().trim();
        String c_mv = swDevotionalTable.getDv_mv().trim();
        String sourceKey = swDevotionalTable.getDv_mins();
        String c_body = swDevotionalTable.getDv_body().trim();
        mDevImgUrl = swDevotionalTable.getDv_imgurl();
        mSaved = swDevotionalTable.getDv_saved();
        savedDid = swDevotionalTable.getDv_did();
        mTopicTxt = c_title;
        mVerTxt = c_mv;
        savedMins = sourceKey;
        Uri devImgUri = Uri.parse(mDevImgUrl);
        // The remote image is used only for an absolute URL with source key "bg"; a relative path,
        // or any other key, leaves the drawable banners chosen in the switch below.
        if (devImgUri.isAbsolute() && sourceKey.equalsIgnoreCase("bg")) {
            DevPix(mDevImgUrl);
            bgImageSet = true;
        }
        try {
            // The date shown comes from the activity's calendar, not from the row; Locale.UK keeps
            // weekday and month names in English whatever the device language.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK);
            Date date = new Date(calendar.getTime().getTime());
            mDate.setText(formatter.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTitle.setText(c_title.toUpperCase(Locale.UK));
        // Empty text hides the view instead of leaving blank space; setData runs once, so nothing
        // makes it visible again.
        if (c_text.isEmpty()) {
            mText.setVisibility(View.GONE);
        } else {
            mText.setText(c_text);
        }
        mVer.setText(c_mv);
        mPrayer.setText(c_prayer.trim());


        // Before API 24 Html.fromHtml takes no flags; both branches call toString, so the body
        // becomes plain text and its markup and links are dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBody.setText(Html.fromHtml(c_body).toString());
        } else {
            mBody.setText(Html.fromHtml(c_body, Html.FROM_HTML_MODE_LEGACY).toString());
        }


        // Each known source key picks the avatar, banner, author name, author link and source
        // line. An unknown key leaves those views as inflated and authurl empty; "lfc" sets no
        // authurl, so an avatar tap there passes "" to viewUrl.
        switch (sourceKey) {
            case "bg":
                mAuth.setImageResource(R.drawable.bg);
                mDevLogo.setImageResource(R.drawable.bg_banner);
                authurl = "https://billygraham.org/about/biographies/billy-graham/";
                devAuthor = "Evang. Billy Graham";
                mAuthor.setText(devAuthor);
                setLinkedText(mRef, "Source: billygraham.org/devotions");
                break;
            case "jo":
                mAuth.setImageResource(R.drawable.jo);
                mDevLogo.setImageResource(R.drawable.jo_banner);
                authurl = "https://www.joelosteen.com/Pages/AboutJoel.aspx";
                devAuthor = "Pastor Joel Osteen";
                mAuthor.setText(devAuthor);
                setLinkedText(mRef, "Source: joelosteen.com/Pages/TodaysWord.aspx");
                break;
            case "rccg":
                mAuth.setImageResource(R.drawable.rccg);
                mDevLogo.setImageResource(R.drawable.rccg_banner);
                authurl = "https://eaadeboye.com/about/";
                devAuthor = "Pastor E.A. Adeboye";
                mAuthor.setText(devAuthor);
                setLinkedText(mRef, "Source: openheavensdaily.com");
                break;
            case "dclm":
                mAuth.setImageResource(R.drawable.dclm2);
                authurl = "https://www.dclm.org/about/pastor-w-f-kumuyi/";
                devAuthor = "Pastor W.F. Kumuyi";
                mAuthor.setText(devAuthor);
                mDevLogo.setImageResource(R.drawable.dclm_banner);
                setLinkedText(mRef, "Source: dailymanna.dclmhq.org");
                break;
            case "lfc":
                mAuth.setImageResource(R.drawable.lfc);
                mDevLogo.setImageResource(R.drawable.winner);
                devAuthor = "Bishop David Abioye";
                setLinkedText(mRef, "Source: davidabioye.org.ng");
                mAuthor.setText(devAuthor);
                break;
        }
    }


    /**
     * Offers two targets: a Facebook link share with the text as quote, a fixed hashtag and a link
     * built from dayOfYear, or the generic share sheet from ClassUtils.
     */
    private void sharer(final ShareDialog dialog, final String title, final String shareText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.share))
                .setPositiveButton("Facebook", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                            // When the Facebook dialog cannot show link content, pressing the
                            // button only closes the alert.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                ShareLinkContent content = new ShareLinkContent.Builder()
                                        .setQuote(shareText)
                                        .setShareHashtag(new ShareHashtag.Builder()
                                                .setHashtag("#DevotionalBible App")
                                                .build())
                                        .setContentUrl(Uri.parse("https://app.example/dailydevotion.php?id=" + dayOfYear))
                                        .build();
                                dialog.show(content);
                            }
                    }
                })
                .setNeutralButton("Others", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getCls(DevotionalActivity.this).shareDialog(shareText);
                    }
                });
        builder.create().show();
    }

    @Override
    public void attachBaseContext(Context context) {
        // ViewPump wraps the context so view inflation passes through its interceptors; any
        // exception from wrapping is ignored.
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
        } catch (Exception unused) {
        }
    }

    @Override
    public void onClick(View view) {
        // Only the avatar acts; mRef and mDevLogo also register this listener, but their clicks
        // fall through with no action.
        if (view.getId() == R.id.mauthc) {
            ClassUtils.viewUrl(this, authurl);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Theme and night mode must be set before super.onCreate and setContentView so
            // inflated views pick them up; a failure is logged and the default theme stays.
            setTheme(MainApplication.getInstance().getAppTheme(false));
            if (MainApplication.getInstance().isNightModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_dev_frag);
        this.cls = ClassUtils.getInstance(this);
        this.sqliteDb = SwSqliteDb.getInstance(this);
        this.mCustomTabActivityHelper = new CustomTabActivityHelper();
        this.calendar = Calendar.getInstance();
        // A nonzero extra changes only DAY_OF_YEAR, so the year stays the current one; for example
        // 32 gives the first of February of this year.
        if (getIntent().getIntExtra(EXTRA_DEV_ID, 0) == 0) {
            this.calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            this.calendar.set(Calendar.DAY_OF_YEAR, getIntent().getIntExtra(EXTRA_DEV_ID, 0));
        }
        this.firebaseRef = FirebaseDatabase.getInstance().getReference();
        // MONTH is zero-based.
        this.dayOfYear = this.calendar.get(Calendar.DAY_OF_YEAR);
        int month = this.calendar.get(Calendar.MONTH);
        int year = this.calendar.get(Calendar.YEAR);
        // When the ID extra is absent or 0, the row looked up is the calendar's day of year.
        this.devotion = this.sqliteDb.getDev(getIntent().getStringExtra(EXTRA_DEV_TB), getIntent().getIntExtra(EXTRA_DEV_ID, 0) == 0 ? this.dayOfYear : getIntent().getIntExtra(EXTRA_DEV_ID, 0));
        this.mTitle = findViewById(R.id.mTitle);
        this.mText = findViewById(R.id.mText);
        this.mDate = findViewById(R.id.mDate);
        this.mVer = findViewById(R.id.mVer);
        this.mPrayer = findViewById(R.id.mPrayer);
        this.mBody = findViewById(R.id.mBody);
        this.mAuthor = findViewById(R.id.mAuthor);
        this.mRef = findViewById(R.id.mRef);
        this.mRef.setOnClickListener(this);
        this.mAuth = findViewById(R.id.mauthc);
        this.mAuth.setOnClickListener(this);
        this.mDevLogo = findViewById(R.id.mDevLogo);
        this.mExpImg = findViewById(R.id.expanded_image);
        this.mDevLogo.setOnClickListener(this);
        try {
            setData(this.devotion);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Requests an interstitial ad once per creation, after the content is filled.
        this.cls.requestNewInterstitial();
        this.avi = findViewById(R.id.avi);
        this.commentsWebView = findViewById(R.id.commentsView);
        this.webviewFrame = findViewById(R.id.webview_frame);
        // Comments page: <base>/dailydevotion/<year>/<two-digit month>/<day of year>
        StringBuilder sb = new StringBuilder();
        // Month is padded to two digits: MONTH 0 gives "01", MONTH 10 gives "11".
        sb.append((month + 1) + "");
        String monthText = sb.toString();
        if ((month + 1) < 10) {
            StringBuilder paddedMonth = new StringBuilder();
            paddedMonth.append("0");
            paddedMonth.append(month + 1);
            monthText = paddedMonth.toString();
        }
        // With extra 32 the result is commentsUrl + "/dailydevotion/<year>/02/32", so each day of
        // each year gets its own thread URL.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.commentsUrl);
        urlBuilder.append("/dailydevotion/");
        urlBuilder.append(year);
        String separator = "/";
        urlBuilder.append(separator);
        urlBuilder.append(monthText);
        urlBuilder.append(separator);
        urlBuilder.append(this.dayOfYear);
        this.commentsUrl = urlBuilder.toString();
        // Must run after commentsUrl is rebuilt above.
        loadComments();
        // Every touch on the container calls its init with this activity; returning false leaves
        // the event for other handlers.
        final ZoomableRelativeLayout container = findViewById(R.id.container);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View v, MotionEvent event) {
                container.init(DevotionalActivity.this);
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dev, menu);
        // Kept so the bookmark handlers and onPrepareOptionsMenu can change the icon later.
        this.bkmMenuItem = menu.findItem(R.id.bkm);
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.mAdView != null) {
            this.mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opened only in the bookmark branch; the finally block closes it, even on the early
        // return.
        SQLiteDatabase db = null;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.bkm) {
            // Firebase mirroring happens only when both preferences are true; the user id
            // preference supplies the key under devba-devs.
            boolean pro_synced_1yr = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_pro_sync_1yr_", false);
            boolean bsv = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bsv", false);
            String user_id = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
            ContentValues cv = new ContentValues();
            try {
                db = this.sqliteDb.getWritableDatabase();
                // A saved flag that is null or "0" falls through to the insert below; any other
                // value counts as saved and triggers deletion.
                if (this.devotion.getDv_saved() != null) {
                    String notSaved = "0";
                    if (!notSaved.equals(this.devotion.getDv_saved())) {
                        cv.put("dv_saved", notSaved);
                        // Delete counts rows matching dv_did; zero means nothing was removed, so
                        // the flag and icon are left unchanged and a toast reports it.
                        if (db.delete("swdev_bkm", "dv_did=?", new String[]{this.devotion.getDv_did()}) > 0) {
                            this.devotion.setDv_saved(notSaved);
                            this.bkmMenuItem.setIcon(R.drawable.ic_turned_in_not_white_18dp);
                            if (bsv && pro_synced_1yr) {
                                firebaseRef.child("devba-devs").child(user_id).child(this.devotion.getDv_did()).setValue(null);
                            }
                        } else {
                            this.cls.showToast("Undo Bookmarking Failed. Try Again");
                        }
                        // Returns early so the insert below does not save again the row just
                        // removed.
                        return super.onOptionsItemSelected(item);
                    }
                }
                // A positive return from insertSwDev is taken as success; only then are the flag,
                // icon, preference and remote copy updated.
                if (this.sqliteDb.insertSwDev(this.devotion, "swdev_bkm", false) > 0) {
                    this.devotion.setDv_saved("1");
                    this.bkmMenuItem.setIcon(R.drawable.ic_turned_in_white_18dp);
                    this.cls.showToast("Bookmarking Saved Successfully");
                    this.cls.saveBoolSharedPref("_is_dev_saved", true);
                    if (bsv && pro_synced_1yr) {
                        // Writes devotion.toMap at devba-devs/<user id>/<dv_did>; the removal
                        // branch writes null at the same path.
                        firebaseRef.child("devba-devs").child(user_id).child(this.devotion.getDv_did()).setValue(devotion.toMap());
                    }
                } else {
                    this.cls.showToast("Bookmarking Failed. Try Again");
                }
            } catch (Exception ex) {
                ClassUtils.showLogger(ex);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        // Share text joins title, verse, body, prayer and author; the body comes from mBody, so it
        // is the plain text setData produced.
        if (id == R.id.shr)
            sharer(new ShareDialog(this), "Share Devotion", this.devotion.getDv_title() + "\n\n"
                    + this.mVer.getText().toString() + "\n"
                    + "\n"
                    + this.mBody.getText().toString() + "\n"
                    + this.devotion.getDv_prayer() + "\n"
                    + "by: " + this.mAuthor.getText().toString());

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostResume() {
        super.onPostResume();
        // A Handler made on the main thread runs the ad display one second after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DevotionalActivity.this.cls.showAds(DevotionalActivity.this);
            }
        }, 1000);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only switches to the filled icon; bkmMenuItem is set by onCreateOptionsMenu, which runs
        // before this, and otherwise the icon comes from the menu resource.
        if ("1".equals(this.devotion.getDv_saved())) {
            this.bkmMenuItem.setIcon(R.drawable.ic_turned_in_white_18dp);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the custom tabs connection only while the
        // activity is visible.
        this.mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags that opens the URL
     * through ClassUtils.viewUrl; the range is read first because removing the old span loses it.
     */
    public void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ClassUtils.viewUrl(DevotionalActivity.this, span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Runs makeLinkClickable on each URLSpan in the text; LinkMovementMethod is what delivers taps
     * to ClickableSpans.
     */
    public void setLinkedText(TextView textView, String s) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(s);
        for (URLSpan urlSpan : strBuilder.getSpans(0, s.length(), URLSpan.class)) {
            makeLinkClickable(strBuilder, urlSpan);
        }
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public class UriChromeClient extends WebChromeClient {

        public UriChromeClient() {
        }

        /**
         * When a page asks for a new window, this creates a full-size WebView, stores it in
         * mWebviewPop, adds it over the content in webviewFrame and hands it back through
         * WebViewTransport; sendToTarget completes the handoff. Each call replaces the stored
         * reference, so only the latest popup is removed on close.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            ClassUtils.showLogger("onCreateWindow called");
            DevotionalActivity.setWebviewPop(DevotionalActivity.this, new WebView(DevotionalActivity.this));
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).setVerticalScrollBarEnabled(false);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).setHorizontalScrollBarEnabled(false);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).setWebViewClient(new UriWebViewClient());
            // Reusing this chrome client lets a popup open further popups the same way.
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).setWebChromeClient(this);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).getSettings().setJavaScriptEnabled(true);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).getSettings().setDomStorageEnabled(true);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).getSettings().setSupportZoom(true);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).getSettings().setBuiltInZoomControls(true);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).getSettings().setSupportMultipleWindows(true);
            DevotionalActivity.getWebviewPop(DevotionalActivity.this).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            DevotionalActivity.this.webviewFrame.addView(DevotionalActivity.getWebviewPop(DevotionalActivity.this));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(DevotionalActivity.getWebviewPop(DevotionalActivity.this));
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            StringBuilder sb = new StringBuilder();
            sb.append("WebViewDebug ");
            sb.append(consoleMessage.message());
            sb.append(" -- From line ");
            sb.append(consoleMessage.lineNumber());
            sb.append(" of ");
            sb.append(consoleMessage.sourceId());
            ClassUtils.showLogger(sb.toString());
            return true;
        }
    }

    /**
     * Shared by the comments view and its popups; shows the spinner on navigation and hides it
     * when a page finishes.
     */
    public class UriWebViewClient extends WebViewClient {
        private UriWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // m.facebook.com loads inside the WebView. Other hosts show the spinner and call the
            // base method, which forwards to the String overload below, so its rule applies too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().getHost().equals("m.facebook.com")) {
                return false;
            }
            DevotionalActivity.getAvi(DevotionalActivity.this).smoothToShow();
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For any host other than m.facebook.com this returns true, so the WebView does not
            // navigate; the spinner is hidden at the next onPageFinished.
            String host = Uri.parse(url).getHost();
            if (host.equals("m.facebook.com")) {
                return false;
            }
            DevotionalActivity.getAvi(DevotionalActivity.this).smoothToShow();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // When the plugin's close page finishes, the popup is removed after 600 ms and the
            // comments page is rebuilt from the current commentsUrl.
            if (url.contains("/plugins/close_popup.php?reload")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DevotionalActivity.this.webviewFrame.removeView(DevotionalActivity.getWebviewPop(DevotionalActivity.this));
                        DevotionalActivity.reloadComments(DevotionalActivity.this);
                    }
                }, 600);
            }
            // Runs for every finished page, popups included, since both use this client type.
            DevotionalActivity.getAvi(DevotionalActivity.this).smoothToHide();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            ClassUtils.showLogger("onReceivedSslError onReceivedSslError");
        }
    }
}
