/*
 * Robolectric tests of the daily reading plan, run against the installed database. Some tests
 * rewrite today's row in the _dbr_ table; others read the stored plan back. They open MainActivity
 * or DbrListActivity, follow the DbrActivity it starts, and compare the title and rows it shows.
 * setUp must run first so each test begins from Singletons' reset state, a fresh database and a
 * chosen translation. The helpers wait through Screens.settle because the screens load
 * asynchronously. The last test checks that the plan list and the devotional list both end on this
 * year's final day.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Issue 13, J14: the daily reading plan from the home screen and from the list of days. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    @Before
    public void setUp() throws Exception {
        // Resetting before the install keeps values cached by an earlier test from pointing at the
        // replaced database file.
        Singletons.reset();
        Screens.installDatabase();
        // the translations are chosen, so no screen opens the settings first
        ClassUtils.getSharedPref(RuntimeEnvironment.getApplication()).edit().putStringSet("bselver", Set.of("kjv_vtxt")).commit();
    }

    /** MainActivity as the splash screen starts it, once it shows today's plan. */
    static MainActivity startMain() throws InterruptedException {
        // The activity is built from this intent, so MainActivity's getIntent() carries these
        // flags just as a launch from the splash screen would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The pptv label gets text only once today's plan is loaded, so returning earlier would
        // hand callers empty labels.
        Screens.settle(() -> ((TextView) main.findViewById(R.id.pptv)).length() > 0);
        return main;
    }

    static SQLiteDatabase database() {
        // Opens the app's own database file read-write so a test can rewrite plan rows before any
        // screen queries them. Callers close it with try-with-resources before starting a screen.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DEV_BIBLE_DB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The rows DbrActivity shows: "# text" for a header row, else the verse's reference. */
    private static List<String> rows(DbrActivity dbr) throws InterruptedException {
        // The first settle waits for at least one row. The unconditioned settle then drains the
        // rest of the queued work, so a list still being filled is read whole.
        Screens.settle(() -> !dbr.adapter.getAll().isEmpty());
        Screens.settle();
        List<String> rows = new ArrayList<>();
        for (VersesModel m : dbr.adapter.getAll()) {
            // A vrType of 1 marks a header row. The "# " prefix lets one list of strings hold both
            // headings and verse references.
            rows.add(m.getVrType() == 1 ? "# " + m.getVerseText() : m.getOsisRef());
        }
        return rows;
    }

    @Test
    public void homePlanLinesOpenTheirPassagesAcrossChaptersAndBooks() throws Exception {
        Calendar now = Calendar.getInstance();
        try (SQLiteDatabase db = database()) {
            // The plan row is keyed by day of year. This gives today three comma-separated parts:
            // whole chapters across two books, a verse span across two books, and a single
            // chapter.
            db.execSQL("UPDATE _dbr_ SET dv_dbr = ? WHERE _id_ = ?",
                    new Object[]{"Gen.50-Exod.1,Mark.16.11-Luke.1.12,Ps.1", now.get(Calendar.DAY_OF_YEAR)});
        }
        MainActivity main = startMain();
        // The home label shows the first part with its hyphen spaced, so "Gen.50-Exod.1" reads
        // "Gen.50 - Exod.1".
        assertEquals("Gen.50 - Exod.1", ((TextView) main.findViewById(R.id.ottv)).getText().toString());

        main.findViewById(R.id.ottv).performClick();
        DbrActivity ot = Screens.follow(main, DbrActivity.class);
        // Calendar months start at 0, hence the +1. This title has no zero padding, so the 5th day
        // of the third month gives "...-3-5".
        assertEquals("Daily Reading: " + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
                ot.chapterNameView.getText().toString());
        List<String> chapters = rows(ot);
        // Genesis 50 has 26 verses and Exodus 1 has 22, making 48 rows. Index 47 is the last row,
        // Exod.1.22.
        assertEquals(List.of(26 + 22, "Gen.50.1", "Exod.1.22"), List.of(chapters.size(), chapters.get(0), chapters.get(47)));

        main.findViewById(R.id.nttv).performClick();
        List<String> span = rows(Screens.follow(main, DbrActivity.class));
        // Mark 16:11-20 gives 10 rows and Luke 1:1-12 gives 12, so there are 22 rows and the last
        // is at index 21.
        assertEquals(List.of(10 + 12, "Mark.16.11", "Luke.1.12"), List.of(span.size(), span.get(0), span.get(21)));

        main.findViewById(R.id.mdbrall).performClick();
        List<String> all = rows(Screens.follow(main, DbrActivity.class));
        // The all-parts screen has 3 headers plus 48, 22 and the 6 verses of Psalm 1, 79 rows in
        // all.
        assertEquals(3 + 48 + 22 + 6, all.size());
        // The second header sits at index 49 because the first header and 48 verses come before
        // it. The third header, at 72, follows 22 more verses.
        assertEquals(List.of("# Gen.50 - Exod.1", "# Mark.16.11 - Luke.1.12"), List.of(all.get(0), all.get(49)));
        // one chapter is that chapter only: Ps.1, not Ps.10 to Ps.19
        assertEquals(List.of("# Ps.1", "Ps.1.1", "Ps.1.6"), List.of(all.get(72), all.get(73), all.get(78)));
    }

    @Test
    public void dayListShowsTodayAndOpensItsPassageWhereTheDatePickerToggles() throws Exception {
        // DbrListActivity shows one card per day of the year, in order.
        DbrListActivity list = Robolectric.buildActivity(DbrListActivity.class).setup().get();
        Screens.settle(() -> list.adapter.getItemCount() > 0);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        // Adapter positions start at 0 and days of the year at 1, so today is at today - 1. The
        // holder is null unless that card is laid out.
        RecyclerView.ViewHolder card = list.recyclerView.findViewHolderForAdapterPosition(today - 1);
        assertNotNull("today's card is in view", card);

        // The date text carries clickable spans. Span index 1 opens the second comma-separated
        // part of today's plan, which the asserts below read back.
        TextView text = card.itemView.findViewById(R.id.dtxt);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[1].onClick(text);
        DbrActivity dbr = Screens.follow(list, DbrActivity.class);
        // This title pads the month but not the day and uses slashes, so the 5th day of the third
        // month ends "/03/5", unlike the home screen's title.
        assertEquals(String.format(Locale.UK, "Daily Reading: %d/%02d/%d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                dbr.chapterNameView.getText().toString());
        // getDailyRead takes the day of year as a string. Index 1 after splitting on commas is the
        // part whose span was clicked.
        String part = SwSqliteDb.getInstance(RuntimeEnvironment.getApplication()).getDailyRead(today + "").split(",")[1];
        assertEquals(part.replace("-", " - "), dbr.chapterNumberView.getText().toString());
        // The first row must begin with the part's start. For example, the part "Gen.50-Exod.1"
        // starts "Gen.50", which "Gen.50.1" begins with.
        assertEquals(part.split("-")[0], rows(dbr).get(0).substring(0, part.split("-")[0].length()));

        // The bcal menu item toggles the date picker: the first click shows it and the second
        // hides it.
        Screens.clickMenu(dbr, R.id.bcal);
        assertEquals(View.VISIBLE, dbr.datePicker.getVisibility());
        Screens.clickMenu(dbr, R.id.bcal);
        assertEquals(View.GONE, dbr.datePicker.getVisibility());
    }

    /** Day 366 is listed, dated 31 December, only in a leap year; otherwise both lists end at day 365. */
    @Test
    public void planAndDevotionalListsEndOnTheLastDayOfThisYear() throws Exception {
        // getActualMaximum returns 366 in a leap year and 365 otherwise, which is also the
        // expected number of cards.
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR);
        // Locale.UK fixes the English day and month names that the "EEE, MMMM d, yyyy" pattern
        // writes out.
        String last = "Day " + days + ": " + new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.UK)
                .format(new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.DECEMBER, 31).getTime());

        DbrListActivity plan = Robolectric.buildActivity(DbrListActivity.class).setup().get();
        Screens.settle(() -> plan.adapter.getItemCount() > 0);
        assertEquals(days, plan.adapter.getItemCount());
        // The last card is at position days - 1.
        assertEquals(last, plan.adapter.get(days - 1).getDate());

        DevListActivity devs = Robolectric.buildActivity(DevListActivity.class).setup().get();
        RecyclerView rv = devs.findViewById(R.id.recyclerview);
        Screens.settle(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals(days, rv.getAdapter().getItemCount());
        // The last holder exists only after it is scrolled into view. The settle waits for it to
        // be bound before its dt text is read.
        rv.scrollToPosition(days - 1);
        Screens.settle(() -> rv.findViewHolderForAdapterPosition(days - 1) != null);
        assertEquals(last, ((TextView) rv.findViewHolderForAdapterPosition(days - 1).itemView.findViewById(R.id.dt)).getText().toString());
    }
}
