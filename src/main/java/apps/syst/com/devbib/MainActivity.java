/*
 * Main screen of the app: it wires up the daily Bible reading, devotional, quote and verse-diary
 * panels, the sign-in controls and the purchase buttons, and routes every tap to other activities
 * and background jobs. onCreate binds the views, ads, drawer and the Facebook, Google and email
 * sign-in paths, all of which end in Firebase Auth. onPostCreate loads the day's content from the
 * local SQLite database on a worker thread, posts it to the UI, then syncs the signed-in user's
 * record from Firebase Realtime Database. Each onResume rechecks Play Billing purchase history and
 * schedules sync work. Shared preferences carry the state shared with services and callbacks:
 * flags such as _pro_ver_, _pro_sync_1yr_, _app_sync_ and _chkfire_ decide which buttons show and
 * which jobs run. A book, chapter and verse picker keeps its choice in bkid, chid and vrid and
 * opens ReadBibActivity at that verse.
 */
package apps.syst.com.devbib;

import static android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.view.View.GONE;
import static apps.syst.com.devbib.ClassUtils.getSharedPref;
import static apps.syst.com.devbib.ClassUtils.showLogger;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import apps.syst.com.devbib.Models.SwDevotionalTable;
import apps.syst.com.devbib.Models.User;
import apps.syst.com.devbib.Models.VcModel;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.mybible.StartMyBibleActivity;
import apps.syst.com.devbib.remote_sync.RemoteSyncDataWorker;
import apps.syst.com.devbib.services.BackGroundJobIntentService;
import apps.syst.com.devbib.services.DbrReadingForegroundService;
import apps.syst.com.devbib.services.FirebaseService;
import apps.syst.com.devbib.utilities.InAppBillingManager;
import apps.syst.com.devbib.utilities.InAppPurchaseUpdatedListener;
import apps.syst.com.devbib.utilities.MyBillingClientStateListener;
import apps.syst.com.devbib.utilities.MyPurchasesUpdatedListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One class handles navigation-drawer items, view clicks, forced-update prompts, preference
 * changes, Google sign-out success and purchase callbacks, so each of these arrives through a
 * method on this activity.
 */
