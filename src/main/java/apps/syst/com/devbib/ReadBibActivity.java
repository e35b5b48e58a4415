/*
 * Shows one Bible chapter at a time from the local SQLite database in a vertical RecyclerView,
 * with floating buttons for previous and next chapter, a read-history popup, highlighted-verse
 * lookup by color, and a grid RecyclerView for picking a book, chapter or verse.
 * bibleTask(String[]) is the central loader: it clears the verse adapter, queries bobsVerses,
 * fills the adapter through setCursor, and updates the static current book and chapter, the saved
 * position and the history list. Playback is handed to BibleReadingForegroundService through start
 * and stop intents. The service reports progress back by local broadcast, which is received only
 * between onResume and onPause and either scrolls the list or switches chapter. onCreate builds
 * the adapters that prepRead, run from onPostCreate, needs before it loads the first chapter.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BooksModel;
import apps.syst.com.devbib.Models.ChaptersModel;
import apps.syst.com.devbib.Models.VcModel;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.services.BibleReadingForegroundService;

import com.facebook.share.widget.ShareDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * One OnClickListener handles every floating button and header text view by switching on the view
 * id; the touch listener hooks return false so touches are never consumed here.
 */
public class ReadBibActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private LinearLayoutManager llmgr;
    private GridLayoutManager grdmgr;

    /**
     * Static so the history outlives a recreated activity within the same process; entries are
     * "bookId-chapterId" strings, newest at index 0, trimmed in bibleTask and persisted in
     * onPause.
     */
    private static final List<String> hisArrList = new ArrayList<>();
    /**
     * Intent extra keys read by the search branch of prepRead for book, chapter and verse.
     */
    public static String BKID = "_bkid_";
    public static String CHID = "_chid_";
    public static String VRID = "_vrid_";
    /**
     * Mirrors whether the floating button bar is showing; only the swipe helpers update it.
     */
    public static boolean fabLayVisible = true;

    private String bookIdString, chapterIdString;
    private RecyclerView recyclerView, vcRecyclerView;
    private LinearLayout adContainer;
    private VersesModel versesModel;
    private List<VersesModel> vData = new ArrayList<>();
    private List<VcModel> vcData = new ArrayList<>();
    private apps.syst.com.devbib.Models.ChaptersModel chaptersModel;
    private apps.syst.com.devbib.Models.BooksModel booksModel;
    public apps.syst.com.devbib.RecycleViewAdapter recycleAdapter;
    private apps.syst.com.devbib.VcRecyclerViewAdapter vcAdapter;
    private ActionMode mActionMode;
    private FloatingActionButton mFabOt, mFabNt, mFab;
    private AdView mAdView;
    private View fabLayView, vcframe;
    private static final int SWIPE_MIN_DIST = 80;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;
    /**
     * Static so getCurrentChapter works without an instance, letting the broadcast receiver
     * compare the service's chapter with the one on screen; totalChapters bounds the forward
     * button.
     */
    private static int currentChapter, totalChapters, currentBook;
    private TextView chTv, vrTv, vcHdTv;
    private Spinner chSpn, vrSpn;
    private ImageView hdImgV;
    private ClassUtils cls;
    private SwSqliteDb sql;
    private HorizontalScrollView hscrView;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private MenuItem rprMenu, ttsMenu;
    private View checkBoxView;
    /**
     * isFromSearch and vid are set together by prepRead's search branch and consumed once by the
     * next bibleTask, which scrolls to that verse and then resets both.
     */
    private boolean isFromSearch = false, isVoiceSpeaking = false;

    /**
     * voiceIndex is the verse position last reported by the playback service; a value above zero
     * makes the Text-to-Speech menu resume rather than start from the top.
     */
    private int voiceIndex = 0, vid;

    /**
     * dbr is the "<book name> <chapter>" label of the chapter on screen, and serviceDbr is the
     * label the service says it is reading; comparing the two decides whether to follow playback
     * or load the service's chapter.
     */
    private static String dbr, serviceDbr;

    private CountDownTimer cTimer = null, cTimerRight = null;

    private boolean isRemotePlaying;
    /**
     * State for the scrollSmooth hint animation, kept static and reached through the static
     * accessors from inside the timer task.
     */
    private static boolean scrollingLeft = false;
    private static int scrollAmount = 0;

    public static int getCurrentChapter() {
        return currentChapter;
    }

    /**
     * Static bridges like this one let anonymous listeners and other classes reach private members
     * when given the activity instance.
     */
    public static void startScrollSmooth(ReadBibActivity activity) {
        activity.scrollSmooth();
    }

    public static boolean isScrollingLeft() {
        return scrollingLeft;
    }

    /**
     * Setters in this group return the value just stored.
     */
    public static boolean setScrollingLeft(boolean scrollingLeft) {
        ReadBibActivity.scrollingLeft = scrollingLeft;
        return ReadBibActivity.scrollingLeft;
    }

    public static int getScrollAmount() {
        return scrollAmount;
    }

    public static int setScrollAmount(int scrollAmount) {
        ReadBibActivity.scrollAmount = scrollAmount;
        return ReadBibActivity.scrollAmount;
    }

    public static void bibleTaskByColor(ReadBibActivity activity, int color) {
        activity.bibleTask(color);
    }

    public static SwSqliteDb getSql(ReadBibActivity activity) {
        return activity.sql;
    }

    public static void selectListItem(ReadBibActivity activity, int position) {
        activity.onListItemSelect(position);
    }

    public static void scrollHorizontally(ReadBibActivity activity, char direction) {
        activity.scrollHorizontal(direction);
    }

    public static ClassUtils getClassUtils(ReadBibActivity activity) {
        return activity.cls;
    }

    public static VcRecyclerViewAdapter getVcAdapter(ReadBibActivity activity) {
        return activity.vcAdapter;
    }

    public static ChaptersModel getChaptersModel(ReadBibActivity activity) {
        return activity.chaptersModel;
    }

    public static BooksModel getBooksModel(ReadBibActivity activity) {
        return activity.booksModel;
    }

    public static void loadChapter(ReadBibActivity activity, String[] arg) {
        activity.bibleTask(arg);
    }

    /**
     * Handles progress broadcasts from the playback service. It records the spoken index and
     * speaking flag, swaps the FAB icon between close and play, and then either follows playback
     * in the current chapter or loads the chapter the service is reading.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extras are absent, the index defaults to 0 and speaking defaults to true.
            setVoiceIndex(ReadBibActivity.this, intent.getIntExtra("_voi_index_", 0));
            setVoiceSpeaking(ReadBibActivity.this, intent.getBooleanExtra("_voi_on_", true));
            if (isVoiceSpeaking(ReadBibActivity.this)) {
                getFab(ReadBibActivity.this).setImageResource(R.drawable.ic_close_black_36dp);
            } else {
                getFab(ReadBibActivity.this).setImageResource(R.drawable.ic_play_circle_filled_black_36dp);
            }
            setServiceDbr(intent.getStringExtra("_voice_dbr_"));
            // The chapter labels are compared without regard to case; when they match, the service
            // is reading the chapter on screen.
            if (getDbr().equalsIgnoreCase(getServiceDbr())) {
                if (!isRemotePlaying(ReadBibActivity.this)) {
                    // For spoken playback, the list jumps to the verse being read; the scroll is
                    // posted to the UI thread.
                    runOnUiThread(() -> getRecyclerView(ReadBibActivity.this).smoothScrollToPosition(getVoiceIndex(ReadBibActivity.this)));
                } else {
                    // For remote playback, the list creeps down in small steps instead. A reported
                    // value of 30 scrolls 7 pixels, 33 scrolls 4, and 0 or less does not scroll.
                    int yPos = intent.getIntExtra(BibleReadingForegroundService.CUR_PER, 0);
                    if (yPos > 0)
                        runOnUiThread(() -> getRecyclerView(ReadBibActivity.this).smoothScrollBy(0, yPos % 10 == 0 ? 7 : 4));
                }
            } else {
                // The service's book and chapter both default to 1 when the extras are missing.
                int bookId = intent.getIntExtra(BibleReadingForegroundService.BOOK_ID, 1);
                int chapterId = intent.getIntExtra(BibleReadingForegroundService.CHAPTER_ID, 1);
                // The reload is keyed on the chapter number alone.
                if (getCurrentChapter() != chapterId) {
                    loadChapter(ReadBibActivity.this, new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
                }
            }
            // Stored after the branches, so the scroll choice above used the remote flag from the
            // previous broadcast.
            setRemotePlaying(ReadBibActivity.this, intent.getBooleanExtra(BibleReadingForegroundService.REMOTE, false));
        }
    };

    /**
     * Toggles one row's selection and keeps the contextual action mode in step. The first
     * selection starts it with the stored user id (default ""), dropping to zero selections
     * finishes it, and the title shows the count, for example "2 selected". Errors are printed and
     * swallowed.
     */
    private void onListItemSelect(int position) {
        try {
            recycleAdapter.toggleSelection(position);
            boolean hasCheckedItems = recycleAdapter.getSelectedCount() > 0;
            if (hasCheckedItems && mActionMode == null)
                // there are some selected items, start the actionMode
                mActionMode = startSupportActionMode(new ToolbarActionModeCallback(this, recycleAdapter, vData, false,
                        ClassUtils.getSharedPref(this).getString("_log_userid_", "")));
            else if (!hasCheckedItems && mActionMode != null)
                // there no selected items, finish the actionMode
                mActionMode.finish();

            if (mActionMode != null)
                mActionMode.setTitle(String.valueOf(recycleAdapter
                        .getSelectedCount()) + " selected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getServiceDbr() {
        return serviceDbr;
    }

    public static String setServiceDbr(String serviceDbr) {
        ReadBibActivity.serviceDbr = serviceDbr;
        return ReadBibActivity.serviceDbr;
    }

    public static String getDbr() {
        return dbr;
    }

    /**
     * Returning false leaves every touch on the verse list to the RecyclerView and its item touch
     * listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Builds the "Don't show this again" checkbox placed in the Text-to-Speech dialog. Checking it
     * saves "_dtts_chk_", which onContextItemSelected reads to skip the dialog. It must run before
     * onCreate builds the dialog, because the dialog takes checkBoxView.
     */
    public void setUpChkBox() {
        checkBoxView = View.inflate(ReadBibActivity.this, R.layout.checkbox, null);
        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> cls.saveBoolSharedPref("_dtts_chk_", isChecked));
        checkBox.setText("Don't show this again");
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
     * views.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ignored) {
        }
    }

    /*
     * Delete checked list_row items
     */
    public void deleteRows() {
        // Walks the selected keys from the highest index down, so removing one row does not shift
        // the positions of the rows still to be removed. For example, with rows 2 and 5 selected,
        // row 5 goes first and then row 2. mActionMode must be non-null when this runs.
        SparseBooleanArray selected = recycleAdapter.getSelectedIds();
        // Captura todos os selecionados e os deleta
        for (int i = (selected.size() - 1); i >= 0; i--)
            if (selected.valueAt(i)) {
                vData.remove(selected.keyAt(i));
                recycleAdapter.notifyDataSetChanged();
            }

        mActionMode.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 returns from comment editing. The edited row's position is read from the
        // "_com_clicked_int_" preference (default -1), and that row gets the new comment text and
        // is redrawn.
        if (resultCode == RESULT_OK && requestCode == 101) {
            boolean isComChanged = data.getBooleanExtra("isComChanged", false);
            if (isComChanged) {
                VersesModel versesModel = recycleAdapter.get(ClassUtils.getSharedPref(ReadBibActivity.this).getInt("_com_clicked_int_", -1));
                versesModel.setComment(data.getStringExtra("ComChanged"));
                recycleAdapter.update(ClassUtils.getSharedPref(ReadBibActivity.this)
                        .getInt("_com_clicked_int_", -1), versesModel);
                recycleAdapter.notifyItemChanged(ClassUtils.getSharedPref(ReadBibActivity.this)
                        .getInt("_com_clicked_int_", -1));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the one-time tap-target tutorial on the floating button bar. The preference defaults to
     * true, meaning not yet shown, and is set to false when the sequence finishes. Any error also
     * sets it to false, so the tutorial is not retried.
     */
    private void appTut() {
        try {
            // The main FAB is shown first so the bar the tutorial points at is visible.
            if (ClassUtils.getSharedPref(this).getBoolean("app_tut_done_rbib_", true)) {
                if (!mFab.isShown())
                    mFab.show();

                new TapTargetSequence(this)
                        .targets(
                                TapTarget.forView(findViewById(R.id.fabLay), "Option Layout", "Swipe Left to show and Swipe Right to hide")
                                        .transparentTarget(true))
                        .continueOnCancel(true)
                        .listener(new TapTargetSequence.Listener() {
                            // This listener will tell us when interesting(tm) events happen in regards
                            // to the sequence
                            @Override
                            public void onSequenceFinish() {
                                getClassUtils(ReadBibActivity.this).saveBoolSharedPref("app_tut_done_rbib_", false);
                            }

                            @Override
                            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            }

                            @Override
                            public void onSequenceCanceled(TapTarget lastTarget) {
                            }
                        }).start();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
            cls.saveBoolSharedPref("app_tut_done_rbib_", false);
        }
    }

    /**
     * Lists every highlighted verse of one color across all books. Rows come back by vid
     * descending and setCursor inserts each at the front, so the list ends up ascending. The
     * current book, chapter and dbr label are left unchanged.
     */
    private void bibleTask(int color) {
        try {
            recycleAdapter.delete();
            recyclerView.removeAllViewsInLayout();
            SQLiteDatabase db = sql.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM bobsVerses WHERE bgcolor=? AND isBg=1 ORDER BY vid DESC",
                    new String[]{"" + color});
            setCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * arg[0] is the book id and arg[1] the chapter number, both as numeric strings; parseInt
     * throws on anything else. The adapter is cleared before the query so the new rows replace the
     * old ones rather than joining them.
     */
    private void bibleTask(String[] arg) {
        recycleAdapter.delete();
        recyclerView.removeAllViewsInLayout();
        ClassUtils.showLogger("bibleTask()" + "   BkId: " + arg[0] + "   ChId: " + arg[1]);
        // The label is built before playback or a broadcast can need it; the receiver compares it
        // with serviceDbr and play sends it to the service.
        dbr = sql.getBookName(arg[0]) + " " + arg[1];
        SQLiteDatabase db = sql.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT * FROM bobsVerses WHERE bid=? AND cid=? ORDER BY vid DESC",
                new String[]{arg[0], arg[1]});
        setCursor(cursor);
        int bid = Integer.parseInt(arg[0]);
        int cid = Integer.parseInt(arg[1]);
        currentBook = bid;
        currentChapter = cid;
        // totalChapters bounds the forward button in onClick.
        totalChapters = sql.getChaptsNum("" + bid);

        // Saved so a plain launch reopens this book and chapter through prepRead's default branch.
        cls.saveIntSharedPref("_bkspn_", bid);
        cls.saveIntSharedPref("_chspn_", cid);

        // The history grows at the front only when the new entry differs from the head; older
        // duplicates remain. Once the list passes 20 entries, index 20 is dropped before adding,
        // so it holds at most 21. For example, with 21 entries, loading a new chapter removes the
        // last one, giving 20, and adds the new one at the front, giving 21 again.
        if (hisArrList.size() <= 20) {
            try {
                if (hisArrList.size() == 0)
                    hisArrList.add(bid + "-" + cid);
                else if (!hisArrList.get(0).equals(bid + "-" + cid))
                    hisArrList.add(0, bid + "-" + cid);
            } catch (Exception e) {
                hisArrList.add(0, bid + "-" + cid);
            }
        } else {
            hisArrList.remove(20);
            if (!hisArrList.get(0).equals(bid + "-" + cid))
                hisArrList.add(0, bid + "-" + cid);
        }

        // A search result for verse 5 scrolls to position 4, since rows are in verse order from 0.
        // Resetting vid and the flag keeps later loads from scrolling.
        if (isFromSearch) {
            recyclerView.scrollToPosition(vid - 1);
            vid = 0;
            isFromSearch = false;
        }
        bookIdString = arg[0];
        chapterIdString = arg[1];
    }

    /**
     * Returns the strings "1" through "l": the array index is taken before ++i runs, so numbers[0]
     * becomes "1". For example, l = 3 gives ["1","2","3"], and l = 0 gives an empty array.
     */
    private String[] getBibleNum(int l) {
        String[] numbers = new String[l];
        for (int i = 0; i < l; )
            numbers[i] = "" + (++i);

        return numbers;
    }

    public static RecyclerView getRecyclerView(ReadBibActivity activity) {
        return activity.recyclerView;
    }

    public static View getFabLayView(ReadBibActivity activity) {
        return activity.fabLayView;
    }

    public static FloatingActionButton getFab(ReadBibActivity activity) {
        return activity.mFab;
    }

    /**
     * Shows the floating button bar with a slide-in animation, but only if it is currently hidden.
     */
    private void onLeftSwipe() {
        if (fabLayView != null && !fabLayView.isShown()) {
            fabLayView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pull_in_right));
            fabLayView.setVisibility(View.VISIBLE);
            fabLayVisible = true;
        }
    }

    /**
     * Hides the floating button bar with a slide-out animation, but only if it is showing.
     */
    private void onRightSwipe() {
        if (fabLayView != null && fabLayView.isShown()) {
            fabLayView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
            fabLayView.setVisibility(View.GONE);
            fabLayVisible = false;
        }
    }

    /**
     * Builds a new history popup on each call. A red "Read History" header is followed by one row
     * per history entry, with "bookId-chapterId" turned into "<book short name> <chapter>".
     */
    private PopupWindow popupHisWindow() {
        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        List<String> list = new ArrayList<>();

        // the drop down list is a list view
        ListView listViewHis = new ListView(this);

        TextView tv = new TextView(this);
        tv.setText("Read History");
        tv.setBackgroundColor(Color.RED);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(22f);
        tv.setPadding(4, 4, 4, 4);

        listViewHis.addHeaderView(tv);

        if (hisArrList.size() > 0)
            for (String bkChId : hisArrList) {
                // Each history entry must contain '-', with the book id before it and the chapter
                // after it.
                String[] bkChIdArr = bkChId.split("-");
                list.add(sql.getBookOsisName(bkChIdArr[0]) + " " + bkChIdArr[1]);
            }

        listViewHis.setAdapter(new ArrayAdapter<>(this, R.layout.my_drop_down_list_item, list));

        // set the item click listener
        listViewHis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long last) {
                try {
                    // The row text is parsed back by splitting on spaces: the first token is the
                    // book short name, mapped back to an id, and the second is the chapter. Any
                    // failure is logged and shown as a toast.
                    String hisText = adapterView.getItemAtPosition(position).toString().trim();
                    String[] bkOsis_chID = hisText.split(" ");
                    String bkID = sql.getBookId(bkOsis_chID[0]);

                    getBooksModel(ReadBibActivity.this).setBookID(bkID);
                    loadChapter(ReadBibActivity.this, new String[]{bkID, bkOsis_chID[1]});
                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                    getClassUtils(ReadBibActivity.this).showToast("Oops. Error...");
                }

                // dismiss the pop up
                popupWindow.dismiss();
            }
        });

        // some other visual settings for popup window
        popupWindow.setFocusable(true);
        // Width and height are fixed pixel sizes, not dp.
        popupWindow.setWidth(350);
        popupWindow.setHeight(500);

        // set the list view as pop up window content
        popupWindow.setContentView(listViewHis);

        return popupWindow;
    }

    @Override
    public void onClick(final View v) {
        try {
            getClassUtils(this).clickSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (v.getId()) {
            case R.id.fabhs:
                try {
                    findViewById(R.id.fabhs).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                    popupHisWindow().showAtLocation(mFabNt, Gravity.CENTER, 0, 0);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fabbk:
                try {
                    findViewById(R.id.fabbk).startAnimation(AnimationUtils.loadAnimation(ReadBibActivity.this, R.anim.shake));
                    // Previous chapter, stopping at chapter 1; it never moves into another book.
                    if (currentChapter > 1)
                        bibleTask(new String[]{currentBook + "", (currentChapter - 1) + ""});
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fabfw:
                try {
                    findViewById(R.id.fabfw).startAnimation(AnimationUtils.loadAnimation(ReadBibActivity.this, R.anim.shake));
                    // Next chapter, bounded by the chapter count that bibleTask stored. For
                    // example, at chapter 50 of a 50-chapter book, nothing happens.
                    if (currentChapter < totalChapters)
                        bibleTask(new String[]{currentBook + "", (currentChapter + 1) + ""});
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fabhl:
                try {
                    // Opens a color picker over the highlight palette; picking a color replaces
                    // the verse list with verses highlighted in that color.
                    ColorPicker highLightPop = new ColorPicker(this);
                    highLightPop.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                        @Override
                        public void onChooseColor(int position, int color) {
                            // Only a non-negative position triggers the lookup.
                            if (position >= 0)
                                bibleTaskByColor(ReadBibActivity.this, color);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    highLightPop.setColors(ClassUtils.customColorList);
                    highLightPop.setRoundColorButton(true);
                    highLightPop.setTitle("View Highlighted Verses");
                    highLightPop.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fab:
                try {
                    findViewById(R.id.fab).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                    // While playback is running, the FAB offers pause or stop. Otherwise it
                    // long-clicks itself, which opens the context menu registered on it in
                    // onCreate.
                    if (isVoiceSpeaking) {
                        new AlertDialog.Builder(ReadBibActivity.this)
                                .setTitle("Information")
                                .setMessage("You are listening to " + serviceDbr + ". What do you want?")
                                .setPositiveButton("PAUSE", (dialog, which) -> {
                                    pause();

                                }).setNeutralButton("STOP", (dialog, which) -> {
                            stop();

                        }).create().show();
                    } else {
                        mFab.performLongClick();
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fabot:
                try {
                    findViewById(R.id.fabot).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                    // The testament word is matched against the testa column in setBooks.
                    setBooks("Old");
                    if (vcframe != null)
                        vcframe.setVisibility(View.VISIBLE);
                    if (vcHdTv == null)
                        vcHdTv = findViewById(R.id.hd);

                    // Each grid opener shows the grid, sets its heading and hides the floating
                    // bar; the close button reverses this.
                    vcHdTv.setText("Old Testament");
                    if (fabLayView != null)
                        fabLayView.setVisibility(View.GONE);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.fabnt:
                try {
                    findViewById(R.id.fabnt).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                    setBooks("New");
                    if (vcframe != null)
                        vcframe.setVisibility(View.VISIBLE);
                    if (vcHdTv == null)
                        vcHdTv = findViewById(R.id.hd);
                    vcHdTv.setText("New Testament");

                    if (fabLayView != null)
                        fabLayView.setVisibility(View.GONE);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.chtv:
                try {
                    // The chapter grid uses the book held in booksModel, while the verse grid uses
                    // the static current book and chapter.
                    setNumbers(true, sql.getChaptsNum(booksModel.getBookID()));
                    if (vcframe != null)
                        vcframe.setVisibility(View.VISIBLE);
                    if (vcHdTv == null)
                        vcHdTv = findViewById(R.id.hd);

                    vcHdTv.setText(getString(R.string.chapter));

                    if (fabLayView != null)
                        fabLayView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vrtv:
                try {
                    setNumbers(false, sql.getChaptVersesNum("" + currentBook, "" + currentChapter));
                    if (vcframe != null)
                        vcframe.setVisibility(View.VISIBLE);
                    if (vcHdTv == null)
                        vcHdTv = findViewById(R.id.hd);
                    vcHdTv.setText(getString(R.string.verse));
                    if (fabLayView != null)
                        fabLayView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.close:
                try {
                    if (vcframe != null)
                        vcframe.setVisibility(View.GONE);

                    if (fabLayView != null)
                        fabLayView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.wrtv:
                try {
                    // Opens the notes list as a dialog fragment.
                    MyNoteListDialogFragment myNoteListDialogFragment = new MyNoteListDialogFragment();
                    myNoteListDialogFragment.show(getSupportFragmentManager(), myNoteListDialogFragment.getTag());

                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }

                break;
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Menu items are told apart by their title text, which must match the strings added in
        // onCreateContextMenu, because both items share the same id.
        if (item.getTitle().equals("Text-to-Speech")) {
            // If the service is already reading this chapter, the tap pauses it. If it is reading
            // another chapter, a dialog offers to stop it or switch to this one.
            if (isVoiceSpeaking) {
                if (serviceDbr.equals(dbr)) {
                    pause();
                } else {
                    new AlertDialog.Builder(ReadBibActivity.this)
                            .setTitle("Information")
                            .setMessage("You are listening to " + serviceDbr + ". What do you want?")
                            .setNeutralButton("STOP", (dialog, which) -> {
                                stop();
                            })
                            .setPositiveButton("PLAY THIS", (dialog, which) -> {
                                stopAndPlayThis();
                            }).create().show();

                }
            } else {
                // The settings hint dialog is shown unless the user ticked its opt-out box.
                if (!ClassUtils.getSharedPref(this).getBoolean("_dtts_chk_", false))
                    alertDialog.show();

                // A spoken index above zero means an earlier playback paused part way, so it
                // resumes instead of restarting.
                if (voiceIndex > 0)
                    resume();
                else
                    play();
            }
        }

        if (item.getTitle().equals("Remote Player")) {
            // Remote playback needs a network connection; without one, only a snackbar is shown.
            if (cls.isNetworkAvailable()) {
                if (isVoiceSpeaking) {
                    if (serviceDbr.equals(dbr)) {
                        pause();
                    } else {
                        new AlertDialog.Builder(ReadBibActivity.this)
                                .setTitle("Information")
                                .setMessage("You are listening to " + serviceDbr + ". What do you want?")
                                .setNeutralButton("STOP", (dialog, which) -> {
                                    stop();
                                })
                                .setPositiveButton("PLAY THIS", (dialog, which) -> {
                                    stopAndPlayThis();

                                }).create().show();
                    }
                } else {
                    // The remote flag is set before play() so the play intent carries REMOTE =
                    // true.
                    if (isRemotePlaying)
                        resume();
                    else {
                        isRemotePlaying = true;
                        play();
                    }
                }
            } else {
                cls.showSnack("Internet Connection Required!!!", mFab);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns the stopService result, which is true only if a matching service was running.
     */
    private boolean stop() {
        return stopService(new Intent(this, BibleReadingForegroundService.class));
    }

    /**
     * After a successful stop, the new chapter starts one second later, giving the old service
     * time to shut down. If nothing was running, nothing starts.
     */
    private void stopAndPlayThis() {
        if (stop()) {
            new Handler().postDelayed(() -> play(), 1000);
        }
    }

    /**
     * Pause and resume are sent as actions to the same service through startService, not as
     * separate bindings.
     */
    private void pause() {
        Intent pauseIntent = new Intent(this, BibleReadingForegroundService.class);
        pauseIntent.setAction(BibleReadingForegroundService.PAUSE_ACTION);
        startService(pauseIntent);
    }

    private void resume() {
        Intent resumeIntent = new Intent(this, BibleReadingForegroundService.class);
        resumeIntent.setAction(BibleReadingForegroundService.RESUME_ACTION);
        startService(resumeIntent);
    }

    /**
     * Sends the chapter label, chapter, book, remote flag and the adapter's current verse list to
     * the service. The Serializable cast requires the list's runtime class to implement
     * Serializable.
     */
    private void play() {
        vData = recycleAdapter.getAll();

        Intent playIntent = new Intent(this, BibleReadingForegroundService.class);
        playIntent.putExtra(BibleReadingForegroundService.BIBLE_TEXT, dbr);
        playIntent.setAction(BibleReadingForegroundService.PLAY_ACTION);
        playIntent.putExtra(BibleReadingForegroundService.CHAPTER_ID, currentChapter);
        playIntent.putExtra(BibleReadingForegroundService.BOOK_ID, currentBook);
        playIntent.putExtra(BibleReadingForegroundService.REMOTE, isRemotePlaying);
        Bundle b = new Bundle();
        b.putSerializable(BibleReadingForegroundService.LIST_KEY, (Serializable) vData);

        playIntent.putExtras(b);
        startService(playIntent);
    }

    /**
     * Fills the grid with books. "both", matched without regard to case, lists every book sorted
     * by name. Any other value filters on the testa column and sorts by bid as a number, so book
     * 10 follows book 9 instead of following book 1 as text order would.
     */
    private void setBooks(String testament) {
        try {
            vcAdapter.delete();

            SQLiteDatabase db = SwSqliteDb.getInstance(this).getReadableDatabase();
            Cursor cursor;
            if (!testament.equalsIgnoreCase("both")) {
                cursor = db.rawQuery("SELECT * FROM bobs WHERE testa=?  ORDER BY  cast( bid as real)  ASC",
                        new String[]{testament});
            } else {
                cursor = db.rawQuery("SELECT * FROM bobs  ORDER BY bkname ASC", null);
            }

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int loc = 0;
                    do {
                        VcModel vcModel = new VcModel();
                        vcModel.setBook(true);
                        vcModel.setBookId(cursor.getString(cursor.getColumnIndex("bid")));
                        vcModel.setBookName(cursor.getString(cursor.getColumnIndex("oname")));

                        // The running index appends rows in cursor order.
                        vcAdapter.insert(loc, vcModel);
                        loc++;

                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    public static LinearLayoutManager getLinearLayoutManager(ReadBibActivity activity) {
        return activity.llmgr;
    }

    public static LinearLayout getAdContainer(ReadBibActivity activity) {
        return activity.adContainer;
    }

    public static VersesModel getVersesModel(ReadBibActivity activity) {
        return activity.versesModel;
    }

    public static View getVcFrame(ReadBibActivity activity) {
        return activity.vcframe;
    }

    /**
     * Fills the grid with the numbers 1 to l as chapter or verse cells; l of 0 or less leaves the
     * grid empty.
     */
    private void setNumbers(boolean forChapt, int l) {
        vcAdapter.delete();

        for (int i = 1; i <= l; i++) {
            VcModel vcModel = new VcModel();

            if (forChapt) {
                vcModel.setChapter(true);
                vcModel.setChapterNum("" + i);
            } else {
                vcModel.setVerse(true);
                vcModel.setVerseNum("" + i);
            }
            // Cell positions are number minus one, so the verse grid's position matches the verse
            // list's row position.
            vcAdapter.insert(i - 1, vcModel);
        }
    }

    /**
     * Turns each row of a bobsVerses cursor into a VersesModel. Each row is inserted at index 0,
     * so a cursor in vid-descending order fills the adapter in ascending order: vids 3, 2, 1
     * become [1, 2, 3]. An empty cursor shows the "no records" snackbar instead.
     */
    private void setCursor(Cursor cursor) {
        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        VersesModel versesModel = new VersesModel();
                        // The main verse text comes from the column named by the default Bible
                        // setting, while the other translation columns are read into their own
                        // fields.
                        versesModel.setVerseText(cursor.getString(cursor.getColumnIndex(ClassUtils._DEF_BIB_SET_)));
                        versesModel.setAmpVerseTxt(cursor.getString(cursor.getColumnIndex("amp_vtxt")));
                        versesModel.setKjvVerseTxt(cursor.getString(cursor.getColumnIndex("kjv_vtxt")));
                        versesModel.setNkjvVerseTxt(cursor.getString(cursor.getColumnIndex("nkjv_vtxt")));
                        versesModel.setNivVerseTxt(cursor.getString(cursor.getColumnIndex("niv_vtxt")));
                        versesModel.setEsvVerseTxt(cursor.getString(cursor.getColumnIndex("esv_vtxt")));
                        versesModel.setMsbVerseTxt(cursor.getString(cursor.getColumnIndex("msb_vtxt")));
                        versesModel.setNltVerseTxt(cursor.getString(cursor.getColumnIndex("nlt_vtxt")));
                        versesModel.setVerseNum(cursor.getString(cursor.getColumnIndex("vnum")));
                        versesModel.setChapterID(cursor.getString(cursor.getColumnIndex("cid")));
                        versesModel.setBookID(cursor.getString(cursor.getColumnIndex("bid")));
                        versesModel.setVerseID("" + cursor.getInt(cursor.getColumnIndex("vid")));
                        versesModel.setOsisRef(cursor.getString(cursor.getColumnIndex("oref")));
                        versesModel.setFav(cursor.getInt(cursor.getColumnIndex("isfav")));
                        versesModel.setComment(cursor.getString(cursor.getColumnIndex("com")));

                        // If reading the highlight columns throws, the verse is treated as not
                        // highlighted, with color 0 and isBg "0".
                        try {
                            versesModel.setIsBg(cursor.getString(cursor.getColumnIndex("isBg")));
                            versesModel.setBgColor(cursor.getInt(cursor.getColumnIndex("bgcolor")));
                        } catch (Exception e) {
                            versesModel.setBgColor(0);
                            versesModel.setIsBg("0");
                        }


                        recycleAdapter.insert(0, versesModel);

                    } while (cursor.moveToNext());

                    //Close cursor
                    cursor.close();
                }
            } else {
                cls.showSnack(getString(R.string.nrf), fabLayView);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /**
     * Both items take the anchor view's id, so onContextItemSelected relies on the titles to tell
     * them apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Play Chapter Using");
        ttsMenu = menu.add(0, v.getId(), 0, "Text-to-Speech");
        rprMenu = menu.add(0, v.getId(), 0, "Remote Player");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rbib, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The banner ad view is released before the activity is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.bsrc:
                intent = new Intent(this, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.bset:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);

                break;

            case R.id.bloc:
                intent = new Intent(this, LocateActivity.class);
                startActivity(intent);
                break;
        }
        // Each handled item still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregistered first, pairing with onResume, so no playback broadcasts arrive while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        try {

            // Persists up to the first 20 history entries as a comma-terminated string; for
            // example, ["3-4","1-1"] is saved as "3-4,1-1,".
            if (hisArrList.size() >= 1) {
                StringBuilder arrString = new StringBuilder();
                int loopCount = 0;
                for (String item : hisArrList) {
                    if (loopCount >= 20) {
                        break;
                    }
                    arrString.append(item + ",");
                    loopCount++;
                }
                cls.saveStrSharedPref("_bhis_", arrString.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

        // The countdown timer, if one was started, is cancelled when leaving the screen.
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Runs after onCreate, so the adapters and database helper already exist when prepRead
        // loads a chapter.
        super.onPostCreate(savedInstanceState);

        try {

            // The trailing comma written by onPause produces no extra entry when split. The saved
            // history, newest first, is restored only into an empty list (a new process).
            String[] hisArrListStr = ClassUtils.getSharedPref(this).getString("_bhis_", ",").split(",");
            if (hisArrList.isEmpty())
                for (String historyEntry : hisArrListStr)
                    hisArrList.add(historyEntry);

            cls.showAds(this);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

        prepRead();

    }

    /**
     * Chooses the first chapter to show. "loadbible" opens chapter 1 of the "bid" extra,
     * "searchbible" opens the BKID and CHID extras and remembers the VRID verse, and otherwise the
     * last saved book and chapter are used, defaulting to 1 and 1.
     */
    private void prepRead() {
        try {
            int bkid, chid;
            // With no extras, getExtras() returns null and the exception lands in the catch below,
            // which runs the same saved-position load. It also catches a failure in either of the
            // first two branches.
            if (getIntent().getExtras().getBoolean("loadbible", false)) {
                bkid = getIntent().getIntExtra("bid", 1);

                if (booksModel == null)
                    booksModel = new BooksModel();
                booksModel.setBookID("" + bkid);

                if (chaptersModel == null)
                    chaptersModel = new ChaptersModel();
                chaptersModel.setBookID("" + bkid);
                chaptersModel.setChapterID("1");
                bibleTask(new String[]{"" + bkid, "" + 1});
                ClassUtils.showLogger("LOADBIBLE: " + " " + bkid);
            } else if (getIntent().getExtras().getBoolean("searchbible", false)) {
                bkid = getIntent().getIntExtra(BKID, 1);
                chid = getIntent().getIntExtra(CHID, 1);
                vid = getIntent().getIntExtra(VRID, 1);

                isFromSearch = true;

                if (booksModel == null)
                    booksModel = new BooksModel();
                booksModel.setBookID("" + bkid);

                if (chaptersModel == null)
                    chaptersModel = new ChaptersModel();
                chaptersModel.setBookID("" + bkid);
                chaptersModel.setChapterID("" + chid);
                bibleTask(new String[]{"" + bkid, "" + chid});
                ClassUtils.showLogger("SEARCHBIBLE: " + " " + bkid);
            } else {
                ClassUtils.showLogger("ReadBib OnCreate()" + "  ");
                int b = ClassUtils.getSharedPref(this).getInt("_bkspn_", 1);
                int c = ClassUtils.getSharedPref(this).getInt("_chspn_", 1);

                if (booksModel == null)
                    booksModel = new BooksModel();
                booksModel.setBookID("" + b);

                if (chaptersModel == null)
                    chaptersModel = new ChaptersModel();
                chaptersModel.setBookID("" + b);
                chaptersModel.setChapterID("" + c);

                bibleTask(new String[]{"" + b, "" + c});
            }
        } catch (Exception ignore) {

            ClassUtils.showLogger("ReadBib OnCreate()" + "  ");
            int b = ClassUtils.getSharedPref(this).getInt("_bkspn_", 1);
            int c = ClassUtils.getSharedPref(this).getInt("_chspn_", 1);

            if (booksModel == null)
                booksModel = new BooksModel();
            booksModel.setBookID("" + b);

            if (chaptersModel == null)
                chaptersModel = new ChaptersModel();
            chaptersModel.setBookID("" + b);
            chaptersModel.setChapterID("" + c);

            bibleTask(new String[]{"" + b, "" + c});
        }

    }

    public static int getVoiceIndex(ReadBibActivity activity) {
        return activity.voiceIndex;
    }

    public static int setVoiceIndex(ReadBibActivity activity, int index) {
        activity.voiceIndex = index;
        return activity.voiceIndex;
    }

    public static boolean isVoiceSpeaking(ReadBibActivity activity) {
        return activity.isVoiceSpeaking;
    }

    public static boolean setVoiceSpeaking(ReadBibActivity activity, boolean speaking) {
        activity.isVoiceSpeaking = speaking;
        return activity.isVoiceSpeaking;
    }

    public static boolean isRemotePlaying(ReadBibActivity activity) {
        return activity.isRemotePlaying;
    }

    public static boolean setRemotePlaying(ReadBibActivity activity, boolean isRemotePlaying) {
        activity.isRemotePlaying = isRemotePlaying;
        return activity.isRemotePlaying;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Four seconds after resuming, the header bar plays its scroll hint while the counter
        // stays above zero. The counter starts at 5 and is saved one lower each time, so the hint
        // plays on at most five resumes, counted across app runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int countAnim = ClassUtils.getSharedPref(ReadBibActivity.this).getInt("_fabAnimCnt", 5);
                if (countAnim > 0) {
                    startScrollSmooth(ReadBibActivity.this);
                    getClassUtils(ReadBibActivity.this).saveIntSharedPref("_fabAnimCnt", countAnim - 1);
                }
            }
        }, 4000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the service's "_bible_reading_intent_" broadcasts until the matching
        // unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("_bible_reading_intent_"));
        // A set "isBibReset" preference forces the verse rows to redraw, for example after
        // settings changed.
        if (ClassUtils.getSharedPref(this).getBoolean("isBibReset", false) == true) {
            recycleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * After a 3-second delay, a Timer ticks every 85 ms and moves the header scroll view 5 pixels
     * at a time. It goes right until the tracked amount reaches the last child's right edge, then
     * back left until the amount falls to 0, and then cancels itself. With an edge at 400, that is
     * 80 ticks each way, about 6.8 seconds per leg. The scroll view needs at least one child.
     */
    private void scrollSmooth() {
        final HorizontalScrollView scrollView = hscrView;
        final View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);

        final Timer timer = new Timer("horizontalScrollViewTimer");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on their own thread, so each step is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isScrollingLeft()) {
                            scrollView.smoothScrollBy(5, 0);
                            setScrollAmount(getScrollAmount() + 5);
                            // scrollAmount counts the steps requested, not the view's real scroll
                            // position.
                            if (getScrollAmount() >= lastChild.getRight())
                                setScrollingLeft(true);
                        } else if (isScrollingLeft()) {
                            scrollView.smoothScrollBy(-5, 0);
                            setScrollAmount(getScrollAmount() - 5);

                            // The next hint starts scrolling right again.
                            if (getScrollAmount() <= 0) {
                                timer.cancel();
                                setScrollingLeft(false);
                            }
                        }
                    }
                });

            }
        }, 3000, 85);
    }

    /**
     * Posting waits for pending layout so fullScroll sees the final width; 'l' scrolls to the left
     * end and any other character to the right end.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void scrollHorizontal(char direction) {
        // Scroll fully to the left or right end
        hscrView.post(() -> hscrView.fullScroll(direction == 'l' ? View.FOCUS_LEFT : View.FOCUS_RIGHT));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        try {
            // Theme and night mode are applied before super.onCreate so they affect the views it
            // inflates. A failure here is logged and the default theme stays.
            setTheme(MainApplication.getInstance().getAppTheme(false));

            if (MainApplication.getInstance().isNightModeEnabled()) {
                getDelegate();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_bib_avtivity);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(true);

        cls = ClassUtils.getInstance(this);
        sql = SwSqliteDb.getInstance(this);

        recyclerView = findViewById(R.id.recyclerview);

        fabLayView = findViewById(R.id.fabLay);

        mFabOt = findViewById(R.id.fabot);
        mFabOt.setOnClickListener(this);

        mFabNt = findViewById(R.id.fabnt);
        mFabNt.setOnClickListener(this);

        mFab = findViewById(R.id.fab);
        // Registering for a context menu makes a long press, or the performLongClick in onClick,
        // open the "Play Chapter Using" menu.
        registerForContextMenu(mFab);
        mFab.setOnClickListener(this);


        findViewById(R.id.fabhs).setOnClickListener(this);

        findViewById(R.id.fabbk).setOnClickListener(this);

        findViewById(R.id.fabfw).setOnClickListener(this);

        findViewById(R.id.fabhl).setOnClickListener(this);

        hscrView = findViewById(R.id.hbd);

        adContainer = findViewById(R.id.banner_container);

        hdImgV = findViewById(R.id.close);
        hdImgV.setOnClickListener(this);
        vcHdTv = findViewById(R.id.hd);

        chTv = findViewById(R.id.chtv);
        chTv.setOnClickListener(this);
        vrTv = findViewById(R.id.vrtv);
        vrTv.setOnClickListener(this);

        findViewById(R.id.wrtv).setOnClickListener(this);

        vcframe = findViewById(R.id.vcframe);

        vcRecyclerView = findViewById(R.id.vcrecyclerview);
        vcRecyclerView.setHasFixedSize(true);
        vcAdapter = new VcRecyclerViewAdapter(vcData, this);
        vcRecyclerView.setAdapter(vcAdapter);
        // The book, chapter and verse grid has 5 columns.
        grdmgr = new GridLayoutManager(this, 5);
        vcRecyclerView.setLayoutManager(grdmgr);

        // The adapter wraps vData, the same list that play() later replaces with the adapter's
        // contents.
        recycleAdapter = new RecycleViewAdapter(vData, this, new ShareDialog(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(recycleAdapter);

        llmgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llmgr);

        cls.requestNewInterstitial();

        // The selected-versions list is filled once per process, keeping only the text before the
        // first underscore of each entry; for example, "x_y" gives "x".
        if (ClassUtils.verArrList.isEmpty()) {
            Set<String> selectedVersions = ClassUtils.getSharedPref(this).getStringSet("bselver", null);

            if (selectedVersions != null) {
                for (String ver : selectedVersions) {
                    ver = ver.split("_")[0];
                    ClassUtils.verArrList.add(ver);
                }
            }
        }

        // The "_vers_appv_" preference is split on '#', skipping empty pieces; for example,
        // "a#b##c" gives a, b and c.
        if (ClassUtils.appvArrList.isEmpty()) {
            String appvV = ClassUtils.getSharedPref(this).getString("_vers_appv_", "");

            if (!appvV.isEmpty()) {
                for (String ver : appvV.split("#")) {
                    if (ver != null) {
                        if (!ver.isEmpty())
                           ClassUtils.appvArrList.add(ver);
                    }
                }
            }
        }

        // Fresh models are created here, and prepRead fills in their ids afterwards.
        booksModel = new BooksModel();
        chaptersModel = new ChaptersModel();
        versesModel = new VersesModel();

        recyclerView.setOnTouchListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    // At the bottom of the list, where it cannot scroll further down, the banner
                    // is hidden; anywhere else it is shown.
                    if (!recyclerView.canScrollVertically(1)) {
                        ClassUtils.hideBannerAds(getAdContainer(ReadBibActivity.this));
                    } else {
                        ClassUtils.showBannerAds(getAdContainer(ReadBibActivity.this));
                    }
                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The action bar title follows the reference of the first visible verse; a null
                // model leaves the title unchanged.
                int firstVisiblePosition = getLinearLayoutManager(ReadBibActivity.this).findFirstVisibleItemPosition();
                VersesModel model = recycleAdapter.get(firstVisiblePosition);

                if (model != null) {
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(model.getOsisRef());
                }
            }
        });

        // On the verse list, a tap changes the selection only while an action mode is open, a long
        // press starts or extends the selection, and horizontal swipes scroll the header bar to
        // one end.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (getActionMode(ReadBibActivity.this) != null)
                    selectListItem(ReadBibActivity.this, position);
            }

            @Override
            public void onLongClick(View view, int position) {
                selectListItem(ReadBibActivity.this, position);
            }

            @Override
            public void onDoubleClick(View view, int position) {
                ClassUtils.showLogger("onDoubleClick()" + "\t clicked");
            }

            @Override
            public void onSwipeLeft() {
                scrollHorizontally(ReadBibActivity.this, 'l');
            }

            @Override
            public void onSwipeRight() {
                scrollHorizontally(ReadBibActivity.this, 'r');
            }
        }));

        // On the grid, a chapter cell loads that chapter of the current book and resets the verse
        // to 1. A verse cell scrolls the verse list to the same position. A book cell loads
        // chapter 1 of that book. In every case the grid is hidden and the floating bar shown
        // afterwards.
        vcRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                getClassUtils(ReadBibActivity.this).clickSound();
                VcModel vm = getVcAdapter(ReadBibActivity.this).get(position);
                try {
                    if (vm.isChapter()) {
                        getChaptersModel(ReadBibActivity.this).setChapterID(vm.getChapterNum());
                        loadChapter(ReadBibActivity.this, new String[]{getBooksModel(ReadBibActivity.this).getBookID(), getChaptersModel(ReadBibActivity.this).getChapterID()});
                        getVersesModel(ReadBibActivity.this).setBookID(getBooksModel(ReadBibActivity.this).getBookID());
                        getVersesModel(ReadBibActivity.this).setChapterID(getChaptersModel(ReadBibActivity.this).getChapterID());
                        getVersesModel(ReadBibActivity.this).setVerseNum("1");
                        getVcFrame(ReadBibActivity.this).startAnimation(AnimationUtils.loadAnimation(ReadBibActivity.this, android.R.anim.fade_out));
                        getVcFrame(ReadBibActivity.this).setVisibility(View.GONE);
                    } else if (vm.isVerse()) {
                        getVersesModel(ReadBibActivity.this).setVerseNum(vm.getVerseNum());
                        getRecyclerView(ReadBibActivity.this).scrollToPosition(position);
                        getVcFrame(ReadBibActivity.this).startAnimation(AnimationUtils.loadAnimation(ReadBibActivity.this, android.R.anim.fade_out));
                        getVcFrame(ReadBibActivity.this).setVisibility(View.GONE);
                    } else {
                        String bkId = vm.getBookId();
                        getBooksModel(ReadBibActivity.this).setBookID("" + bkId);
                        getChaptersModel(ReadBibActivity.this).setBookID("" + bkId);
                        getChaptersModel(ReadBibActivity.this).setChapterID("1");
                        loadChapter(ReadBibActivity.this, new String[]{"" + bkId, "1"});
                    }

                    getVcFrame(ReadBibActivity.this).setVisibility(View.GONE);
                    getFabLayView(ReadBibActivity.this).setVisibility(View.VISIBLE);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            }
        }));

        cls.goToSettings(this);
        // The tutorial targets the floating bar, so it runs only after the views are bound.
        appTut();


        try {
            setUpChkBox();

            // The Text-to-Speech settings dialog is built once here and shown from the context
            // menu; "Yes" opens the settings screen.
            builder = new AlertDialog.Builder(this);
            builder.setTitle(" Better Control");
            builder.setMessage(" You can now control the pitch, speed and choose between a male voice or a female voice in Text-To-Speech Settings. Do you want to check it out?")
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getFab(ReadBibActivity.this).setImageResource(R.drawable.ic_close_black_36dp);
                            startActivity(new Intent(ReadBibActivity.this, SettingsActivity.class));
                        }
                    })
                    .setNeutralButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialog = builder.create();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static ActionMode getActionMode(ReadBibActivity activity) {
        return activity.mActionMode;
    }


    /**
     * Clearing the reference lets onListItemSelect start a new action mode on the next selection,
     * since it starts one only while this field is null.
     */
    public void setNullToActionMode() {
        if (mActionMode != null)
            mActionMode = null;
    }


}
