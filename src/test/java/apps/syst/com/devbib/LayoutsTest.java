/*
 * Inflates each layout registered in LAYOUTS under a plain AppCompatActivity and checks every
 * registered id against the view class the app code casts it to. The static block fills LAYOUTS in
 * order with layout ids and flat pairs of view id and Class; the test walks that map, and check
 * records each missing view or wrong type as a message instead of failing at once. The
 * NavigationView header inside activity_main is checked as well against NAV_HEADER. The
 * notification and widget layouts are also built as RemoteViews, given the kinds of calls the
 * services make and applied, so the setters those calls name by string are exercised too. One
 * assertion at the end reports every collected problem together.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.wang.avi.AVLoadingIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Issue 5: every layout the code names inflates, and each id the code looks up in it is there with
 * the type the code casts to. Id 0 stands for the layout's root.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Insertion order is kept so failures come out in the order layouts are declared; a second
     * layout() call for the same layout id would replace the first entry.
     */
    private static final Map<Integer, Object[]> LAYOUTS = new LinkedHashMap<>();

    /**
     * Stores the varargs array as given; it must alternate an Integer view id with a Class,
     * because check reads it two at a time and an odd length would make check read past the end.
     */
    private static void layout(int layoutId, Object... idsAndTypes) {
        LAYOUTS.put(layoutId, idsAndTypes);
    }

    static {
        // An entry typed View.class only asserts that the id exists, since every view is a View; a
        // narrower class also asserts the cast the code makes.
        layout(R.layout.activity_main,
                R.id.drawer_layout, DrawerLayout.class, R.id.toolbar, Toolbar.class,
                R.id.toolbar_layout, CollapsingToolbarLayout.class, R.id.app_bar, AppBarLayout.class,
                R.id.adView, AdView.class, R.id.adView2, AdView.class, R.id.nxscr, NestedScrollView.class,
                R.id.nav_view, NavigationView.class, R.id.fab, FloatingActionButton.class,
                R.id.loglabel, TextView.class, R.id.mdbrall, TextView.class, R.id.ottv, TextView.class,
                R.id.nttv, TextView.class, R.id.pptv, TextView.class, R.id.logOutBut, Button.class,
                R.id.dvt, TextView.class, R.id.dvm, TextView.class, R.id.mdvtv, TextView.class,
                R.id.dvp, CircleImageView.class, R.id.dvb, ImageView.class, R.id.loginButton, Button.class,
                R.id.gBut, Button.class, R.id.quotxt, TextView.class, R.id.vtv, TextView.class,
                R.id.bkmLayout, LinearLayout.class, R.id.vcframe, View.class,
                R.id.vcrecyclerview, RecyclerView.class, R.id.hd, TextView.class, R.id.mainImgv, ImageView.class,
                R.id.msgtv, TextView.class, R.id.expdt, TextView.class, R.id.msglay, View.class,
                R.id.mctv, View.class, R.id.buy, View.class, R.id.widtv, View.class, R.id.buyps, View.class,
                R.id.mbkmva, View.class, R.id.mblogtv, View.class, R.id.voicdbrall, View.class,
                R.id.sam, View.class, R.id.twtv, View.class, R.id.fbtv, View.class, R.id.syncBut, View.class,
                R.id.sync, View.class, R.id.rtbkmvw, View.class, R.id.disMsgBut, View.class,
                R.id.dwnDevBut, View.class, R.id.emailButton, View.class, R.id.linLoggedin, View.class,
                R.id.restBut, View.class, R.id.mbkmno, View.class, R.id.otBut, View.class,
                R.id.ntBut, View.class, R.id.close, View.class);
        // close is an ImageView here but only a View in activity_main, so the same id can carry a
        // different expected type in each layout.
        layout(R.layout.activity_read_bib_avtivity,
                R.id.recyclerview, RecyclerView.class, R.id.fabLay, View.class,
                R.id.fabot, FloatingActionButton.class, R.id.fabnt, FloatingActionButton.class,
                R.id.fab, FloatingActionButton.class, R.id.hbd, HorizontalScrollView.class,
                R.id.banner_container, LinearLayout.class, R.id.close, ImageView.class, R.id.hd, TextView.class,
                R.id.chtv, TextView.class, R.id.vrtv, TextView.class, R.id.vcframe, View.class,
                R.id.vcrecyclerview, RecyclerView.class, R.id.fabhs, View.class, R.id.fabbk, View.class,
                R.id.fabfw, View.class, R.id.fabhl, View.class, R.id.wrtv, View.class);
        // Layouts with a single entry only promise a RecyclerView under recyclerview.
        layout(R.layout.activity_fav, R.id.recyclerview, RecyclerView.class);
        layout(R.layout.activity_insplist, R.id.recyclerview, RecyclerView.class);
        layout(R.layout.activity_search,
                R.id.avi, AVLoadingIndicatorView.class, R.id.amp, TextView.class, R.id.esv, TextView.class,
                R.id.kjv, TextView.class, R.id.nkjv, TextView.class, R.id.msb, TextView.class,
                R.id.niv, TextView.class, R.id.nlt, TextView.class, R.id.recyclerview, RecyclerView.class,
                R.id.btn_done, Button.class, R.id.txt_load_progress, TextView.class);
        layout(R.layout.smsbar_pick, R.id.btnBarDone, ImageButton.class, R.id.txt_filter, EditText.class);
        layout(R.layout.activity_dbr,
                R.id.fab, FloatingActionButton.class, R.id.recyclerview, RecyclerView.class,
                R.id.dpicker, DatePicker.class, R.id.avi, AVLoadingIndicatorView.class);
        layout(R.layout.smsbar, R.id.cno, TextView.class, R.id.cName, TextView.class);
        layout(R.layout.checkbox, R.id.checkbox, CheckBox.class);
        // These ids match those DevotionalTest reads from a devotional screen, including
        // container, which must be the ZoomableRelativeLayout its pinch test scales and drags.
        layout(R.layout.read_dev_frag,
                R.id.mTitle, TextView.class, R.id.mText, TextView.class, R.id.mDate, TextView.class,
                R.id.mVer, TextView.class, R.id.mPrayer, TextView.class, R.id.mBody, TextView.class,
                R.id.mAuthor, TextView.class, R.id.mRef, TextView.class, R.id.mauthc, CircleImageView.class,
                R.id.mDevLogo, ImageView.class, R.id.expanded_image, ImageView.class,
                R.id.avi, AVLoadingIndicatorView.class, R.id.commentsView, WebView.class,
                R.id.webview_frame, FrameLayout.class, R.id.container, ZoomableRelativeLayout.class);
        layout(R.layout.activity_sec,
                R.id.adView, AdView.class, R.id.amp, TextView.class, R.id.esv, TextView.class,
                R.id.kjv, TextView.class, R.id.msb, TextView.class, R.id.niv, TextView.class,
                R.id.nlt, TextView.class, R.id.nkjv, TextView.class, R.id.shra, TextView.class,
                R.id.shre, TextView.class, R.id.shrk, TextView.class, R.id.shrm, TextView.class,
                R.id.shrn, TextView.class, R.id.shrnl, TextView.class, R.id.shrnk, TextView.class,
                R.id.lamp, View.class, R.id.lesv, View.class, R.id.lkjv, View.class, R.id.lmsb, View.class,
                R.id.lniv, View.class, R.id.lnlt, View.class, R.id.lnkjv, View.class, R.id.scrv, ScrollView.class);
        layout(R.layout.activity_cmm,
                R.id.recyclerview, RecyclerView.class, R.id.cmm, EditText.class,
                R.id.canBut, Button.class, R.id.savBut, Button.class);
        layout(R.layout.activity_cmmfb,
                R.id.recyclerview, RecyclerView.class, R.id.avi, AVLoadingIndicatorView.class,
                R.id.commentsView, WebView.class, R.id.webview_frame, FrameLayout.class);
        layout(R.layout.blogpage,
                R.id.recyclerview, RecyclerView.class, R.id.contentView, WebView.class,
                R.id.commentsView, WebView.class, R.id.webview_frame, FrameLayout.class, R.id.adView, AdView.class,
                R.id.mDate, TextView.class, R.id.mGoal, TextView.class, R.id.mTitle, TextView.class,
                R.id.mAuthor, TextView.class, R.id.mBio, TextView.class, R.id.mBanLogo, ImageView.class);
        layout(R.layout.blog_view_tag, R.id.cardView, CardView.class, R.id.btitle, TextView.class, R.id.bimg, ImageView.class);
        layout(R.layout.blog_view,
                R.id.cardView, CardView.class, R.id.btitle, TextView.class, R.id.bgoal, TextView.class,
                R.id.bauthor, TextView.class, R.id.bimg, ImageView.class);
        // dt and dtxt, the two card fields DevotionalTest reads, are also listed for note_view and
        // bkm_view.
        layout(R.layout.daily_view, R.id.cardView, CardView.class, R.id.dt, TextView.class, R.id.dtxt, TextView.class);
        layout(R.layout.edittext, R.id.txtin, EditText.class);
        layout(R.layout.note_view,
                R.id.cardView, CardView.class, R.id.dt, TextView.class, R.id.dtxt, TextView.class, R.id.del, TextView.class);
        // note has to be the app's own LinedEditText, not just any EditText.
        layout(R.layout.mynotes,
                R.id.note, LinedEditText.class, R.id.ntte, EditText.class, R.id.subCbut, Button.class,
                R.id.canbut, Button.class, R.id.listbut, Button.class);
        layout(R.layout.mynotelist, R.id.recyclervw, RecyclerView.class, R.id.subCbut, Button.class, R.id.newbut, Button.class);
        // plyText and nxtBut are the field and button that DevotionalTest's search dialog uses.
        layout(R.layout.create_plyl, R.id.plyText, TextView.class, R.id.nxtBut, Button.class, R.id.canBut, View.class);
        layout(R.layout.dialog, R.id.bno, TextView.class, R.id.bhd, TextView.class, R.id.subCbut, Button.class);
        layout(R.layout.buy_page, R.id.upgBut, Button.class, R.id.pkBut, View.class, R.id.buyInfo, TextView.class);
        layout(R.layout.activity_sub_status,
                R.id.atv, TextView.class, R.id.sstv, TextView.class, R.id.setv, TextView.class,
                R.id.can_sub_txt, TextView.class, R.id.upgBut, Button.class);
        layout(R.layout.activity_email_password_login,
                R.id.username, TextInputEditText.class, R.id.password, TextInputEditText.class,
                R.id.name, TextInputEditText.class, R.id.cardView, CardView.class, R.id.notfTv, TextView.class,
                R.id.createTv, TextView.class, R.id.sendBut, Button.class, R.id.txtLayoutName, View.class);
        // loginButton here is the button FirstStartTest waits on and clicks during setup.
        layout(R.layout.activity_setup,
                R.id.unzct, CheckedTextView.class, R.id.undct, CheckedTextView.class, R.id.unict, CheckedTextView.class,
                R.id.wait, TextView.class, R.id.prgBar, ProgressBar.class, R.id.loginButton, Button.class,
                R.id.cantw, View.class);
        layout(R.layout.no_view, R.id.cardView, CardView.class, R.id.no, TextView.class);
        layout(R.layout.verse_view,
                R.id.cardView, CardView.class, R.id.vLinlyout, LinearLayout.class, R.id.verScrollVw, View.class,
                R.id.bverse, TextView.class, R.id.btext, TextView.class, R.id.amp, TextView.class,
                R.id.esv, TextView.class, R.id.kjv, TextView.class, R.id.nkjv, TextView.class,
                R.id.msb, TextView.class, R.id.niv, TextView.class, R.id.nlt, TextView.class,
                R.id.fav, ImageView.class, R.id.cmm, ImageView.class, R.id.sec, ImageView.class,
                R.id.shr, ImageView.class, R.id.dia, ImageView.class, R.id.inf, ImageView.class,
                R.id.nall, TextView.class, R.id.hgl, View.class, R.id.copy, View.class, R.id.optnsLyOut, View.class);
        // A framework id, android.R.id.text1, is looked up the same way as an app id.
        layout(R.layout.multi_lingual_text_layout, android.R.id.text1, TextView.class);
        layout(R.layout.bkm_view, R.id.dt, TextView.class, R.id.dtxt, TextView.class);
        // Id 0 makes check test the inflated root itself, which must be a TextView.
        layout(R.layout.my_drop_down_list_item, 0, TextView.class);
        layout(R.layout.fragment_langs,
                R.id.volume_list, ListView.class, R.id.volume_search, EditText.class,
                R.id.progressContainer, LinearLayout.class);
        layout(R.layout.fragment_volume,
                R.id.volume_list, ListView.class, R.id.volume_search, EditText.class,
                R.id.progressContainer, LinearLayout.class);
        layout(R.layout.fragment_audio, R.id.mediaview, PlayerView.class, R.id.progressContainer, LinearLayout.class);
        // Besides being inflated, this layout and hs_layout are applied as RemoteViews in
        // checkRemoteViews, which reuses these same entries.
        layout(R.layout.bible_read_notf_layout_small,
                R.id.layout, View.class, R.id.title, TextView.class, R.id.mprev, View.class, R.id.mpause, View.class,
                R.id.mresume, View.class, R.id.mnext, View.class, R.id.mstop, View.class);
        layout(R.layout.hs_layout,
                R.id.hsLayout, View.class, R.id.bTxt, TextView.class, R.id.bShare, View.class, R.id.bSet, View.class);
    }

    /** The NavigationView header, read by MainActivity through getHeaderView(0). */
    private static final Object[] NAV_HEADER = {
            R.id.uname, TextView.class, R.id.uemail, TextView.class, R.id.loglink, TextView.class,
            R.id.upix, CircleImageView.class};

    @Test
    public void everyLayoutInflatesWithTheIdsAndTypesTheCodeExpects() {
        // A set-up AppCompatActivity supplies the context, theme and resources the inflater works
        // with.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The parent only lets the root resolve its layout params; with attachToRoot false nothing
        // is added to it, so one FrameLayout serves every layout.
        FrameLayout parent = new FrameLayout(activity);
        // Problems are collected rather than asserted one by one, so a single run lists every
        // broken layout.
        List<String> failures = new ArrayList<>();
        for (Map.Entry<Integer, Object[]> entry : LAYOUTS.entrySet()) {
            // The layout's entry name is resolved first so even an inflate failure can be named in
            // its message.
            String name = activity.getResources().getResourceEntryName(entry.getKey());
            View root;
            try {
                // A RuntimeException, such as an inflate error, is recorded and the loop moves on
                // to the next layout.
                root = inflater.inflate(entry.getKey(), parent, false);
            } catch (RuntimeException e) {
                failures.add(name + ": inflate failed: " + e);
                continue;
            }
            check(failures, name, root, entry.getValue());
            // The header check needs nav_view to really be a NavigationView; if it is not, check
            // has already recorded that type failure.
            if (entry.getKey() == R.layout.activity_main && root.findViewById(R.id.nav_view) instanceof NavigationView) {
                NavigationView nav = root.findViewById(R.id.nav_view);
                // getHeaderView(0) is only called once a header exists; having none counts as a
                // failure of its own.
                if (nav.getHeaderCount() == 0) {
                    failures.add(name + ": nav_view has no header view");
                } else {
                    check(failures, name + " nav header", nav.getHeaderView(0), NAV_HEADER);
                }
            }
        }
        // Remote views are checked after the plain layouts and add to the same list.
        checkRemoteViews(activity, parent, failures);
        // The message starts with the count and puts each problem on its own line; the assertion
        // passes only when there are none.
        assertTrue(failures.size() + " problem(s):\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** The notification and widget layouts as the services fill them in. */
    private void checkRemoteViews(AppCompatActivity activity, FrameLayout parent, List<String> failures) {
        String pkg = activity.getPackageName();
        // One PendingIntent is shared by every click target, since applying the views never sends
        // it.
        PendingIntent intent = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        RemoteViews notification = new RemoteViews(pkg, R.layout.bible_read_notf_layout_small);
        // setInt and setFloat name a setter by string, which runs by reflection only when the
        // views are applied, so a wrong method name or target type shows up as an apply failure.
        notification.setInt(R.id.layout, "setBackgroundColor", Color.BLUE);
        notification.setTextViewText(R.id.title, "John 3:16");
        for (int id : new int[]{R.id.mprev, R.id.mpause, R.id.mresume, R.id.mnext, R.id.mstop}) {
            notification.setOnClickPendingIntent(id, intent);
        }
        // Hiding mresume still leaves it findable, because findViewById finds views whatever their
        // visibility.
        notification.setViewVisibility(R.id.mresume, View.GONE);
        RemoteViews widget = new RemoteViews(pkg, R.layout.hs_layout);
        widget.setTextViewText(R.id.bTxt, "John 3:16");
        // Calls TextView.setTextSize(float) on bTxt, so bTxt must be a TextView for apply to
        // succeed.
        widget.setFloat(R.id.bTxt, "setTextSize", 18f);
        widget.setTextColor(R.id.bTxt, Color.RED);
        for (int id : new int[]{R.id.bTxt, R.id.bShare, R.id.bSet, R.id.hsLayout}) {
            widget.setOnClickPendingIntent(id, intent);
        }
        for (RemoteViews views : new RemoteViews[]{notification, widget}) {
            // Names the failure after the layout the RemoteViews was built with.
            String name = "RemoteViews " + activity.getResources().getResourceEntryName(views.getLayoutId());
            try {
                // apply inflates the layout and replays every recorded call, and the result is
                // checked against the same id and type pairs LAYOUTS holds for that layout.
                check(failures, name, views.apply(activity, parent), LAYOUTS.get(views.getLayoutId()));
            } catch (RuntimeException e) {
                // Reflection errors from apply come out as RemoteViews.ActionException, a
                // RuntimeException, so they are recorded here.
                failures.add(name + ": apply failed: " + e);
            }
        }
    }

    private static void check(List<String> failures, String name, View root, Object[] idsAndTypes) {
        // Steps two at a time: even slots hold the id and odd slots the expected type.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            // The casts assume a well-formed entry; a wrong element type throws outside any try
            // and errors the whole test.
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            // Id 0 selects the root; any other id is searched for in the root and its descendants.
            View view = id == 0 ? root : root.findViewById(id);
            String idName = id == 0 ? "<root>" : root.getResources().getResourceEntryName(id);
            // A missing view and a view of the wrong class are reported separately.
            if (view == null) {
                failures.add(name + ": no view with id " + idName);
            } else if (!type.isInstance(view)) {
                // isInstance accepts subclasses, so View.class matches any view and an expected
                // type is met by any class derived from it.
                failures.add(name + ": " + idName + " is " + view.getClass().getName() + ", code expects " + type.getName());
            }
        }
    }
}