@SuppressWarnings({"SpellCheckingInspection", "deprecation"})
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, ForceUpdateChecker.OnUpdateNeededListener,
        SharedPreferences.OnSharedPreferenceChangeListener, OnSuccessListener<Void>, InAppPurchaseUpdatedListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    // Request code for the Google sign-in activity; onActivityResult matches it before passing the
    // intent to Firebase sign-in.
    private static final int RC_SIGN_IN = 2001;
    // Request code for EmailPasswordLoginActivity; a RESULT_OK under this code means Firebase
    // already holds the signed-in user, so only syncing is left to do.
    private static final int EM_PWD_SIGN_IN = 2003;

    // Stays null until pickBook first runs; pickBook uses that null as its run-once guard.
    public RecyclerView vcRecycler;
    public VcRecyclerViewAdapter vcAdapter;
    public CollapsingToolbarLayout collapsingToolbar;
    public Toolbar toolbar;

    public View vcFrame;
    public NestedScrollView scrollView;
    public FloatingActionButton fab;
    public ImageView mainImage;
    public TextView headerText;

    private DrawerLayout drawer;
    public CallbackManager callbackManager;
    public ShareDialog shareDialog;
    private TextView unmTv;
    private TextView uemTv;
    private TextView uclogTv;
    private TextView loglabel;

    public SwSqliteDb sqliteDb;
    private GoogleSignInClient mSignInClient;
    private FirebaseAuth mAuth;
    private Button loginButton;
    private Button gloginBut;
    private Button logOutBut;
    // Stays null until the billing connection reports back in billProcessor; both purchase-history
    // queries read it, and they only run from the connected callback, after it is set to true.
    private Boolean readyToPurchase;

    // Comma-separated readings for today, filled on the onPostCreate worker thread; the reading
    // taps and the read-aloud service get whatever value it holds when tapped.
    public String dailyReading;

    // Filled in onPostCreate, with month made 1-based; the reading taps join them as
    // "year-month-day" with no zero padding, so month 3 and day 7 appear as "3" and "7".
    public int year, month, dayOfMonth;
    private CircleImageView userPixImgV;
    private boolean isLoggedIn = false;
    private View view;
    private TextView otTv;
    private TextView ntTv;
    private TextView ppTv;
    // A one-element array, so the delayed lambdas in onNavigationItemSelected can store the intent
    // they build; it holds the intent of the last drawer item opened that way.
    public final Intent[] navIntentHolder = new Intent[]{null};
    // Null until the onPostCreate worker loads today's devotional for dayNoInCal.
    public SwDevotionalTable devotionalTable = null;
    private CircleImageView dvp;
    private TextView dvt;
    private TextView dvm;
    private TextView mdvtv;
    public ImageView devBanner;
    private TextView quoTxt;
    private TextView mdbrall;
    private TextView samtv;

    private AdView mAdView = null;
    private AdView mAdView2 = null;
    private TextView mupdctv;
    private FirebaseService firebaseService;

    public DatabaseReference databaseRef;

    // Both are set by syncFirebaseUser when it attaches a listener to the user's record;
    // saveUserId detaches the listener again on every sign-out path.
    public Query userQuery = null;
    public ValueEventListener userListener = null;
    // Backing list handed to VcRecyclerViewAdapter; setBooks and setNumbers refill it through the
    // adapter's insert and delete.
    public List<VcModel> vcItems = new ArrayList<>();

    // The picker's current book, chapter and verse as strings, each starting at "1"; they are
    // parsed with Integer.parseInt only when the reader is launched.
    private String bkid = "1", chid = "1", vrid = "1";
    // Day of the year from Calendar.DAY_OF_YEAR (1 to 366); it keys the quote, devotional and
    // daily-reading lookups and is passed as the devotional id.
    private int dayNoInCal = 0;
    private ClassUtils cls;
    private MyBillingClientStateListener myBillingClientStateListener;
    // These three are written from Play Billing history callbacks and read by upDateStopAds and
    // upDateSyncData; they start false, false and 0 and are only ever raised, never reset, during
    // the activity's life.
    private final AtomicReference<Boolean> isPurchasedStopAdsAlready = new AtomicReference<>(Boolean.FALSE);
    private final AtomicReference<Boolean> hasBoughtSyncDataBefore = new AtomicReference<>(Boolean.FALSE);
    private final AtomicReference<Long> syncPurchaseTime = new AtomicReference<>(0L);
    public View bibleSetupView;
    private BillingClient billingClient;
    // Read once in onCreate; an empty string means no user id was stored, and then the billing
    // callbacks skip writing purchase history to the database.
    private String userId;
    private LinearLayout upd;
    private AlarmManager alarmManager;

    // Wraps the base context with ViewPump before the activity uses it; if wrapping throws, the
    // failure is logged and isFontStyleAvail is stored as false, with its own catch so that a
    // preference error cannot escape either.
    @Override
    public void attachBaseContext(Context baseContext) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(baseContext));
        } catch (Exception e) {
            showLogger(e);
            try {
                ClassUtils.getInstance(baseContext).saveBoolSharedPref("isFontStyleAvail", false);
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }


    // Opens the email and password login screen for a result; onActivityResult handles the reply
    // under EM_PWD_SIGN_IN.
    public void emailButClick(View view) {
        Intent intent = new Intent(MainActivity.this,
                EmailPasswordLoginActivity.class);
        startActivityForResult(intent, EM_PWD_SIGN_IN);
    }


    // Three outcomes: a Google result is parsed and, on success, handed to firebaseAuthWithGoogle;
    // an email-login RESULT_OK triggers syncFirebaseUser; every other code goes to the Facebook
    // callback manager. Because the else pairs only with the email test, RC_SIGN_IN results also
    // reach the Facebook manager.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                } else {
                    cls.showSnack("Sign in failed. Try again", fab);
                }
            }

            if (requestCode == EM_PWD_SIGN_IN) {
                if (resultCode == RESULT_OK) {
                    FirebaseUser user = mAuth.getCurrentUser();
                    syncFirebaseUser(user);
                }
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            showLogger(e);
        }
    }

    // An open drawer is closed first; otherwise a confirm dialog appears, and Yes clears
    // isBibReset before finishing with a slide animation.
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Quit Application")
                    .setMessage("You are about to exit app")
                    .setNeutralButton(getString(android.R.string.no), null)
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            getClassUtils(MainActivity.this).saveBoolSharedPref("isBibReset", false);
                            MainActivity.this.finish();
                            MainActivity.this.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
                        }
                    }).create().show();
        }
    }

    // One dispatcher for every view that registered this activity as its listener; a click sound
    // plays before the switch on the view id.
    @Override
    public void onClick(View v) {
        cls.clickSound();
        switch (v.getId()) {
            case R.id.sam:
                new AlertDialog.Builder(this).setTitle("Send Email")
                        .setMessage("You are about to send an email. Continue?")
                        .setPositiveButton("Yes", (dialog, which) -> cls.sendEmail(MainActivity.this))
                        .setNeutralButton("No", null).create().show();
                break;
            // Loads the Old Testament books into the picker grid, hides the floating button and
            // shows the picker frame with its header; setBooks fills the grid on a worker thread,
            // so the grid can still be empty when the frame first appears.
            case R.id.otBut:
                showLogger("otBut pressed");
                try {
                    setBooks("Old");
                    hideFloatingActionButton(fab);
                    if (vcFrame != null) vcFrame.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.ot));
                } catch (Exception e) {
                    showLogger(e);
                }
                break;
            case R.id.ntBut:
                showLogger("ntBut pressed");
                try {
                    setBooks("New");
                    hideFloatingActionButton(fab);
                    if (vcFrame != null) vcFrame.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.nt));
                } catch (Exception e) {
                    showLogger(e);
                }
                break;
            // Closes the picker frame and brings the floating button back, with auto-hide turned
            // on again.
            case R.id.close:
                try {
                    if (vcFrame != null) vcFrame.setVisibility(View.GONE);
                    showFloatingActionButton(fab);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // The plan passed to DbrActivity is the text shown on the label, so it carries the " -
            // " spacing that onPostCreate added; the same holds for the two cases that follow.
            case R.id.pptv:
                cls.showAds(this);
                String plan = ppTv.getText().toString();
                Intent ppbr = new Intent(this, DbrActivity.class);
                ppbr.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                ppbr.putExtra(DbrActivity.EXTRA_DBR, plan);
                ppbr.putExtra(DbrActivity.EXTRA_DBR_DATE, year + "-" + month + "-" + dayOfMonth);
                startActivity(ppbr);
                break;
            case R.id.ottv:
                cls.showAds(this);
                String other = otTv.getText().toString();
                Intent otbr = new Intent(this, DbrActivity.class);
                otbr.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                otbr.putExtra(DbrActivity.EXTRA_DBR, other);
                otbr.putExtra(DbrActivity.EXTRA_DBR_DATE, year + "-" + month + "-" + dayOfMonth);
                startActivity(otbr);
                break;
            case R.id.nttv:
                cls.showAds(this);
                String nt = ntTv.getText().toString();
                Intent ntbr = new Intent(this, DbrActivity.class);
                ntbr.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                ntbr.putExtra(DbrActivity.EXTRA_DBR, nt);
                ntbr.putExtra(DbrActivity.EXTRA_DBR_DATE, year + "-" + month + "-" + dayOfMonth);
                startActivity(ntbr);
                break;
            // Passes the whole comma-separated dailyReading rather than a single label's text; it
            // is null if the day's load has not finished yet.
            case R.id.mdbrall:
                cls.showAds(this);
                Intent i = new Intent(this, DbrActivity.class);
                i.putExtra(DbrActivity.EXTRA_DBR, dailyReading);
                i.putExtra(DbrActivity.EXTRA_DBR_DATE, year + "-" + month + "-" + dayOfMonth);
                i.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                break;
            // Opens the devotional for today by passing the devotional table name and the
            // day-of-year number as its id.
            case R.id.mdvtv:
                Intent devotionalPage = new Intent(this, DevotionalActivity.class);
                devotionalPage.putExtra(DevotionalActivity.EXTRA_DEV_TB, SwSqliteDb.TABLE_SWDEV);
                devotionalPage.putExtra(DevotionalActivity.EXTRA_DEV_ID, dayNoInCal);
                devotionalPage.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(devotionalPage);
                break;
            case R.id.buy:
                cls.showAds(this);
                if (cls.isNetworkAvailable()) {
                    Intent intent = new Intent(this, BuyActivity.class);
                    intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } else cls.showSnack("Internet Connection Required!", fab);

                break;

            // Needs a network connection and a stored user id; the PayStackActivity intent carries
            // the action "stopAds", and each failed check shows its own snackbar.
            case R.id.buyps:
                if (cls.isNetworkAvailable()) {
                    if (!ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "").equalsIgnoreCase("")) {
                        Intent i1 = new Intent(MainActivity.this, PayStackActivity.class);
                        i1.setAction("stopAds");
                        startActivity(i1);
                    } else
                        cls.showSnack("Sign in Required. Login below and retry", fab);
                } else {
                    cls.showSnack("No Internet Connection Found. Check Internet Setting", fab);
                }
                break;
            // The toast shows on every tap, but restoreSync only enqueues work when both the bsv
            // and _pro_sync_1yr_ flags are true.
            case R.id.restBut:
                cls.showToast("Syncing data under processing...");
                restoreSync();
                break;
            case R.id.mctv:
                cls.sharer(MainActivity.this, shareDialog, getString(R.string.votd), quoTxt.getText().toString());
                break;
            case R.id.mblogtv:
                startActivity(new Intent(this, BlogListActivity.class));
                break;
            case R.id.mbkmva:
                startActivity(new Intent(this, VerseDiaryActivity.class));
                break;
            case R.id.widtv:
                new DialogMessage().show(getSupportFragmentManager(), "How-To");
                break;
            // The Facebook login result comes back through onActivityResult to callbackManager,
            // whose callback was registered in onCreate.
            case R.id.loglink:
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("email", "public_profile"));
                break;
            case R.id.fab:
                cls.showAds(this);
                Intent intent = new Intent(this, ReadBibActivity.class);
                intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                break;

            // One button toggles: signed out starts the Google flow, signed in runs the Google and
            // Firebase sign-out.
            case R.id.gBut:
                if (!isLoggedIn) {
                    signIn();
                } else {
                    signOut();
                }
                break;
            case R.id.loginButton:
                if (!isLoggedIn) {
                    LoginManager.getInstance().logInWithReadPermissions(MainActivity.this
                            , Arrays.asList(new String[]{
                                    "email"
                                    , "public_profile"}));
                } else {
                    fSignOut();
                }
                break;
            case R.id.logOutBut:
                // Runs only when signed in; with no current Firebase user the null access throws,
                // and the exception is caught and logged, so nothing signs out.
                if (isLoggedIn) {
                    try {
                        // only the first provider decides how to sign out
                        for (UserInfo profile : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                            String providerID = profile.getProviderId();

                            if (providerID.equals(FacebookAuthProvider.PROVIDER_ID)) {
                                fSignOut();
                            } else {
                                signOut();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        showLogger(e);
                    }
                }
                break;
            // Sends dailyReading to the foreground read-aloud service with the play action; the
            // service gets whatever the field holds at tap time.
            case R.id.voicdbrall:
                Intent readAloudIntent = new Intent(MainActivity.this, DbrReadingForegroundService.class);
                readAloudIntent.setAction(DbrReadingForegroundService.PLAY_ACTION);
                readAloudIntent.putExtra(DbrReadingForegroundService.BIBLE_TEXT, dailyReading);
                startService(readAloudIntent);
                break;

            case R.id.disMsgBut:
                ClassUtils.showLogger("Dismiss But clicked!");
                // Clearing _upd_avail_ keeps onResume from rebuilding the message panel until that
                // flag is set to true again.
                cls.saveBoolSharedPref("_upd_avail_", false);
                try {
                    findViewById(R.id.msglay).startAnimation(AnimationUtils.makeOutAnimation(this, true));
                    findViewById(R.id.msglay).setVisibility(GONE);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                cls.showToast("Please note that message may re-appear if expiry date not reached");
                break;


            case R.id.sync:
                if (cls.isNetworkAvailable()) {
                    Intent in = new Intent(this, BuySyncActivity.class);
                    startActivity(in);
                } else {
                    cls.showSnack("No Internet Connection Found. Check Setting.", otTv);
                }
                break;
            // Opens the page in the installed Facebook app when it is present, otherwise in a
            // browser; see facebookIntent.
            case R.id.fbtv:
                facebookIntent(getPackageManager(), "000000000000000");
                break;
            case R.id.twtv:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/examplehandle")));
                break;
            case R.id.syncBut:
                startActivity(new Intent(this, SubStatusActivity.class));
                break;

            default:
                break;
        }
    }

    // Theme and night mode must be set before super.onCreate and setContentView so the inflated
    // views pick them up; a failure there is logged and the default theme stays.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // GET CURRENT THEME AND SET
            setTheme(MainApplication.getInstance().getAppTheme());

            if (MainApplication.getInstance().isNightModeEnabled()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES); // Night Mode: AppCompat
            }
        } catch (Exception e1) {
            showLogger(e1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        collapsingToolbar =
                findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitleEnabled(false);

        AppBarLayout appBar = findViewById(R.id.app_bar);

        // Shows the app name in the collapsed toolbar and hides the header image when collapsed,
        // then reverses both on expand.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            private boolean collapsed = false;
            private int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read lazily on the first callback, when layout has
                // run, and cached for later calls.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // Fully collapsed when the offset cancels the range: with range 400 the offset
                // -400 gives 0; the collapsed flag makes the expand branch run once per collapse
                // and not on every scroll step.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitleEnabled(true);
                    collapsingToolbar.setTitle(getString(R.string.app_name));
                    collapsed = true;
                    try {
                        mainImage.setVisibility(GONE);
                    } catch (Exception e) {
                        showLogger(e);
                    }
                } else if (collapsed) {
                    // A single space, not an empty title, is set on expand.
                    collapsingToolbar.setTitle(" ");
                    collapsed = false;
                    try {
                        mainImage.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        showLogger(e);
                    }
                }
            }
        });

        // postImage needs only the static preference helper, so it can run before cls is assigned
        // on the next line.
        postImage();
        cls = ClassUtils.getInstance(this);
        sqliteDb = SwSqliteDb.getInstance(MainActivity.this);
        // A launch whose action is shareVerse shares the verse extra straight away; the extras
        // check means an intent without extras is never looked at.
        if (getIntent() != null && getIntent().getExtras() != null) {
            try {
                String aAction = getIntent().getAction();
                if (aAction != null && aAction.equalsIgnoreCase("shareVerse")) {
                    cls.sharer(MainActivity.this, new ShareDialog(this), getString(R.string.shrv), getIntent().getStringExtra("verse"));
                }
            } catch (Exception e) {
                showLogger(e);
            }
        }
        userId = ClassUtils.getSharedPref(this).getString("_log_userid_", "");
        mAdView = findViewById(R.id.adView);
        // requestBanAds returns false when no banner should be shown, and the ad view is then
        // removed from layout.
        boolean ads = cls.requestBanAds(mAdView);
        if (!ads) {
            mAdView.setVisibility(GONE);
        }

        mAdView2 = findViewById(R.id.adView2);
        boolean ads1 = cls.requestBanAds(mAdView2);
        if (!ads1) {
            mAdView2.setVisibility(GONE);
        }

        scrollView = findViewById(R.id.nxscr);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Header view 0 of the navigation drawer holds the user name, email, login link and
        // picture.
        view = navigationView.getHeaderView(0);
        unmTv = view.findViewById(R.id.uname);
        uemTv = view.findViewById(R.id.uemail);
        uclogTv = view.findViewById(R.id.loglink);

        loglabel = findViewById(R.id.loglabel);
        mdbrall = findViewById(R.id.mdbrall);
        mdbrall.setOnClickListener(this);
        otTv = findViewById(R.id.ottv);
        otTv.setOnClickListener(this);
        ntTv = findViewById(R.id.nttv);
        ntTv.setOnClickListener(this);
        ppTv = findViewById(R.id.pptv);
        ppTv.setOnClickListener(this);

        logOutBut = findViewById(R.id.logOutBut);
        logOutBut.setOnClickListener(this);

        // This screen's layout has no setup view, so bibleSetupView may be null.
        if (ClassUtils.getSharedPref(this).getBoolean("bible_set", false) && bibleSetupView != null) {
            bibleSetupView.setVisibility(GONE);
        }
        databaseRef = FirebaseDatabase.getInstance().getReference();
        firebaseService = FirebaseService.getInstance(this);
        dvt = findViewById(R.id.dvt);
        dvm = findViewById(R.id.dvm);

        mdvtv = findViewById(R.id.mdvtv);
        mdvtv.setOnClickListener(this);

        dvp = findViewById(R.id.dvp);
        devBanner = findViewById(R.id.dvb);

        uclogTv.setOnClickListener(this);

        userPixImgV = view.findViewById(R.id.upix);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        gloginBut = findViewById(R.id.gBut);
        gloginBut.setOnClickListener(this);

        // The callback manager must exist before onActivityResult forwards results to it, and the
        // login callback is registered on it right away.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // On login the token goes first to Firebase sign-in, then an async Graph "me"
                    // request stores the email and placeholder location and birthday values and
                    // sets is_usr_set; the profile picture is fetched alongside, not after the
                    // Graph reply.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        forwardFacebookToken(MainActivity.this, loginResult.getAccessToken());
                        GraphRequest request;
                        request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (object, response) -> {
                                    try {
                                        String email = object.getString("email");
                                        getClassUtils(MainActivity.this).saveStrSharedPref("user_email", email);
                                    } catch (Exception e) {
                                        showLogger(e);
                                    }
                                    try {
                                        object.getString("name");
                                    } catch (Exception e) {
                                        showLogger(e);
                                    }
                                    getClassUtils(MainActivity.this).saveStrSharedPref("user_loc", "not available");
                                    getClassUtils(MainActivity.this).saveStrSharedPref("user_bday", "");
                                    getClassUtils(MainActivity.this).saveBoolSharedPref("is_usr_set", true);
                                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
                requestFbProfilePix(MainActivity.this);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                showLogger("facebook:onError" + exception);
            }
        });
        // The ID token requested with the web client id is what firebaseAuthWithGoogle turns into
        // a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client))
                .requestEmail()
                .build();
        mSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();
        // A pending sign-out request is used once: fSignOut runs it two seconds later, and the
        // flag is cleared at once so the next launch does not repeat it.
        if (ClassUtils.getSharedPref(this).getBoolean("user_shd_sign_out_", false)) {
            fSignOut();
            cls.saveBoolSharedPref("user_shd_sign_out_", false);
        }


        quoTxt = findViewById(R.id.quotxt);
        shareDialog = new ShareDialog(this);

        findViewById(R.id.mctv).setOnClickListener(this);
        findViewById(R.id.buy).setOnClickListener(this);
        findViewById(R.id.widtv).setOnClickListener(this);
        // When ClassUtils.isKindleFire() reports true, the widget how-to entry is hidden.
        if (ClassUtils.isKindleFire()) {
            findViewById(R.id.widtv).setVisibility(GONE);
        }
        findViewById(R.id.buyps).setOnClickListener(this);
        findViewById(R.id.mbkmva).setOnClickListener(this);
        findViewById(R.id.mblogtv).setOnClickListener(this);
        findViewById(R.id.voicdbrall).setOnClickListener(this);

        // _disable_payst_ hides the stop-ads payment button, even though its click handler stays
        // registered.
        boolean paystk = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_disable_payst_", false);
        if (paystk) {
            findViewById(R.id.buyps).setVisibility(GONE);
        }


        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        TextView vtv = findViewById(R.id.vtv);
        // The label is "v", the version name, "_" and the version code, so name 3.1 with code 42
        // reads "v3.1_42".
        vtv.setText("v" + cls.getAppVersionName() + "_" + cls.getAppVersionCode());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        findViewById(R.id.sam).setOnClickListener(this);

        // The static list is filled once per process from the bselver set, keeping the text before
        // the first "_" of each entry, so "abc_2" adds "abc"; order follows the set's iteration.
        if (ClassUtils.verArrList.isEmpty()) {
            Set<String> elist = ClassUtils.getSharedPref(this).getStringSet("bselver", null);
            if (elist != null) {
                for (String ver : elist) {
                    String[] verSplit = ver.split("_");
                    ClassUtils.verArrList.add(verSplit[0]);
                }
            }
        }
        // Splitting "esv#" on "#" yields one element, since String.split drops trailing empty
        // strings; the empty-string check guards the list anyway.
        if (ClassUtils.appvArrList.isEmpty()) {
            String appVe = "esv#";
            for (String aVer : appVe.split("#")) {
                if (aVer != null) {
                    if (!aVer.equals(""))
                        ClassUtils.appvArrList.add(aVer);
                }
            }
        }

        findViewById(R.id.twtv).setOnClickListener(this);
        findViewById(R.id.fbtv).setOnClickListener(this);
        findViewById(R.id.syncBut).setOnClickListener(this);
        // The checker reports back through onUpdateNeeded when an update is required.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        // Both banners are destroyed before super.onDestroy so their resources go with the
        // activity.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mAdView2 != null) {
            mAdView2.destroy();
        }
        super.onDestroy();
    }

    // Each item closes the drawer and, for most items, runs its action 200 ms later, after the
    // drawer has started closing; the sync item enqueues its job at once.
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        cls.clickSound();
        switch (id) {
            case R.id.navfan:
                drawer.closeDrawer(GravityCompat.START);

                new Handler().postDelayed(() -> ClassUtils.viewUrl(MainActivity.this
                        , "https://www.facebook.com/examplepage/"), 200);


                break;
            case R.id.navcrd:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    startActivity(new Intent(MainActivity.this, CreditActivity.class));
                }, 200);
                break;
            case R.id.navset:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }, 200);
                break;

            case R.id.navfbk:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> cls.RateDialog(MainActivity.this), 200);
                break;

            case R.id.navgi:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, BlogListActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;

            case R.id.navd:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, DbrListActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            case R.id.navtv:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, TodayVerseListActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            case R.id.navhg:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> startActivity(new Intent(MainActivity.this, HglVersesActivity.class)), 200);
                break;
            case R.id.navfv:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, FavActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            case R.id.navsh:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, SearchActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            case R.id.navmyb:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, StartMyBibleActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);

                break;
            case R.id.navvd:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, VerseDiaryActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            case R.id.navrb:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, ReadBibActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);

                break;
            case R.id.navnt:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() ->
                        startActivity(new Intent(MainActivity.this, NoteListActivity.class)), 200);

                break;

            case R.id.navdv:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() -> {
                    navIntentHolder[0] = new Intent(MainActivity.this, DevListActivity.class);
                    navIntentHolder[0].addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(navIntentHolder[0]);
                }, 200);
                break;
            // Enqueues the restore job with action _app_sync_restores_ without checking network or
            // sync-purchase flags here.
            case R.id.navsydb:
                drawer.closeDrawer(GravityCompat.START);
                Intent restoreIntent = new Intent(this, BackGroundJobIntentService.class);
                restoreIntent.setAction("_app_sync_restores_");
                BackGroundJobIntentService.enqueueWork(MainActivity.this, restoreIntent);
                break;

            case R.id.nav_share:
                drawer.closeDrawer(GravityCompat.START);
                new Handler().postDelayed(() ->
                        cls.sharer(MainActivity.this, shareDialog, "App Invite", getString(R.string.shrapp)), 200);
                break;
            case R.id.nav_del_acct:
                drawer.closeDrawer(GravityCompat.START);
                // The dialog chosen depends on isLoggedIn, which updateUI sets and every sign-out
                // path clears.
                if (isLoggedIn) new Handler().postDelayed(() -> deleteAccountIfSignedIn(), 200);
                else new Handler().postDelayed(() -> deleteAccountIfNotSignedIn(), 200);
                break;
            default:
                break;
        }

        // True is returned for every item, unknown ones included, so the drawer marks each tapped
        // item as selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu item with id action_settings opens the search screen, not settings.
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SearchActivity.class);
            i.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only the first banner is paused, and only when shown; onResume resumes both.
        if (mAdView != null) {
            if (mAdView.isShown()) mAdView.pause();
        }
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so preference changes made
        // while paused do not reach onSharedPreferenceChanged.
        getSharedPref(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Today's content loads on a new single-thread executor per call; every view change is
        // posted back with runOnUiThread, since views may only be touched on the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so January is 0 and is stored as 1.
                month = cal.get(Calendar.MONTH) + 1;
                dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                dayNoInCal = cal.get(Calendar.DAY_OF_YEAR);

                try {
                    // The quote row is split on "%": fields 0 and 1 are shown joined by " - ", and
                    // fields 2 to 4 are parsed as book, chapter and verse numbers for the reader
                    // when the quote is tapped.
                    String[] dq = sqliteDb.getQuote(dayNoInCal).split("%");
                    runOnUiThread(() -> {
                        quoTxt.setText(dq[0] + " - " + dq[1]);
                        quoTxt.setOnClickListener(view -> {
                            Intent readBibleIntent = new Intent(MainActivity.this, ReadBibActivity.class);
                            readBibleIntent.putExtra("searchbible", true);
                            readBibleIntent.putExtra(ReadBibActivity.BKID, Integer.parseInt(dq[2]));
                            readBibleIntent.putExtra(ReadBibActivity.CHID, Integer.parseInt(dq[3]));
                            readBibleIntent.putExtra(ReadBibActivity.VRID, Integer.parseInt(dq[4]));
                            startActivity(readBibleIntent);
                        });

                    });
                } catch (Exception e) {
                    showLogger(e);
                }
                devotionalTable = sqliteDb.getDev(SwSqliteDb.TABLE_SWDEV, dayNoInCal);
                // The reading is looked up by the day number as text and split on commas; entries
                // 0, 1 and 2 fill the three labels, with every "-" padded to " - ", so "A-B" shows
                // as "A - B".
                dailyReading = sqliteDb.getDailyRead(dayNoInCal + "");
                if ((!dailyReading.isEmpty())) {
                    String[] dbrSplit = dailyReading.split(",");
                    if (dbrSplit.length > 0) {
                        runOnUiThread(() -> {
                            otTv.setText(dbrSplit[0].replace("-", " - "));
                            ntTv.setText(dbrSplit[1].replace("-", " - "));
                            ppTv.setText(dbrSplit[2].replace("-", " - "));
                        });
                    }
                }
            } catch (Exception e) {
                showLogger(e);
            }
            // Only the runOnUiThread call is inside this try; an exception inside the posted
            // runnable is thrown later on the main thread, outside it.
            try {
                runOnUiThread(() -> {
                    dvt.setText(devotionalTable.getDv_title());
                    dvm.setText(devotionalTable.getDv_mv());

                    // The dv_mins code picks the avatar and banner drawables; an unknown code
                    // leaves both images as they are.
                    switch (devotionalTable.getDv_mins()) {

                        case "rccg":
                            dvp.setImageResource(R.drawable.rccg);
                            devBanner.setImageResource(R.drawable.rccg_banner);
                            break;

                        case "dclm":
                            dvp.setImageResource(R.drawable.dclm2);
                            devBanner.setImageResource(R.drawable.dclm_banner);
                            break;

                        case "lfc":
                            dvp.setImageResource(R.drawable.lfc);
                            devBanner.setImageResource(R.drawable.winner);
                            break;

                        case "bg":
                            dvp.setImageResource(R.drawable.bg);
                            devBanner.setImageResource(R.drawable.bg_banner);
                            break;

                        case "jo":
                            dvp.setImageResource(R.drawable.jo);
                            devBanner.setImageResource(R.drawable.jo_banner);
                            break;
                        default:
                            break;
                    }
                    // For "bg" the banner is then loaded from the devotional's image URL, with the
                    // winner drawable as placeholder and error image.
                    if (devotionalTable.getDv_mins().equalsIgnoreCase("bg")) {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.winner);
                        options.error(R.drawable.winner);
                        Glide.with(MainActivity.this)
                                .load(devotionalTable.getDv_imgurl())
                                .apply(options)
                                .into(devBanner);
                    }
                });
            } catch (Exception e) {
                showLogger(e);
            }
            // Last step: the tutorial or permission prompt, then with a network the user record is
            // synced (which updates the UI from its listener) and the rate-app bookkeeping runs
            // unless opted out; offline, the UI is drawn from the cached Firebase user.
            runOnUiThread(() -> {
                appTut();

                FirebaseUser user = mAuth.getCurrentUser();
                if (cls.isNetworkAvailable()) {
                    syncFirebaseUser(user);
                    if (!getSharedPref(this).getBoolean("rta_opt_out"
                            , false)) {
                        RateThisApp.onStart(MainActivity.this);
                    }
                } else updateUI(user);
            });
        });
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Purchase flags stored in preferences hide the matching buy buttons on every resume, so a
        // purchase made on another screen shows here on return.
        if (getSharedPref(this).getBoolean("_pro_ver_", false)) {
            findViewById(R.id.buy).setVisibility(GONE);
            findViewById(R.id.buyps).setVisibility(GONE);
        }
        if (getSharedPref(this).getBoolean("_pro_sync_1yr_", false)) {
            findViewById(R.id.sync).setVisibility(GONE);
        }
        if (getSharedPref(this).getBoolean("isWidAdded", false)) {
            findViewById(R.id.widtv).setVisibility(GONE);
        }

        try {
            // The rate dialog check runs three seconds after resume and only with a network and no
            // rta_opt_out.
            new Handler().postDelayed(() -> {
                try {
                    if (cls.isNetworkAvailable() && !getSharedPref(this).getBoolean("rta_opt_out", false)) {
                        RateThisApp.showRateDialogIfNeeded(MainActivity.this);
                    }
                } catch (Exception e) {
                    showLogger(e);
                }
            }, 3000);
        } catch (Exception e) {
            showLogger(e);
        }

        // pickBook sets itself up only once, because vcRecycler stays non-null after the first
        // run.
        showNewDevButton();
        pickBook();
    }

    @Override
    public void onPurChaseSuccessful(List<Purchase> purchases) {

    }

    @Override
    public void onPurChaseFail(int code, String errString) {

    }

    // 1009: progress update of the bible setup
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Other result codes are ignored; the progress value is read from the afloated.prog_meter
        // key and setPrg acts only when it reaches 100.
        if (resultCode == 1009) {
            showLogger("onReceiveResult UPDATE_SEEKER  " + resultData.getInt("afloated.prog_meter") + "  ");
            setPrg(resultData.getInt("afloated.prog_meter"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        if (mAdView2 != null) {
            mAdView2.resume();
        }
        // Register a listener for changes
        getSharedPref(this).registerOnSharedPreferenceChangeListener(this);
        // Runs on every resume; the billing query inside is throttled by a counter, but the sync
        // job is enqueued each time _app_sync_ is true.
        checkBillingAndSync();

        // bkm defaults to true, so the verse-diary panel loads unless it was turned off.
        if (getSharedPref(this).getBoolean("bkm", true)) {
            getVerseDiaryTask();
        } else {
            findViewById(R.id.rtbkmvw).setVisibility(View.GONE);
        }

        // The message panel text is the stored title, a newline and the message, with the expiry
        // text set separately; its dismiss button is wired only when a message is shown.
        if (getSharedPref(this).getBoolean("_upd_avail_", false)) {
            String uiTitle = getSharedPref(this).getString("_upd_survey_title_", "");
            String uiMsg = getSharedPref(this).getString("_upd_survey_msg_", "");
            String expDate = getSharedPref(this).getString("_upd_togo_", "");
            ((TextView) findViewById(R.id.msgtv)).setText(uiTitle.concat("\n" + uiMsg));
            ((TextView) findViewById(R.id.expdt)).setText(expDate);
            try {
                findViewById(R.id.msglay).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                showLogger(e);
            }
            findViewById(R.id.disMsgBut).setOnClickListener(this);
        }
        cls.showAds(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // On newer Android a null key is delivered when the preferences are cleared, and that case
        // is ignored.
        if (key == null) return;
        switch (key) {
            case "_pro_sync_1yr_": {
                boolean isBs = ClassUtils.getSharedPref(this).getBoolean("bsv", false);
                boolean isPure = ClassUtils.getSharedPref(this).getBoolean("_pro_sync_1yr_", false);
                // With the bsv flag on and no sync purchase, the sync button shows only for
                // signed-in users; with both on it hides. With bsv off nothing changes.
                if (isBs && !isPure) {
                    if (isLoggedIn) {
                        findViewById(R.id.sync).setVisibility(View.VISIBLE);
                        findViewById(R.id.sync).setOnClickListener(this);
                    } else {
                        findViewById(R.id.sync).setVisibility(GONE);
                    }
                } else if (isBs) {
                    // The button is hidden, and the click listener is still attached so a later
                    // VISIBLE works without re-registering.
                    findViewById(R.id.sync).setVisibility(GONE);
                    findViewById(R.id.sync).setOnClickListener(this);
                }
                break;
            }
            case "_pro_ver_":
                // Ads are hidden when _pro_ver_ turns true; turning false does not show them again
                // here.
                if (sp.getBoolean("_pro_ver_", false)) {
                    mAdView.setVisibility(View.GONE);
                    mAdView2.setVisibility(View.GONE);
                }
                break;

        }
    }

    // Success callback of the Google sign-out registered in GsignOut; it marks the user logged out
    // and clears the stored user id.
    @Override
    public void onSuccess(Void aVoid) {
        isLoggedIn = false;
        saveUserId();
    }


    @Override
    public void onUpdateNeeded(final String updateUrl, String features) {
        try {
            // Shown only with a network; the dialog cannot be dismissed by tapping outside, Update
            // opens the given URL as a new task, and Later just closes it.
            if (cls.isNetworkAvailable()) {
                new AlertDialog.Builder(this)
                        .setTitle("New version available")
                        .setMessage("Important!  Please, update app to new version to continue with this app." +
                                " Features includes: " + features)
                        .setPositiveButton("Update",
                                (dialog, which) -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                })
                        .setNeutralButton("Later",
                                (dialog, which) -> {

                                })
                        .setCancelable(false)
                        .create().show();
            }
        } catch (Exception e) {
            showLogger(e);
        }
    }


    public void showNewDevButton() {
        // The download button appears only when _isdevavail_ is true; confirming enqueues the
        // _dev_dwn_ job and shows a notice, and "No, Later" just cancels.
        if (ClassUtils.getSharedPref(this).getBoolean("_isdevavail_", false)) {
            findViewById(R.id.dwnDevBut).setVisibility(View.VISIBLE);
            findViewById(R.id.dwnDevBut).setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(" Irreversible Process!");
                builder.setMessage("Be sure to bookmark your favorite devotionals because once the changes are effected " +
                        "we cannot reverse back." +
                        " Also, it is in " +
                        "your own interest to subscribe to Sync Data Access so you can also restore your personal notes, " +
                        "bookmarks, favorite verses etc. You can always come back here to begin the download process. Internet Access Required. Ready?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", (dialog, which) -> {
                            Intent downloadIntent = new Intent(MainActivity.this, BackGroundJobIntentService.class);
                            downloadIntent.setAction("_dev_dwn_");
                            BackGroundJobIntentService.enqueueWork(MainActivity.this, downloadIntent);
                            cls.alertMsg(MainActivity.this,
                                    "Download Schedule created.... You may continue with the app or close the app if you are done. Thank you");
                        })
                        .setNegativeButton("No, Later", (dialog, which) -> dialog.cancel()).show();
            });
        }
    }


    public void restoreSync() {
        // bsv and _pro_sync_1yr_ must both be true; then _app_sync_ is set, the sync counter reset
        // to 0, and the _app_sync_main_page_ job enqueued.
        boolean isBs = ClassUtils.getSharedPref(this).getBoolean("bsv", false);
        boolean isPure = ClassUtils.getSharedPref(this).getBoolean("_pro_sync_1yr_", false);
        long last = ClassUtils.getSharedPref(this).getLong("_last_rest_time_", 0);
        long current = System.currentTimeMillis();
        long total = current - last;
        // Hours since the last restore by integer division, so 7,200,000 ms gives 2 and 5,400,000
        // ms gives 1.
        long hours = total / 3_600_000; // 1 hour = 3,600,000 ms


        if (isBs && isPure) {
            cls.saveBoolSharedPref("_app_sync_", true);
            cls.saveIntSharedPref("_app_sync_cnt_", 0);
            Intent restore = new Intent(MainActivity.this, BackGroundJobIntentService.class);
            restore.setAction("_app_sync_main_page_");
            BackGroundJobIntentService.enqueueWork(MainActivity.this, restore);
        }
    }

    public void syncFirebaseUser(FirebaseUser user) {
        showLogger("getFireBaseAbove()  Entered");
        // A null user means nobody is signed in, so the signed-out UI is drawn and nothing is read
        // from the database.
        if (user == null) {
            updateUI(null);
            return;
        }
        String uid = user.getUid();
        // _chkfire_ defaults to true; while true, a persistent listener is attached to
        // devba-users/<uid> and fires on every later change to that record, until saveUserId
        // removes it.
        if (ClassUtils.getSharedPref(this).getBoolean("_chkfire_", true)) {
            userQuery = databaseRef.child("devba-users").child(user.getUid());
            userListener = new ValueEventListener() {
                // Builds a User from the snapshot, mirrors the paid flags into preferences, works
                // out whether the sync purchase is still active and writes the result back to the
                // record and to preferences.
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    try {
                        // Get User object and use the values to update the UI
                        User usr = new User();
                        // Each field is read in its own try, so a missing value or wrong type
                        // falls back to false, "0" or "" without stopping the rest.
                        try {
                            usr.setUserIsPaid((Boolean) dataSnapshot.child("uIsPaid").getValue());
                        } catch (Exception e) {
                            usr.setUserIsPaid(false);
                        }
                        try {
                            String uP = (String) dataSnapshot.child("uPkSync").getValue();
                            usr.setuPkSync(uP != null ? uP : "0");
                        } catch (Exception e) {
                            usr.setuPkSync("0");
                        }
                        try {
                            String uP = (String) dataSnapshot.child("uPkAds").getValue();
                            usr.setuPkAds(uP != null ? uP : "0");
                        } catch (Exception e) {
                            usr.setuPkAds("0");
                        }

                        try {
                            String uP = (String) dataSnapshot.child("uSyncStartDate").getValue();
                            usr.setuSyncStartDate(uP != null ? uP : "");
                        } catch (Exception e) {
                            usr.setuSyncStartDate("");
                        }

                        try {
                            String uP = (String) dataSnapshot.child("uSyncEndDate").getValue();
                            usr.setuSyncEndDate(uP != null ? uP : "");
                        } catch (Exception e) {
                            usr.setuSyncEndDate("");
                        }

                        // _pro_ver_ always mirrors the record's uIsPaid, which can be false when
                        // the record lacks it.
                        getClassUtils(MainActivity.this).saveBoolSharedPref("_pro_ver_", usr.isUserIsPaid());

                        try {
                            usr.setuIsPaidSync1yr((Boolean) dataSnapshot.child("uIsPaidSync1yr").getValue());
                        } catch (Exception e) {
                            usr.setuIsPaidSync1yr(false);
                        }

                        // The record's uPkAds is copied as "1" or "0" into _pystk_stop_ads_, which
                        // upDateStopAds reads.
                        if (usr.getuPkAds().equalsIgnoreCase("1")) {
                            getClassUtils(MainActivity.this).saveStrSharedPref("_pystk_stop_ads_", "1");
                        } else getClassUtils(MainActivity.this).saveStrSharedPref("_pystk_stop_ads_", "0");

                        try {
                            // The sync expiry is only worked out when the record has a start date;
                            // the start date is also kept in _sync_pur_time_.
                            if (!usr.getuSyncStartDate().equals("")) {
                                getClassUtils(MainActivity.this)
                                        .saveStrSharedPref("_sync_pur_time_", usr.getuSyncStartDate());
                                int i;
                                try {
                                    // syn is the number of years the sync lasts; when it is
                                    // missing or not a number, 1 is written to the record and
                                    // used.
                                    i = Integer.parseInt(dataSnapshot.child("syn").getValue().toString());
                                } catch (Exception e) {
                                    databaseRef.child("devba-users").child(uid).child("syn").setValue(1);
                                    i = 1;
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                String endTime = "";
                                Calendar calendar = Calendar.getInstance();
                                try {
                                    Date dt;
                                    dt = sdf.parse(usr.getuSyncStartDate());

                                    showLogger("dt:\t" + dt);

                                    if (dt != null) {
                                        calendar.setTime(dt);
                                        // The end is the start plus syn years, so a start with syn
                                        // 2 ends two years later.
                                        calendar.add(Calendar.YEAR, i);
                                        endTime = calendar.getTime().toString();
                                    }
                                    try {
                                        sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                        endTime = sdf.format(calendar.getTime());
                                    } catch (Exception e) {
                                        showLogger(e);
                                    }

                                    Date today = new Date();
                                    // Still active: the local flags are set, the sync button
                                    // hidden and the end date and uIsPaidSync1yr true written
                                    // back; _pystk_sync_ becomes "1" only when the record's
                                    // uPkSync is "1".
                                    if (calendar.getTime().after(today)) {
                                        getClassUtils(MainActivity.this).saveBoolSharedPref("_pro_sync_1yr_", true);
                                        getClassUtils(MainActivity.this).saveStrSharedPref("_sync_end_time_", endTime);
                                        findViewById(R.id.sync).setVisibility(GONE);
                                        databaseRef.child("devba-users").child(uid).child("uIsPaidSync1yr").setValue(true);
                                        databaseRef.child("devba-users").child(uid).child("uSyncEndDate").setValue(endTime);
                                        if (usr.getuPkSync().equals("1")) {
                                            getClassUtils(MainActivity.this).saveStrSharedPref("_pystk_sync_", "1");
                                        }
                                        getClassUtils(MainActivity.this).saveBoolSharedPref("_app_sync_", true);
                                    } else {
                                        // Expired: the sync flags are cleared, the sync counter
                                        // reset to 0 and uIsPaidSync1yr false written back along
                                        // with the end date.
                                        getClassUtils(MainActivity.this).saveBoolSharedPref("_pro_sync_1yr_", false);
                                        getClassUtils(MainActivity.this).saveStrSharedPref("_sync_end_time_", endTime);
                                        getClassUtils(MainActivity.this).saveBoolSharedPref("_app_sync_", false);
                                        getClassUtils(MainActivity.this).saveIntSharedPref("_app_sync_cnt_", 0);
                                        getClassUtils(MainActivity.this).saveStrSharedPref("_pystk_sync_", "0");
                                        databaseRef.child("devba-users").child(uid).child("uIsPaidSync1yr").setValue(false);
                                        databaseRef.child("devba-users").child(uid).child("uSyncEndDate").setValue(endTime);
                                    }

                                } catch (Exception e) {
                                    showLogger(e);
                                }
                            }
                            updateUI(user);
                            // After one full pass, later syncFirebaseUser calls skip attaching a
                            // new listener until upDateStopAds or upDateSyncData set _chkfire_
                            // back to true.
                            getClassUtils(MainActivity.this).saveBoolSharedPref("_chkfire_", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // updateUI runs whatever happened above, and the buy buttons are hidden
                        // again when _pro_ver_ is now true.
                        updateUI(user);
                        if (getSharedPref(MainActivity.this).getBoolean("_pro_ver_", false)) {
                            findViewById(R.id.buy).setVisibility(GONE);
                            findViewById(R.id.buyps).setVisibility(GONE);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {


                    showLogger("getFireBaseError()  " + databaseError.getDetails());
                }
            };
            userQuery.addValueEventListener(userListener);
        } else updateUI(user);
    }


    // A non-null user fills the header, stores id, email and display name, loads the saved photo
    // and shows the signed-in controls; null resets the picture and label and shows the login
    // buttons.
    private void updateUI(FirebaseUser user) {
        showLogger("updateUI()  Entered");
        if (user != null) {
            isLoggedIn = true;

            // A null email shows the "not available" string and an empty one "No Email".
            if (user.getEmail() == null) uemTv.setText(getString(R.string.notavl));
            else uemTv.setText(user.getEmail().equals("") ? "No Email" : user.getEmail());

            unmTv.setText(user.getDisplayName());
            cls.saveStrSharedPref("user_email", user.getEmail());

            cls.saveStrSharedPref("_log_userid_", user.getUid());
            String nameCheck = user.getDisplayName();
            // The display name falls back to the email when it is null, empty or the literal text
            // "null".
            if (nameCheck == null || nameCheck.isEmpty() || nameCheck.equalsIgnoreCase("null"))
                nameCheck = user.getEmail();
            cls.saveStrSharedPref("_user_disp_name_", nameCheck);

            try {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                        .error(R.drawable.com_facebook_profile_picture_blank_square);
                // The photo URL is the one saved by fetchFbProfilePix; with none stored Glide
                // shows the blank profile drawable.
                String url = ClassUtils.getSharedPref(this).getString("_user_pho_url_", "");
                Glide.with(this)
                        .load(url)
                        .apply(options)
                        .into(userPixImgV);
            } catch (Exception e) {
                showLogger(e);
            }
            setVis(true);
            loglabel.setText("SIGNED-IN AS: " + user.getDisplayName());
            boolean is1stTime = ClassUtils.getSharedPref(this)
                    .getBoolean("_is1st_time", true);
            // The first time on this install, older user fields are removed by writing null and
            // the short fields udn, ue and uIsPaid are written; the flag is then cleared so this
            // runs once.
            if (is1stTime) {
                databaseRef.child("devba-users").child(user.getUid()).child("uDisplayName").setValue(null);
                databaseRef.child("devba-users").child(user.getUid()).child("uEmail").setValue(null);
                databaseRef.child("devba-users").child(user.getUid()).child("uLoc").setValue(null);
                databaseRef.child("devba-users").child(user.getUid()).child("uPhotoUrl").setValue(null);
                databaseRef.child("devba-users").child(user.getUid()).child("uLoginDate").setValue(null);
                databaseRef.child("devba-users").child(user.getUid()).child("userIsPaid").setValue(null);

                databaseRef.child("devba-users").child(user.getUid()).child("udn").setValue(user.getDisplayName());
                databaseRef.child("devba-users").child(user.getUid()).child("ue").setValue(user.getEmail());
                databaseRef.child("devba-users").child(user.getUid()).child("uIsPaid")
                        .setValue(ClassUtils.getSharedPref(this).getBoolean("_pro_ver_", false));
                cls.saveBoolSharedPref("_is1st_time", false);
            }
            if (firebaseService != null) firebaseService.fetchData();

        } else {
            userPixImgV.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            loglabel.setText(getString(R.string.sgin));
            setVis(false);
        }

    }

    // Each direct child of the folder becomes one entry named by its file name, copied in
    // 1024-byte chunks; an IOException is logged and stops the remaining files.
    private static void zipFolder(String inputFolderPath, String outZipPath) {
        try {
            FileOutputStream fos = new FileOutputStream(outZipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            File srcFile = new File(inputFolderPath);
            File[] files = srcFile.listFiles();
            showLogger("Zip directory: " + srcFile.getName());
            for (int i = 0; i < files.length; i++) {
                showLogger("Adding file: " + files[i].getName());
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(files[i]);
                zos.putNextEntry(new ZipEntry(files[i].getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                fis.close();
            }
            zos.close();
        } catch (IOException ioe) {
            showLogger(ioe);
        }
    }

    // Writes the single file as one entry named by its file name, then deletes the source file
    // after the zip is closed.
    private void zipFile(String path, String outPath) {
        try {
            FileOutputStream fos = new FileOutputStream(outPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            File srcFile = new File(path);
            showLogger("ZipFile()\tZip directory: " + srcFile.getName());

            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(srcFile);
            zos.putNextEntry(new ZipEntry(srcFile.getName()));
            int length;

            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
            fis.close();
            zos.close();
            srcFile.delete();
        } catch (Exception e) {
            showLogger(e);
        }
    }

    // The static helpers below give lambdas and other classes access to this activity's
    // ClassUtils, picker state and private methods.
    public static ClassUtils getClassUtils(MainActivity activity) {
        return activity.cls;
    }

    public static String getBkid(MainActivity activity) {
        return activity.bkid;
    }

    public static String setBkid(MainActivity activity, String bkid) {
        activity.bkid = bkid;
        return activity.bkid;
    }

    public static String getChid(MainActivity activity) {
        return activity.chid;
    }

    public static String setChid(MainActivity activity, String chid) {
        activity.chid = chid;
        return activity.chid;
    }

    public static String getVrid(MainActivity activity) {
        return activity.vrid;
    }

    public static String setVrid(MainActivity activity, String vrid) {
        activity.vrid = vrid;
        return activity.vrid;
    }

    // isChap true builds chapter tiles, false builds verse tiles; see setNumbers.
    public static void populateNumbers(MainActivity activity, boolean isChap, int c) {
        activity.setNumbers(isChap, c);
    }

    public static void requestFbProfilePix(MainActivity activity) {
        activity.fetchFbProfilePix();
    }

    public static void refreshUi(MainActivity activity, FirebaseUser user) {
        activity.updateUI(user);
    }

    public static void forwardFacebookToken(MainActivity activity, AccessToken token) {
        activity.handleFacebookAccessToken(token);
    }

    // With the tutorial done, the notification permission is asked; otherwise a two-step guide
    // over the floating button and the menu icon runs. Finishing marks it done and opens settings,
    // cancelling opens settings without marking it, so it shows again next time.
    private void appTut() {
        try {
            if (getSharedPref(this).getBoolean("app_tut_done_", false)) {
                askNotificationPermission();
            } else new TapTargetSequence(this).targets(

                    TapTarget.forView(fab,
                            "Read Bible",
                            "Click me whenever you want to read any bible book of your choice")
                            .transparentTarget(true

                            ),
                    TapTarget.forToolbarNavigationIcon(toolbar, "Main Menu", "View all available features here")
                            .dimColor(android.R.color.black)
                            .outerCircleColor(R.color.colorAccent)
                            .targetCircleColor(android.R.color.black)
                            .transparentTarget(true)
                            .textColor(android.R.color.black)
                            .id(2)
            ).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
                // This listener will tell us when interesting(tm) events happen in regards
                // to the sequence
                @Override
                public void onSequenceFinish() {
                    getClassUtils(MainActivity.this).saveBoolSharedPref("app_tut_done_", true);
                    getClassUtils(MainActivity.this).goToSettings(MainActivity.this);
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    getClassUtils(MainActivity.this).goToSettings(MainActivity.this);
                }
            }).start();
        } catch (Exception e) {
            showLogger(e);
            // If the tutorial cannot be built, it is marked done so the failure is not hit on
            // every launch.
            cls.saveBoolSharedPref("app_tut_done_", true);
        }
    }

    // On API 33 and up: with permission granted the exact-alarm check follows; otherwise a
    // rationale dialog or the direct request. Below 33 nothing is done, and the exact-alarm check
    // is never reached from here.
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                requestScheduleExactAlarm();
            } else if (shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain why the permission is needed; on "OK" request it directly.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.request_notf_permission_title)
                        .setMessage(R.string.request_notf_permission_message)
                        .setPositiveButton(android.R.string.ok, (d, w) ->
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS))
                        .setNeutralButton(android.R.string.cancel, null)
                        .create().show();
            } else
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void requestScheduleExactAlarm() {
        // From API 31, when exact alarms are not allowed and either the bstart or bnots setting is
        // on, the system screen for granting exact alarms to this package is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            boolean startReminder = getSharedPref(getApplicationContext()).getBoolean("bstart", false);
            boolean notifications = getSharedPref(getApplicationContext()).getBoolean("bnots", false);
            if (startReminder || notifications) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setPackage(cls.getAppPackageName());
                startActivity(intent);
            }
        }
    }

    // Registered as a field initializer, so it exists before the activity starts, as
    // registerForActivityResult requires; a denial only shows a toast.
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    cls.showToast("You will NOT be able to receive critical push notification from the developer");
                }
            });

    private void fSignOut() {
        // The sign-out still comes two seconds later, without holding the main thread meanwhile.
        new Handler().postDelayed(() -> {
            // Order inside the delayed block: Facebook logout, local flag, Firebase sign-out,
            // signed-out UI, then the stored user id is cleared.
            LoginManager.getInstance().logOut();
            isLoggedIn = false;
            mAuth.signOut();
            updateUI(null);
            saveUserId();
        }, 2000);
    }

    // Signs out of Firebase and redraws the UI first; the Google sign-out completes later and its
    // success callback clears the user id a second time.
    private void signOut() {
        // Firebase sign out
        mAuth.signOut();
        updateUI(null);
        // Google sign out
        GsignOut();
        saveUserId();
    }


    private void GsignOut() {
        // Google sign out
        if (mSignInClient != null) {
            // This activity is the success listener, so onSuccess runs once the Google sign-out
            // finishes.
            mSignInClient.signOut().addOnSuccessListener(this);
        }
    }

    private void signIn() {
        // With a Firebase user already present, the Google button signs out instead of starting
        // the sign-in flow.
        if (mAuth.getCurrentUser() == null) {
            Intent signInIntent = mSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            signOut();
        }
    }

    // Only acts when _pystk_stop_ads_ is "0"; with "1" the stored _pro_ver_ is left alone.
    private void upDateStopAds() {

        showLogger("MainActivity() upDatePurchase() Entered");
        String ppStk = getSharedPref(this).getString("_pystk_stop_ads_", "0");
        // A stop-ads purchase in Play history sets _pro_ver_; with a stored user id the record
        // gets uIsPaid true and uPkAds "0", and _chkfire_ is set so the next syncFirebaseUser
        // attaches a listener again.
        if (ppStk.equals("0") && isPurchasedStopAdsAlready.get()) {
            cls.saveBoolSharedPref("_pro_ver_", true);
            String userId = ClassUtils.getSharedPref(getApplicationContext())
                    .getString("_log_userid_", "");
            if (!userId.equals("")) {
                databaseRef.child("devba-users")
                        .child(userId)
                        .child("uIsPaid")
                        .setValue(true);
                databaseRef.child("devba-users")
                        .child(userId)
                        .child("uPkAds")
                        .setValue("0");
                cls.saveBoolSharedPref("_chkfire_", true);
                return;
            }
        } else if (ppStk.equalsIgnoreCase("0")) {
            // No stop-ads purchase found: the local pro flag is cleared.
            cls.saveBoolSharedPref("_pro_ver_", false);
        }
    }

    // Only acts when _pystk_sync_ is "0"; an unexpired sync subscription in Play history then sets
    // the record and preferences from its purchase time.
    private void upDateSyncData() {

        showLogger("MainActivity() upDateSyncData() Entered");
        String ppStk = getSharedPref(this).getString("_pystk_sync_", "0");
        String userId;
        // The start is the Play purchase time, so a purchase at time T gets an end of T plus one
        // year in the same "yyyy-MM-dd hh:mm:ss" text form.
        if (ppStk.equals("0") && hasBoughtSyncDataBefore.get()) {
            userId = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
            try {

                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference databaseRef = database.getReference();
                showLogger("onPurchasePro()  USERID: " + userId);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                String startTime, endTime;
                Calendar calendar = Calendar.getInstance();
                Date dt = new Date(syncPurchaseTime.get());
                startTime = sdf.format(dt);

                showLogger("Date dt: " + dt + "\t PurTime: " + startTime);

                calendar.setTime(dt);
                calendar.add(Calendar.YEAR, 1);   // sync purchase lasts one year
                endTime = sdf.format(calendar.getTime());

                Date today = new Date();
                // Active: the record gets the paid flag, start, end, uPkSync "0" and syn 1, and
                // the local sync flags are turned on.
                if (calendar.getTime().after(today)) {
                    showLogger("EndTime: " + endTime + "\n");
                    databaseRef.child("devba-users").child(userId).child("uIsPaidSync1yr").setValue(true);
                    databaseRef.child("devba-users").child(userId).child("uSyncStartDate").setValue(startTime);
                    databaseRef.child("devba-users").child(userId).child("uSyncEndDate").setValue(endTime);

                    databaseRef.child("devba-users").child(userId).child("uPkSync").setValue("0");
                    databaseRef.child("devba-users").child(userId).child("syn").setValue(1);

                    cls.saveStrSharedPref("_sync_pur_time_", startTime);
                    cls.saveStrSharedPref("_sync_end_time_", endTime);
                    cls.saveBoolSharedPref("_pro_sync_1yr_", true);
                    cls.saveBoolSharedPref("_app_sync_", true);
                } else {
                    // Expired: the record keeps the start but gets an empty end and a false paid
                    // flag, and the local sync flag is cleared.
                    databaseRef.child("devba-users").child(userId).child("uIsPaidSync1yr").setValue(false);
                    databaseRef.child("devba-users").child(userId).child("uSyncStartDate").setValue(startTime);
                    databaseRef.child("devba-users").child(userId).child("uSyncEndDate").setValue("");
                    cls.saveStrSharedPref("_sync_pur_time_", startTime);
                    cls.saveStrSharedPref("_sync_end_time_", "");
                    cls.saveBoolSharedPref("_pro_sync_1yr_", false);
                }
            } catch (Exception e) {
                showLogger(e);
            } finally {
                // _chkfire_ is set in every outcome so the next syncFirebaseUser reloads the
                // record.
                cls.saveBoolSharedPref("_chkfire_", true);
            }
            return;
        } else if (ppStk.equals("0")) {
            // No unexpired sync purchase known: the local sync flag is cleared.
            cls.saveBoolSharedPref("_pro_sync_1yr_", false);
        }
    }


    // true shows the signed-in header and controls and hides every login button; false does the
    // reverse and also hides the sync button.
    private void setVis(boolean v) {
        showLogger("setVis()  v  =  " + v);
        if (v) {
            unmTv.setVisibility(View.VISIBLE);
            uemTv.setVisibility(View.VISIBLE);
            uclogTv.setVisibility(GONE);
            loginButton.setVisibility(GONE);
            gloginBut.setVisibility(GONE);
            findViewById(R.id.emailButton).setVisibility(GONE);
            findViewById(R.id.linLoggedin).setVisibility(View.VISIBLE);
            // Here bsv defaults to true, so with no stored value a signed-in user without the sync
            // purchase sees the sync button.
            boolean isBs = ClassUtils.getSharedPref(this)
                    .getBoolean("bsv", true);

            boolean isPurSync = ClassUtils.getSharedPref(this)
                    .getBoolean("_pro_sync_1yr_", false);
            showLogger("isBackUpallowed: " + isBs + "\tisSyncAllowed: " + isPurSync);
            if (isBs && !isPurSync) {
                findViewById(R.id.sync).setVisibility(View.VISIBLE);
                findViewById(R.id.sync).setOnClickListener(this);
            }

            // The restore button is wired only when sync is paid; without it both restore and
            // status buttons are hidden.
            if (isPurSync) {
                findViewById(R.id.restBut).setVisibility(View.VISIBLE);
                findViewById(R.id.restBut).setOnClickListener(this);
            } else {
                findViewById(R.id.restBut).setVisibility(GONE);
                findViewById(R.id.syncBut).setVisibility(GONE);
            }
        } else {
            unmTv.setVisibility(GONE);
            uemTv.setVisibility(GONE);
            uclogTv.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            gloginBut.setVisibility(View.VISIBLE);
            findViewById(R.id.emailButton).setVisibility(View.VISIBLE);
            findViewById(R.id.linLoggedin).setVisibility(GONE);
            findViewById(R.id.sync).setVisibility(GONE);
        }
    }

    private void getVerseDiaryTask() {
        final LinearLayout vdl = findViewById(R.id.bkmLayout);
        // The old rows are cleared on the main thread before the worker starts, so a repeat resume
        // does not stack duplicates.
        vdl.removeAllViews();
        Executors.newSingleThreadExecutor().execute(() -> {
            try {

                SQLiteDatabase sqLiteDatabase = sqliteDb.getReadableDatabase();
                // Takes at most the five newest rows, by comm_time, whose com text is not empty.
                Cursor cur = sqLiteDatabase.rawQuery("SELECT * FROM bobsVerses WHERE com!=?  ORDER BY comm_time DESC LIMIT 5"
                        , new String[]{""});
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    final ArrayList<VersesModel> arrayList = new ArrayList<>();
                    do {
                        final VersesModel vcm = new VersesModel();
                        vcm.setVerseText(cur.getString(cur.getColumnIndex("com")));
                        vcm.setVerseNum(cur.getString(cur.getColumnIndex("vnum")));
                        vcm.setChapterID(cur.getString(cur.getColumnIndex("cid")));
                        vcm.setBookID(cur.getString(cur.getColumnIndex("bid")));
                        vcm.setVerseID(cur.getInt(cur.getColumnIndex("vid")) + "");
                        vcm.setOsisRef(cur.getString(cur.getColumnIndex("oref")));
                        vcm.setVrType(3);
                        arrayList.add(vcm);
                        // Each row is posted to the main thread as its own view as soon as it is
                        // read, so rows appear in query order.
                        runOnUiThread(() -> {
                            MainActivityBkmView mainActivityBkmView = new MainActivityBkmView(vcm, vdl);
                            vdl.addView(mainActivityBkmView.getChildView());
                        });
                    } while (cur.moveToNext());
                    cur.close();
                    // arrayList is never empty in this branch, so the "more" link is shown and the
                    // "none" label hidden.
                    runOnUiThread(() -> {
                        if (arrayList.size() <= 0) findViewById(R.id.mbkmva).setVisibility(View.GONE);
                        else {
                            findViewById(R.id.mbkmno).setVisibility(View.GONE);
                            findViewById(R.id.mbkmva).setVisibility(View.VISIBLE);
                        }
                    });
                } else runOnUiThread(() -> {
                    // No rows: the "more" link is hidden and the "none" label shown.
                    findViewById(R.id.mbkmva).setVisibility(View.GONE);
                    findViewById(R.id.mbkmno).setVisibility(View.VISIBLE);
                });

            } catch (Exception e) {
                showLogger(e);
            }

        });
    }

    private void facebookIntent(PackageManager pm, String fbid) {
        try {
            ApplicationInfo ai;
            // getApplicationInfo throws when the package is absent; that is caught and the web
            // page below is opened.
            ai = pm.getApplicationInfo("com.facebook.katana", 0);
            if (ai.enabled) {
                Uri uri = Uri.parse("fb://page/" + fbid);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            showLogger(e);
        }
        ClassUtils.viewUrl(this, "https://www.facebook.com/examplepage/");
    }

    private void billProcessor() {
        // Posted to the main thread's queue, so the connection starts after the current resume
        // work finishes.
        new Handler().post(() -> {
            showLogger("billProcessor() Entered");
            billingClient = InAppBillingManager.getInstance(this, new MyPurchasesUpdatedListener(this));
            // On connection both purchase-history queries run; they are independent and their
            // callbacks may arrive in any order.
            Runnable isConnected = () -> {
                readyToPurchase = true;
                getStopAdsPurchaseHistory();
                getSyncPurchaseHistory();
            };
            // A failed connection leaves readyToPurchase false and shows a toast.
            Runnable isNotConnected = () -> {
                readyToPurchase = false;
                cls.showToast("Oops...  In-App billing service is unavailable, check your internet connection");
            };
            myBillingClientStateListener = new MyBillingClientStateListener(
                    isConnected, isNotConnected);
            billingClient.startConnection(myBillingClientStateListener);
        });
    }

    private void hideFloatingActionButton(FloatingActionButton fab) {
        try {
            // Auto-hide is turned off before hiding, so the coordinator behaviour does not bring
            // the button back while the picker is open.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

            if (behavior != null) {
                final FloatingActionButton.Behavior fabBehavior = ((FloatingActionButton.Behavior) behavior);
                fabBehavior.setAutoHideEnabled(false);
            }

            fab.hide();
        } catch (Exception e) {
            showLogger(e);
        }

    }

    private void showFloatingActionButton(FloatingActionButton fab) {

        try {
            fab.show();

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();


            if (behavior != null) {
                final FloatingActionButton.Behavior fabBehavior = ((FloatingActionButton.Behavior) behavior);
                // Auto-hide is restored only after the button is shown again, reversing
                // hideFloatingActionButton.
                fabBehavior.setAutoHideEnabled(true);

            }
        } catch (Exception e) {
            showLogger(e);
        }

    }

    private void pickBook() {
        // Runs on every resume; the picker and its touch listener are set up once.
        if (vcRecycler != null) return;
        vcFrame = findViewById(R.id.vcframe);
        vcRecycler = findViewById(R.id.vcrecyclerview);
        vcRecycler.setHasFixedSize(true);
        vcAdapter = new VcRecyclerViewAdapter(vcItems, this);
        vcRecycler.setAdapter(vcAdapter);
        // Tiles are laid out five per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 5);
        vcRecycler.setLayoutManager(layoutManager);
        headerText = findViewById(R.id.hd);
        findViewById(R.id.otBut).setOnClickListener(this);
        findViewById(R.id.ntBut).setOnClickListener(this);

        findViewById(R.id.close).setOnClickListener(this);
        // A tap walks the picker one level down: book to chapters, chapter to verses, verse to the
        // reader.
        vcRecycler.addOnItemTouchListener(new RecyclerTouchListener(this, vcRecycler, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                getClassUtils(MainActivity.this).clickSound();
                view.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.bounce));
                VcModel entry = vcAdapter.get(position);
                try {
                    // A chapter tile stores its number and fills the grid with one tile per verse
                    // of the current book and chapter.
                    if (entry.isChapter()) {
                        setChid(MainActivity.this, entry.getChapterNum());
                        try {
                            populateNumbers(MainActivity.this, false
                                    , sqliteDb.getChaptVersesNum(
                                            getBkid(MainActivity.this), getChid(MainActivity.this)));
                            headerText.setText(getString(R.string.verse));
                        } catch (Exception e) {
                            showLogger(e);
                        }
                    } else if (entry.isVerse()) {
                        // A verse tile stores its number, closes the picker and opens the reader
                        // at bkid, chid and vrid; a value that is not a number is logged and
                        // nothing opens.
                        setVrid(MainActivity.this, entry.getVerseNum());
                        vcFrame.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out));
                        vcFrame.setVisibility(GONE);
                        fab.show();
                        getClassUtils(MainActivity.this).showToast("loading... ");
                        try {
                            Intent in = new Intent(MainActivity.this, ReadBibActivity.class);
                            in.putExtra("searchbible", true);
                            in.putExtra(ReadBibActivity.BKID, Integer.parseInt(getBkid(MainActivity.this)));
                            in.putExtra(ReadBibActivity.CHID, Integer.parseInt(getChid(MainActivity.this)));
                            in.putExtra(ReadBibActivity.VRID, Integer.parseInt(getVrid(MainActivity.this)));
                            startActivity(in);
                        } catch (NumberFormatException e) {
                            showLogger(e);
                        }
                    } else {
                        // A book tile stores its id and fills the grid with one tile per chapter
                        // of that book.
                        setBkid(MainActivity.this, entry.getBookId());
                        showLogger("book selected:  " + getBkid(MainActivity.this));
                        try {
                            populateNumbers(MainActivity.this, true
                                    , sqliteDb.getChaptsNum(getBkid(MainActivity.this)));
                            headerText.setText(getString(R.string.chapter));
                        } catch (Exception e) {
                            showLogger(e);
                        }
                    }
                } catch (Exception ignored) {
                }

            }

            @Override
            public void onLongClick(View view, int position) {
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }

        }));
    }

    private void setNumbers(boolean isChapter, int counter) {
        // The grid is cleared, then tiles 1 to counter are inserted at positions 0 to counter-1; a
        // counter of 0 leaves it empty, and 3 gives "1", "2", "3".
        vcAdapter.delete();
        for (int i = 1; i <= counter; i++) {
            VcModel entry = new VcModel();
            if (isChapter) {
                entry.setChapter(true);
                entry.setChapterNum(i + "");
            } else {
                entry.setVerse(true);
                entry.setVerseNum(i + "");
            }
            vcAdapter.insert(i - 1, entry);
        }
    }

    private void setBooks(String testament) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The clear is posted before any insert; runOnUiThread from a worker thread queues
                // in call order, so it runs before the inserts.
                runOnUiThread(() -> vcAdapter.delete());
                SQLiteDatabase sqLiteDatabase = SwSqliteDb.getInstance(this).getReadableDatabase();
                Cursor cur;
                // Any value other than "both" filters by testament and orders by bid cast as a
                // number, so "10" follows "9"; "both" lists every book by name.
                if (!testament.equalsIgnoreCase("both")) {
                    cur = sqLiteDatabase.rawQuery("SELECT * FROM bobs WHERE testa=?  ORDER BY  cast( bid as real)  ASC"
                            , new String[]{testament});
                } else {
                    cur = sqLiteDatabase.rawQuery("SELECT * FROM bobs  ORDER BY bkname ASC"
                            , null);
                }
                int x = 0;
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    do {
                        VcModel entry = new VcModel();
                        entry.setBook(true);
                        entry.setBookId(cur.getString(cur.getColumnIndex("bid")));
                        entry.setBookName(cur.getString(cur.getColumnIndex("oname")));
                        int finalX = x;
                        // Each book is inserted at its running index x, copied into finalX for the
                        // lambda, so the grid keeps the query order.
                        runOnUiThread(() -> vcAdapter.insert(finalX, entry));
                        x++;
                    } while (cur.moveToNext());
                    cur.close();
                }

            } catch (Exception e) {

                showLogger(e);
            }
        });

    }

    private void postImage() {
        mainImage = findViewById(R.id.mainImgv);
        // Only when _cimg_flag_ is set is the header image loaded from _cimg_url_, sized by the
        // view's measured width and max height and center-cropped; any error leaves the default
        // image.
        boolean imgPostFlg = ClassUtils.getSharedPref(this).getBoolean("_cimg_flag_", false);
        if (imgPostFlg) {
            try {
                String imgUrl = ClassUtils.getSharedPref(this).getString("_cimg_url_", "");
                RequestOptions options = new RequestOptions();
                Glide.with(this)
                        .load(imgUrl)
                        .apply(options)
                        .override(mainImage.getMeasuredWidth(), mainImage.getMaxHeight())
                        .into(mainImage);
                mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception ignored) {
            }
        }

    }

    private void getStopAdsPurchaseHistory() {

        showLogger("getStopAdsPurchaseHistory() entered");

        // Queries one-time (INAPP) purchase history; nothing happens unless billing is connected
        // and ready.
        if (readyToPurchase && billingClient.isReady()) {
            PurchaseHistoryResponseListener purchaseHistoryResponseListener =
                    (billingResult, purchaseHistoryRecords) -> {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            showLogger("getStopAdsPurchaseHistory() purchaseHistoryRecords: " + purchaseHistoryRecords);
                            if (purchaseHistoryRecords != null
                                    && !purchaseHistoryRecords.isEmpty()) {

                                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecords) {
                                    // Only records whose first product is the stop-ads product
                                    // count; each one sets the flag and, with a user id, is stored
                                    // under devb-pym-hist/ads/product/user/purchase time with
                                    // token, time and quantity.
                                    if ("devb_stop_ads_4_life".equals(purchaseHistoryRecord.getProducts().get(0))) {
                                        isPurchasedStopAdsAlready.set(true);
                                        if (!userId.equals("")) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                            Map<String, Object> isGT = new HashMap<>();
                                            isGT.put("token", purchaseHistoryRecord.getPurchaseToken());
                                            isGT.put("time", sdf.format(new Date(purchaseHistoryRecord.getPurchaseTime())));
                                            isGT.put("qty", purchaseHistoryRecord.getQuantity());
                                            Map<String, Object> isRing = new HashMap<>();
                                            isRing.put("/devb-pym-hist/ads/" + purchaseHistoryRecord.getProducts().get(0) + "/" + userId +
                                                    "/" + purchaseHistoryRecord.getPurchaseTime(), isGT);

                                            databaseRef.updateChildren(isRing, (DatabaseError dbError, DatabaseReference dbRef) -> {
                                                if (dbError != null) {
                                                    showLogger("getPurchaseHistory() dbError: " + dbError);
                                                }
                                            });
                                        }
                                    }
                                }
                                // upDateStopAds runs once after the loop, and only when the
                                // history list is not empty.
                                upDateStopAds();
                            }
                        } else {
                            showLogger("getPurchaseHistory failed with errorCode: " + billingResult.getResponseCode());
                        }
                    };


            billingClient.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP).build()
                    , purchaseHistoryResponseListener);

        }
    }

    private void getSyncPurchaseHistory() {
        showLogger("getSyncPurchaseHistory() entered");
        if (readyToPurchase && billingClient.isReady()) {
            PurchaseHistoryResponseListener purchaseHistoryResponseListener =
                    (billingResult, purchaseHistoryRecords) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            showLogger("getSyncPurchaseHistory() purchaseHistoryRecords: " + purchaseHistoryRecords);
                            if (purchaseHistoryRecords != null
                                    && !purchaseHistoryRecords.isEmpty()) {

                                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecords) {
                                    // Only records whose first product is the sync product are
                                    // looked at.
                                    if ("devb_fbsync".equals(purchaseHistoryRecord.getProducts().get(0))) {
                                        // A purchase not yet expired by
                                        // ClassUtils.isPurchaseTimeExpired sets the flag and the
                                        // time; with several such records the last one's time is
                                        // kept.
                                        if (!ClassUtils.isPurchaseTimeExpired(purchaseHistoryRecord.getPurchaseTime())) {
                                            hasBoughtSyncDataBefore.set(true);
                                            syncPurchaseTime.set(purchaseHistoryRecord.getPurchaseTime());
                                        }

                                        // Each sync record is stored in the history tree whether
                                        // expired or not, provided a user id exists.
                                        if (!userId.equals("")) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                            Map<String, Object> isGT = new HashMap<>();
                                            isGT.put("token", purchaseHistoryRecord.getPurchaseToken());
                                            isGT.put("time", sdf.format(new Date(purchaseHistoryRecord.getPurchaseTime())));
                                            isGT.put("qty", purchaseHistoryRecord.getQuantity());
                                            Map<String, Object> isRing = new HashMap<>();
                                            isRing.put("/devb-pym-hist/sync/" + purchaseHistoryRecord.getProducts().get(0) + "/" + userId +
                                                    "/" + purchaseHistoryRecord.getPurchaseTime(), isGT);

                                            databaseRef.updateChildren(isRing, (DatabaseError dbError, DatabaseReference dbRef) -> {
                                                if (dbError != null) {
                                                    showLogger(dbError.toString());
                                                }
                                            });
                                        }
                                    }
                                }
                                // upDateSyncData runs only when an unexpired sync purchase was
                                // found.
                                if (hasBoughtSyncDataBefore.get()) {
                                    upDateSyncData();
                                }
                            }
                        } else {
                            showLogger("getPurchaseHistory failed with errorCode: " + billingResult.getResponseCode());
                        }


                    };


            // This query asks for subscription (SUBS) history.
            billingClient.queryPurchaseHistoryAsync(

                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.SkuType.SUBS).build(), purchaseHistoryResponseListener);
        }
    }

    private void checkBillingAndSync() {
        boolean isProVerAvail = ClassUtils.getSharedPref(this).getBoolean("_pro_ver_", false);
        boolean isSyncAvail = ClassUtils.getSharedPref(this).getBoolean("_pro_sync_1yr_", false);
        // Runs when either paid flag is false; the non-short-circuit | checks both, but the result
        // is the same as ||.
        if (!isProVerAvail | !isSyncAvail) {
            int cBi = ClassUtils.getSharedPref(this).getInt("_getbillcnt_", 0);
            // Throttle: at 0 or below with a network the billing query runs and the counter resets
            // to 50, otherwise it drops by one, so 50, 49, …, 1, 0 means one query every 51
            // resumes; offline the counter keeps falling below 0 until a network is found.
            if ((cBi <= 0) && cls.isNetworkAvailable()) {
                billProcessor();
                cls.saveIntSharedPref("_getbillcnt_", 50);
            } else cls.saveIntSharedPref("_getbillcnt_", cBi -= 1);
        }
        // With _app_sync_ set, the _app_sync_ job is enqueued, and restoreSync may add a second
        // job when both sync flags are true.
        if (getSharedPref(this).getBoolean("_app_sync_", false)) {
            Intent i1 = new Intent(MainActivity.this, BackGroundJobIntentService.class);
            i1.setAction("_app_sync_");
            BackGroundJobIntentService.enqueueWork(MainActivity.this, i1);
            restoreSync();
        }
        if (getSharedPref(this).getBoolean("_allow_remote_sync_", false)) {
            // Unique periodic work with KEEP: an existing schedule stays unchanged, so a new
            // _allow_remote_sync_freq_ value (default 24 hours) only applies once that work no
            // longer exists.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("_remote_sync_", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(RemoteSyncDataWorker.class, getSharedPref(this).getInt("_allow_remote_sync_freq_", 24), TimeUnit.HOURS).build());
        }
    }

    private void fetchFbProfilePix() {
        Bundle params = new Bundle();
        // redirect=false makes the Graph picture endpoint return JSON with data.url instead of the
        // image, and type=large asks for the large size.
        params.putBoolean("redirect", false);
        params.putString("type", "large");
        new GraphRequest(AccessToken.getCurrentAccessToken()
                , "me/picture", params, HttpMethod.GET,
                response -> {

                    try {
                        String url;
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.com_facebook_profile_picture_blank_portrait)
                                .error(R.drawable.com_facebook_profile_picture_blank_portrait);
                        // The URL is read from data.url, shown in the drawer header and saved for
                        // updateUI; a missing field is caught and leaves the old picture.
                        url = (String) response.getJSONObject().getJSONObject("data").get("url");
                        showLogger("Picture:  " + url);
                        Glide.with(this)
                                .load(url)
                                .apply(options)
                                .into(userPixImgV);
                        cls.saveStrSharedPref("_user_pho_url_", url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }).executeAsync();
    }


    private void handleFacebookAccessToken(AccessToken token) {
        showLogger("handleFacebookAccessToken:   " + token);
        // The Facebook token becomes a Firebase credential; on success the user record is synced.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {

                    if (task.isSuccessful()) {
                        isLoggedIn = true;
                        // Sign in success, update UI with the signed-in user's information
                        showLogger("signInWithCredential:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        syncFirebaseUser(user);
                        isLoggedIn = true;
                    } else {
                        // If sign in fails, display a message to the user.
                        try {
                            showLogger("signInWithCredential:failure    " + task.getException());
                            cls.showSnack("Authentication Failed: " + task.getException(), fab);
                        } catch (Exception e) {
                            showLogger(e);
                        }
                        // On failure the signed-out UI is drawn and fSignOut also logs out of
                        // Facebook two seconds later.
                        updateUI(null);
                        fSignOut();
                    }

                });
    }


    private void setPrg(int val) {
        // Only 100 triggers anything: the setup view is hidden two seconds later, when it exists.
        if (val == 100 && bibleSetupView != null) {
            new android.os.Handler().postDelayed(() ->
                    bibleSetupView.setVisibility(GONE), 2000);

        }
    }

    private void saveUserId() {
        // Shared by every sign-out path: the user listener is detached, the current id moves to
        // _prev_usrid, the id is cleared and the sync flag turned off.
        if (userQuery != null) userQuery.removeEventListener(userListener);
        final String temp = ClassUtils.getSharedPref(this).getString("_log_userid_", "");
        cls.saveStrSharedPref("_prev_usrid", temp);
        cls.saveStrSharedPref("_log_userid_", "");
        cls.saveBoolSharedPref("_pro_sync_1yr_", false);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        showLogger("firebaseAuthWithGoogle:" + acct.getId());
        // Uses the ID token requested in onCreate; on failure the UI shows signed out and the
        // Google session is ended too.
        AuthCredential credential = GoogleAuthProvider
                .getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {

                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        showLogger("signInWithCredential:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        syncFirebaseUser(user);
                    } else {
                        // If sign in fails, display a message to the user.
                        try {
                            showLogger("signInWithCredential:failure    " + task.getException());
                            cls.showSnack("Authentication Failed: " + task.getException(), fab);
                        } catch (Exception e) {
                            showLogger(e);
                        }

                        updateUI(null);
                        GsignOut();
                    }

                });
    }

    private void deleteAccountIfSignedIn() {
        // A dialog that cannot be dismissed by tapping outside: Confirm Deletion runs the
        // deletion, "No, thanks" closes, Read opens the deletion info page.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Account Deletion: Irreversible Process!");

        dialog.setMessage("You are about to delete your account data in cloud and close account. " +
                "You should read the Account deletion process here " +
                "(https://app.example/delete_account.php) before proceeding. ")
                .setCancelable(false)
                .setPositiveButton("Confirm Deletion", (d, w) -> {
                    deleteAccountAndDataInCloud();
                    // The "done" message shows straight away; the database writes it follows are
                    // asynchronous and may still be pending.
                    cls.alertMsg(MainActivity.this, "Account Deletion done!");

                })
                .setNeutralButton("No, thanks", (d, w) -> d.cancel())
                .setNegativeButton("Read", (d, w) -> ClassUtils
                        .viewUrl(MainActivity.this, "https://app.example/delete_account.php"))
                .show();
    }

    private void deleteAccountAndDataInCloud() {
        // With no Firebase user the id stays empty and nothing is deleted or changed.
        String userId = "";
        if (mAuth.getCurrentUser() != null) {
            userId = mAuth.getCurrentUser().getUid();
        }
        if (!userId.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
            // The user record itself is kept and marked with a del timestamp, while the five
            // per-user data trees below are removed by writing null.
            databaseRef.child("devba-users").child(userId).child("del").setValue(
                    sdf.format(new Date()));
            databaseRef.child("devba-notes").child(userId).setValue(null);
            databaseRef.child("devba-hgh").child(userId).setValue(null);
            databaseRef.child("devba-bkms").child(userId).setValue(null);
            databaseRef.child("devba-favs").child(userId).setValue(null);
            databaseRef.child("devba-devs").child(userId).setValue(null);

            // Local sign-in and paid flags are cleared, then both Facebook and Google sessions are
            // ended.
            cls.saveStrSharedPref("_log_userid_", "");
            cls.saveBoolSharedPref("_app_sync_", false);
            cls.saveBoolSharedPref("_pro_ver_", false);
            fSignOut();
            GsignOut();
        }
    }

    // Only explains the steps in a dialog; nothing is deleted here.
    private void deleteAccountIfNotSignedIn() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Account Deletion");

        dialog.setMessage("Because you are not logged-in, simply uninstall this app and you data will be gone. If you have logged-in in the past, sign-in again with the same user account and tap the Delete Account option again")
                .setPositiveButton("OK", (d, w) -> d.cancel())
                .setNegativeButton("learn more", (d, w) -> ClassUtils
                        .viewUrl(this
                                , "https://app.example/delete_account.php"))
                .show();
    }

    private void exportDB() {

        try {
            // Copies the app's database file into Downloads only when that folder is writable; any
            // error is shown as a toast.
            File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + cls.getAppPackageName() + "//databases//" + "DEV_BIBLE_DB";
                // The backup name is the database name lowercased with ".db" added, resolved in
                // the Downloads folder.
                String backupDBPath = "DEV_BIBLE_DB".toLowerCase(Locale.getDefault()) + ".db";
                final File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (!backupDB.exists()) {
                    // The file is created when missing; opening a FileOutputStream would create it
                    // anyway and truncate an existing one.
                    backupDB.createNewFile();
                }
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole file in one transferFrom call, from position 0 through the
                // source size.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                Toast.makeText(getBaseContext(), backupDB.toString(), Toast.LENGTH_LONG).show();
                // The copy is then zipped into ClassUtils.DWN_FOLDER, and zipFile deletes the
                // uncompressed copy afterwards.
                zipFile(backupDB.getPath(), new File(ClassUtils.DWN_FOLDER, "dev_bible_db_fine.zip").getPath());

            }
        } catch (Exception e) {

            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
    }

    private void importDB() {

        try {
            File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//" + cls.getAppPackageName() + "//databases//" + "DEV_BIBLE_DB";
                // Reads the file with this name under the data directory and writes its bytes to
                // the database path resolved under the Downloads folder; any error is shown as a
                // toast.
                String backupDBPath = ".DEV_BIBLE_DB.db";
                File backupDB = new File(data, backupDBPath);
                File currentDB = new File(sd, currentDBPath);

                FileChannel src = new FileInputStream(backupDB).getChannel();
                FileChannel dst = new FileOutputStream(currentDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                Toast.makeText(getBaseContext(), currentDB.toString(), Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {

            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
    }

}
