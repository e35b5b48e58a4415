/*
 * Robolectric tests of reading the Bible from the home screen. setUp installs the database, grants
 * POST_NOTIFICATIONS, marks the tutorial done, chooses three translations and opens MainActivity,
 * which each test then drives through its buttons, drawer and the screens they start. Private
 * helpers turn a user's gestures into code: synthetic touch events on RecyclerView rows, a verse
 * row's options menu, the colour dialog, the division popup and the share dialog. Each gesture
 * helper idles the main looper so posted work finishes before the asserts. The checks read adapter
 * references, view visibility, the clipboard, started intents and bobsVerses columns through
 * SwSqliteDb.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Reading jobs J5-J12 from the home screen, on the installed database. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * The KJV text of the first verse of Genesis, which many asserts build on.
     */
    private static final String GEN_1_1 = "In the beginning God created the heaven and the earth.";
    private Application app;
    /**
     * The controller is kept so that tests can pause and resume home as a user returning to it
     * would.
     */
    private ActivityController<MainActivity> home;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The user's choice in settings: KJV, NIV and ESV shown (the app withdraws ESV).
        ClassUtils.getSharedPref(app).edit().putBoolean("app_tut_done_", true)
                .putStringSet("bselver", new HashSet<>(Arrays.asList("kjv_vtxt", "niv_vtxt", "esv_vtxt"))).commit();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        // quotxt gets text once home has loaded, so no test starts on a half-built screen.
        Screens.settle(() -> ((TextView) main.findViewById(R.id.quotxt)).length() > 0);
    }

    @Test
    public void readerOpensFromHomeAndMovesThroughTheBible() throws Exception {
        ReadBibActivity reader = reader();
        RecyclerView verses = reader.findViewById(R.id.recyclerview);
        // Genesis 1 has 31 verses.
        assertEquals(31, verses.getAdapter().getItemCount());
        assertEquals("Gen.1.1", ref(verses, 0));
        // fabfw moves to the next chapter and fabbk moves back one.
        reader.findViewById(R.id.fabfw).performClick();
        assertEquals("Gen.2.1", ref(verses, 0));
        reader.findViewById(R.id.fabbk).performClick();
        assertEquals("Gen.1.1", ref(verses, 0));
        RecyclerView grid = reader.findViewById(R.id.vcrecyclerview);
        // fabnt fills the picker grid with the 27 New Testament books, and position 0 is Matthew.
        reader.findViewById(R.id.fabnt).performClick();
        assertEquals(27, grid.getAdapter().getItemCount());
        tap(grid, 0);
        assertEquals("Matt.1.1", ref(verses, 0));
        // chtv switches the grid to chapters, so position 4 is chapter 5.
        reader.findViewById(R.id.chtv).performClick();
        tap(grid, 4);
        assertEquals("Matt.5.1", ref(verses, 0));
        // vrtv switches the grid to verses. Position 7 is verse 8, which the reader scrolls into
        // view instead of moving it to the top.
        reader.findViewById(R.id.vrtv).performClick();
        tap(grid, 7);
        assertTrue(shows(verses, 7));
        reader.findViewById(R.id.fabfw).performClick();
        reader.findViewById(R.id.vrtv).performClick();
        // After moving on to Matthew 6, the verse grid must reflect the new chapter.
        assertEquals("Matthew 6 has 34 verses", 34, grid.getAdapter().getItemCount());

        // Home's book -> chapter -> verse pickers open the reader at the verse.
        main.findViewById(R.id.otBut).performClick();
        RecyclerView picker = main.findViewById(R.id.vcrecyclerview);
        // The Old Testament grid has 39 books.
        Screens.settle(() -> picker.getAdapter().getItemCount() == 39);
        // Taps the book at position 1 and then chapter 3, whose grid holds 22 verses. Position 13
        // then opens verse 14.
        tap(picker, 1);
        tap(picker, 2);
        assertEquals(22, picker.getAdapter().getItemCount());
        tap(picker, 13);
        reader = Screens.follow(main, ReadBibActivity.class);
        verses = reader.findViewById(R.id.recyclerview);
        assertEquals("Exod.3.1", ref(verses, 0));
        assertTrue(shows(verses, 13));

        // The drawer's reader resumes at the last chapter read.
        reader = drawer(R.id.navrb, ReadBibActivity.class);
        assertEquals("Exod.3.1", ref(reader.findViewById(R.id.recyclerview), 0));
    }

    /** Home resumed again and again still opens one reader for one tap on a verse. */
    @Test
    public void homeBookPickerOpensOneReaderAfterHomeResumes() throws Exception {
        // Two pause and resume cycles come before the book, chapter and verse taps. The count
        // below must still be one reader.
        home.pause().resume();
        home.pause().resume();
        main.findViewById(R.id.otBut).performClick();
        RecyclerView picker = main.findViewById(R.id.vcrecyclerview);
        Screens.settle(() -> picker.getAdapter().getItemCount() == 39);
        tap(picker, 0);
        tap(picker, 0);
        tap(picker, 0);
        int readers = 0;
        // Drains every intent home started, counting only those aimed at ReadBibActivity.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (ReadBibActivity.class.getName().equals(started.getComponent().getClassName())) readers++;
        }
        assertEquals(1, readers);
    }

    @Test
    public void readHistoryListsNewestFirstAfterARestart() throws Exception {
        main.findViewById(R.id.fab).performClick();
        // The reader is built from home's started intent, not through Screens.follow, so its
        // controller can be destroyed afterwards.
        ActivityController<ReadBibActivity> first = Robolectric.buildActivity(ReadBibActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Two forward moves read Genesis 2 and then Genesis 3 after Genesis 1.
        first.get().findViewById(R.id.fabfw).performClick();
        first.get().findViewById(R.id.fabfw).performClick();
        first.pause().stop().destroy();
        // The reset after destroying the reader mimics a restart. The resumed chapter and the
        // history must outlast it.
        Singletons.reset();

        main.findViewById(R.id.fab).performClick();
        ReadBibActivity reader = Screens.follow(main, ReadBibActivity.class);
        assertEquals("Gen.3.1", ref(reader.findViewById(R.id.recyclerview), 0));
        reader.findViewById(R.id.fabhs).performClick();
        ListView history = popupList(reader);
        List<String> shown = new ArrayList<>();
        // Index 0 is skipped. From index 1 on, the entries are chapters, newest first.
        for (int i = 1; i < history.getCount(); i++) {
            shown.add(history.getItemAtPosition(i).toString());
        }
        assertEquals(Arrays.asList("Gen 3", "Gen 2", "Gen 1"), shown);
        // Position 3 is Genesis 1, the oldest entry.
        history.performItemClick(null, 3, 3);
        assertEquals("Gen.1.1", ref(reader.findViewById(R.id.recyclerview), 0));
    }

    @Test
    public void verseTextShowsTranslationTabsAndSecActivitySharesTheVerse() throws Exception {
        ReadBibActivity reader = reader();
        ViewHolder row = row(reader, 0);
        // Tapping the verse text shows its scroll view. allVersionsView then lists each chosen
        // translation with its tag.
        row.bibleTextView.performClick();
        assertEquals(View.VISIBLE, row.verseScrollView.getVisibility());
        row.allVersionsView.performClick();
        // The 300 ms idle lets delayed work finish before the text is read.
        idle(300);
        assertEquals(GEN_1_1 + " [KJV]\n\n [NIV]\n\n", row.bibleTextView.getText().toString());

        option(row, R.id.sec);
        SecActivity sec = Screens.follow(reader, SecActivity.class);
        assertEquals("Gen.1.1 - " + GEN_1_1 + " [KJV]", sec.kjvText.getText().toString());
        shadowOf(sec).clickMenuItem(R.id.shr);
        assertEquals("Gen.1.1\n" + GEN_1_1 + " (KJV)\n\n (NIV)\n\n", shared());
    }

    @Test
    public void translationTabsShowTheChosenAndNotWithdrawnTranslations() throws Exception {
        ReadBibActivity reader = reader();
        // shown collects the labels of the visible tabs. ESV was chosen in setUp but must not
        // appear.
        assertEquals(Arrays.asList("KJV", "NIV"), shown(row(reader, 0).itemView, R.id.amp, R.id.esv, R.id.kjv, R.id.msb, R.id.niv, R.id.nlt, R.id.nkjv));
        option(row(reader, 0), R.id.sec);
        SecActivity sec = Screens.follow(reader, SecActivity.class);
        // shownIds returns the resource entry names of the visible rows, so the expected list
        // reads as ids.
        assertEquals(Arrays.asList("lkjv", "lniv"), shownIds(sec, R.id.lamp, R.id.lesv, R.id.lkjv, R.id.lmsb, R.id.lniv, R.id.lnlt, R.id.lnkjv));
        SearchActivity search = drawer(R.id.navsh, SearchActivity.class);
        assertEquals(Arrays.asList("KJV", "NIV"), shown(search.getWindow().getDecorView(), R.id.amp, R.id.esv, R.id.kjv, R.id.msb, R.id.niv, R.id.nlt, R.id.nkjv));
    }

    @Test
    public void heartMarksAFavouriteThatFavActivityListsAndUnhearts() throws Exception {
        option(row(reader(), 0), R.id.fav);
        // isfav is stored as text, so the column reads "1" once the heart is set.
        assertEquals("1", column("isfav", "Gen.1.1"));
        FavActivity favourites = drawer(R.id.navfv, FavActivity.class);
        RecyclerView list = favourites.findViewById(R.id.recyclerview);
        assertEquals("Gen.1.1", ref(list, 0));
        // Unhearting from the favourites list removes the row and resets isfav.
        row(list, 0).favIcon.performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", column("isfav", "Gen.1.1"));
    }

    @Test
    public void divisionFilterNarrowsEachVerseList() throws Exception {
        for (String oref : new String[]{"Gen.1.1", "Ps.23.1", "Matt.1.1"}) {
            // Makes three verses favourite, highlighted and noted at once, one per division.
            // Setting comm_time to vid gives each note its own time.
            SwSqliteDb.getInstance(app).getWritableDatabase().execSQL(
                    "UPDATE bobsVerses SET isfav=1, isBg='1', bgcolor=-256, com='note', comm_time=vid WHERE oref=?", new Object[]{oref});
        }
        int[] items = {R.id.navfv, R.id.navhg, R.id.navvd};
        List<Class<? extends Activity>> screens = Arrays.asList(FavActivity.class, HglVersesActivity.class, VerseDiaryActivity.class);
        for (int i = 0; i < items.length; i++) {
            Activity activity = drawer(items[i], screens.get(i));
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            // Each of the three lists holds all three verses until it is filtered. The Old
            // Testament filter keeps Genesis and Psalms, two rows.
            assertEquals(3, list.getAdapter().getItemCount());
            pickDivision(activity, "New Testament");
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("Matt.1.1", ref(list, 0));
            pickDivision(activity, "Poetry");
            assertEquals("Ps.23.1", ref(list, 0));
            pickDivision(activity, "Old Testament");
            assertEquals(2, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void highlightColoursAVerseThatTheListsShowAndWhiteClears() throws Exception {
        ReadBibActivity reader = reader();
        RecyclerView verses = reader.findViewById(R.id.recyclerview);
        option(row(reader, 0), R.id.hgl);
        // A swatch is chosen by the colour text in its content description.
        pickColour("#FFF59D");
        option(row(reader, 2), R.id.hgl);
        pickColour("#A5D6A7");
        // 0xFFFFF59D is a negative int, so it is stored as its signed decimal value, and
        // String.valueOf produces the same text.
        assertEquals(String.valueOf(0xFFFFF59D), column("bgcolor", "Gen.1.1"));
        HglVersesActivity highlights = drawer(R.id.navhg, HglVersesActivity.class);
        assertEquals(2, ((RecyclerView) highlights.findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        // fabhl limits the reader to verses of the picked colour. Only Gen.1.3 was coloured green.
        reader.findViewById(R.id.fabhl).performClick();
        pickColour("#A5D6A7");
        assertEquals(1, verses.getAdapter().getItemCount());
        assertEquals("Gen.1.3", ref(verses, 0));
        option(row(reader, 0), R.id.hgl);
        // White removes the highlight, which sets isBg to "0".
        pickColour("#FFFFFF");
        assertEquals("0", column("isBg", "Gen.1.3"));
    }

    @Test
    public void nightModeHighlightColoursTheTextUntilWhiteClearsIt() throws Exception {
        ClassUtils.getSharedPref(app).edit().putBoolean("bnight", true).commit();
        // The extra.dbr extra opens DbrActivity on Psalm 1, whose 6 verses the settle waits for.
        DbrActivity reading = Robolectric.buildActivity(DbrActivity.class, new Intent(app, DbrActivity.class).putExtra("extra.dbr", "Ps.1")).setup().get();
        RecyclerView verses = reading.findViewById(R.id.recyclerview);
        Screens.settle(() -> verses.getAdapter().getItemCount() == 6);
        // In night mode a highlight colours the text itself, and white must restore this original
        // colour.
        int plain = row(verses, 0).bibleTextView.getCurrentTextColor();
        option(row(verses, 0), R.id.hgl);
        pickColour("#FFF59D");
        assertEquals(0xFFFFF59D, row(verses, 0).bibleTextView.getCurrentTextColor());
        option(row(verses, 0), R.id.hgl);
        pickColour("#FFFFFF");
        assertEquals(plain, row(verses, 0).bibleTextView.getCurrentTextColor());
    }

    @Test
    public void highlightsListHeartsAndSelectsAgainAfterTheActionBarCloses() throws Exception {
        // -256 is the signed value of 0xFFFFFF00, which highlights both verses.
        SwSqliteDb.getInstance(app).getWritableDatabase().execSQL("UPDATE bobsVerses SET isBg='1', bgcolor=-256 WHERE oref IN ('Gen.1.1', 'Gen.1.2')");
        HglVersesActivity highlights = drawer(R.id.navhg, HglVersesActivity.class);
        RecyclerView list = highlights.findViewById(R.id.recyclerview);
        row(list, 0).favIcon.performClick();
        assertEquals("1", column("isfav", "Gen.1.1"));

        // A long press starts the action mode. A tap on the only selected row ends it, and a
        // second long press must start it again.
        longPress(list, 1);
        assertNotNull(HglVersesActivity.getActionMode(highlights));
        tap(list, 1);
        assertNull(HglVersesActivity.getActionMode(highlights));
        longPress(list, 0);
        assertNotNull(HglVersesActivity.getActionMode(highlights));
    }

    @Test
    public void diaryNoteSavedOnAVerseIsListedNewestFirstAndOnHome() throws Exception {
        ReadBibActivity reader = reader();
        writeNote(reader, 0, "Creation");
        assertTrue(row(reader, 0).bibleTextView.getText().toString().endsWith("Creation"));
        writeNote(reader, 2, "Light");

        // recent is home's list of notes and is rebuilt when home resumes.
        LinearLayout recent = main.findViewById(R.id.bkmLayout);
        home.pause().resume();
        Screens.settle(() -> recent.getChildCount() >= 2);
        home.pause().resume();
        // After the second resume, the list must not grow. The settle waits for a third child, and
        // the count must still be two afterwards.
        Screens.settle(() -> recent.getChildCount() > 2);
        assertEquals(2, recent.getChildCount());
        // The newest note, Gen.1.3, comes first.
        assertEquals("Gen.1.3", ((TextView) recent.getChildAt(0).findViewById(R.id.dt)).getText().toString());

        main.findViewById(R.id.mbkmva).performClick();
        VerseDiaryActivity diary = Screens.follow(main, VerseDiaryActivity.class);
        RecyclerView list = diary.findViewById(R.id.recyclerview);
        assertEquals("Gen.1.3", ref(list, 0));
        assertEquals("Gen.1.1", ref(list, 1));
    }

    @Test
    public void commentsPageOfAVerseOpens() throws Exception {
        ReadBibActivity reader = reader();
        option(row(reader, 0), R.id.cmm);
        CmmFaceBookActivity comments = Screens.follow(reader, CmmFaceBookActivity.class);
        assertEquals("Gen.1.1", ref(comments.recyclerView, 0));
        // The loaded HTML must carry the verse's osisRef in its data-href.
        String page = shadowOf(comments.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("data-href=\"https://comments-site.example/verse.php?osisRef=Gen.1.1\""));
    }

    @Test
    public void copiesAndSharesOneVerseOrASelection() throws Exception {
        ReadBibActivity reader = reader();
        RecyclerView verses = reader.findViewById(R.id.recyclerview);
        option(row(reader, 0), R.id.copy);
        // Copying writes the reference, the text and "(KJV)" with a space before it. Sharing
        // writes " - " and "[KJV]" with no space before it.
        assertEquals("Gen.1.1 " + GEN_1_1 + " (KJV)", clipboard());
        option(row(reader, 0), R.id.shr);
        assertEquals("Gen.1.1 - " + GEN_1_1 + "[KJV]", shared());

        // The long press selects Gen.1.1 and the tap adds Gen.1.3. Copy and share then act on both
        // verses.
        longPress(verses, 0);
        tap(verses, 2);
        ActionMode mode = ReadBibActivity.getActionMode(reader);
        mode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        String both = "Gen.1.1 - " + GEN_1_1 + "\nGen.1.3 - And God said, Let there be light: and there was light.\n";
        assertEquals(both, clipboard());
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Sharing the selection doubles each newline of the copied text.
        assertEquals(both.replace("\n", "\n\n"), shared());
    }

    /** While verses are selected, a tap toggles one; a swipe or the second tap of a double tap toggles none. */
    @Test
    public void onlyATapChangesTheSelection() throws Exception {
        ReadBibActivity reader = reader();
        RecyclerView verses = reader.findViewById(R.id.recyclerview);
        RecycleViewAdapter rows = (RecycleViewAdapter) verses.getAdapter();
        longPress(verses, 0);
        swipeLeft(verses, 2);
        // The swipe toggles nothing, so one verse stays selected. The first tap of the double tap
        // adds row 3, making two.
        assertEquals(1, rows.getSelectedCount());
        doubleTap(verses, 3);
        assertEquals(2, rows.getSelectedCount());
    }

    @Test
    public void searchFindsWordsInTheChosenTranslationAndDivisionAndOpensTheVerse() throws Exception {
        SearchActivity search = drawer(R.id.navsh, SearchActivity.class);
        search(search, "beginning");
        // The whole-Bible KJV search for "beginning" reports 108 results.
        assertEquals("108 Results Found\nFilter: Whole Bible   Version: (KJV)", search.resultButton.getText().toString());
        pickDivision(search, "Gospels");
        Screens.settle(() -> !search.searching);
        assertTrue(search.resultButton.getText().toString().startsWith("24 Results Found\nFilter: Gospels"));
        search.nivView.performClick();
        Screens.settle(() -> !search.searching);
        // The NIV search returns no rows.
        assertEquals(0, search.adapter.getItemCount());
        search.kjvView.performClick();
        Screens.settle(() -> !search.searching);
        // After switching back to KJV, the Gospels filter still applies, and the first hit is
        // Matt.14.30.
        assertEquals("Matt.14.30", ref(search.recyclerView, 0));

        row(search.recyclerView, 0).cardView.performClick();
        RecyclerView verses = Screens.follow(search, ReadBibActivity.class).findViewById(R.id.recyclerview);
        // The reader opens the whole chapter with position 29, verse 30, in view.
        assertEquals("Matt.14.1", ref(verses, 0));
        assertTrue(shows(verses, 29));
    }

    @Test
    public void searchOfSeveralWordsMatchesThemInOrder() throws Exception {
        SearchActivity search = drawer(R.id.navsh, SearchActivity.class);
        search(search, "god created earth");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < search.adapter.getItemCount(); i++) {
            found.add(search.adapter.get(i).getOsisRef());
        }
        // The words must appear in the typed order, which gives exactly these three verses.
        assertEquals(Arrays.asList("Gen.1.1", "Deut.4.32", "Isa.42.5"), found);
    }

    private ReadBibActivity reader() throws Exception {
        // fab opens the reader at the last chapter read, which is Genesis 1 in a fresh database.
        main.findViewById(R.id.fab).performClick();
        return Screens.follow(main, ReadBibActivity.class);
    }

    /**
     * Runs the drawer item's action directly, idles for its delayed start and returns the screen
     * it launched.
     */
    private <T extends Activity> T drawer(int item, Class<T> screen) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(300);
        return Screens.follow(main, screen);
    }

    private void writeNote(ReadBibActivity reader, int position, String note) throws Exception {
        option(row(reader, position), R.id.dia);
        CmmActivity editor = Screens.follow(reader, CmmActivity.class);
        editor.commentEditText.setText(note);
        editor.saveButton.performClick();
        editor.onBackPressed();
        // The editor's result code and intent are handed to the reader with receiveResult, so the
        // reader shows the new note.
        shadowOf(reader).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(300);
    }

    private static void search(SearchActivity search, String words) throws Exception {
        search.filterEditText.setText(words);
        search.doneImageButton.performClick();
        Screens.settle(() -> !search.searching);
    }

    private static ViewHolder row(ReadBibActivity reader, int position) {
        return row((RecyclerView) reader.findViewById(R.id.recyclerview), position);
    }

    private static ViewHolder row(RecyclerView list, int position) {
        // Idling first runs pending layout. The holder is still null for a position that is not
        // laid out.
        idle(0);
        return (ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static String ref(RecyclerView list, int position) {
        idle(0);
        // Reads the adapter, not the views, so positions out of view work too.
        return ((RecycleViewAdapter) list.getAdapter()).get(position).getOsisRef();
    }

    private static boolean shows(RecyclerView list, int position) {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Both ends of the visible range are inclusive.
        return layout.findFirstVisibleItemPosition() <= position && position <= layout.findLastVisibleItemPosition();
    }

    private static void option(ViewHolder row, int id) {
        // Opens the row's options and clicks the item with the given id inside the row, then waits
        // 300 ms for its effects.
        row.optionsIcon.performClick();
        row.itemView.findViewById(id).performClick();
        idle(300);
    }

    private static void tap(RecyclerView list, int position) {
        // A 50 ms press is well under the platform's long-press timeout.
        touch(list, position, 50);
    }

    private static void longPress(RecyclerView list, int position) {
        // A 1000 ms press is well over the long-press timeout, so it counts as a long press.
        touch(list, position, 1000);
    }

    /**
     * Presses the row's centre. DOWN and UP share one downTime, and the clock advances by millis
     * in between so the long-press timer can fire.
     */
    private static void touch(RecyclerView list, int position, int millis) {
        idle(0);
        View child = list.findViewHolderForAdapterPosition(position).itemView;
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** A quick swipe to the left across the row at position. */
    private static void swipeLeft(RecyclerView list, int position) {
        idle(0);
        View child = list.findViewHolderForAdapterPosition(position).itemView;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Sends 11 events 10 ms apart, moving left by width/12 per step. With a width of 1200,
            // x runs from 1190 down to 190.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * step, action, list.getWidth() - 10 - step * list.getWidth() / 12f, y, 0));
        }
        idle(300);
    }

    private static void doubleTap(RecyclerView list, int position) {
        idle(0);
        View child = list.findViewHolderForAdapterPosition(position).itemView;
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The events are 100 ms apart. Each UP takes the time of its DOWN as downTime, so the
            // first UP, sent at down + 100, carries downTime down.
            long at = down + 100L * i;
            list.dispatchTouchEvent(MotionEvent.obtain(actions[i] == MotionEvent.ACTION_DOWN ? at : at - 100, at, actions[i], x, y, 0));
        }
        idle(300);
    }

    private static void idle(int millis) {
        // Advances the shadow clock and runs everything due by then. A zero duration runs only
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void pickColour(String colour) {
        ArrayList<View> swatch = new ArrayList<>();
        // Searches the latest dialog's views by content description, and the first match is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(swatch, colour, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        idle(300);
    }

    private static void pickDivision(Activity list, String division) {
        // bfil opens the division popup. Every entry equal to division is clicked, and none is
        // clicked if no entry matches.
        shadowOf(list).clickMenuItem(R.id.bfil);
        ListView divisions = popupList(list);
        for (int i = 0; i < divisions.getCount(); i++) {
            if (division.equals(divisions.getItemAtPosition(i))) {
                divisions.performItemClick(null, i, i);
            }
        }
        idle(300);
    }

    private static ListView popupList(Activity activity) {
        // The most recently added window is taken to be the open popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    /**
     * Searches depth-first, the root included. It returns the first match, or null if none
     * matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> shown(View root, int... ids) {
        List<String> labels = new ArrayList<>();
        for (int id : ids) {
            TextView tab = root.findViewById(id);
            if (tab.getVisibility() == View.VISIBLE) {
                labels.add(tab.getText().toString());
            }
        }
        return labels;
    }

    private static List<String> shownIds(Activity screen, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int id : ids) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                rows.add(screen.getResources().getResourceEntryName(id));
            }
        }
        return rows;
    }

    private String column(String name, String oref) {
        // The column name is pasted into the SQL while oref is bound. The value comes back as
        // text, so 1 reads "1".
        try (Cursor c = SwSqliteDb.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT " + name + " FROM bobsVerses WHERE oref=?", new String[]{oref})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private String clipboard() {
        // Returns the text of the clipboard's first item.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Chooses "Others" in the share dialog and returns the text handed to the share chooser. */
    private String shared() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the neutral button, then drains started intents until the chooser appears. The
        // text sits in the intent wrapped inside the chooser.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(started.getAction()));
        return ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
