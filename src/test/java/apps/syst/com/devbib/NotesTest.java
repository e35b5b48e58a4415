/*
 * Robolectric tests of writing, editing and deleting notes in the note list screen and in the
 * notes dialogs opened from a daily reading screen. Each step is checked both on screen and in the
 * _my_jotter_ table. saved() reads the table directly, newest first, and card() reads the same
 * "title: body" shape from a list row, so the database and the view can be compared. shown() finds
 * the resumed dialog fragment of a type and write() fills and saves it. touch() and frame() replay
 * a left swipe on the notes list to uncover a row's delete button.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Issue 13, J20: notes written, edited and deleted in the note list and the notes dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
        ClassUtils.getSharedPref(app).edit().putStringSet("bselver", Set.of("kjv_vtxt")).commit();
    }

    /** The saved notes, newest first, as "title: body". */
    private List<String> saved() {
        // Each entry is built as title, colon, body, matching what card() builds from a row.
        List<String> notes = new ArrayList<>();
        try (Cursor c = SwSqliteDb.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT myj_ntitle, _myj_nbody_ FROM _my_jotter_ ORDER BY _myj_time_ DESC", null)) {
            while (c.moveToNext()) notes.add(c.getString(0) + ": " + c.getString(1));
        }
        return notes;
    }

    private static <T extends Fragment> T shown(FragmentActivity screen, Class<T> type) {
        // Runs pending main-looper work first, so a dialog just requested is attached and resumed.
        shadowOf(Looper.getMainLooper()).idle();
        T shown = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Keeps the last resumed fragment of the type in the manager's list; a shown but
            // paused one does not count.
            if (type.isInstance(f) && f.isResumed()) shown = type.cast(f);
        }
        if (shown == null) throw new AssertionError(type.getSimpleName() + " is not shown");
        return shown;
    }

    private static String card(RecyclerView rv, int position) throws InterruptedException {
        // Waits until the row at position is bound, since the list may lay out after the data
        // changes.
        Screens.settle(() -> rv.findViewHolderForAdapterPosition(position) != null);
        View card = rv.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) card.findViewById(R.id.dt)).getText() + ": " + ((TextView) card.findViewById(R.id.dtxt)).getText();
    }

    private static void write(MyNotesDialogFragment editor, String title, String body) {
        editor.titleEdit.setText(title);
        editor.noteBody.setText(body);
        editor.saveButton.performClick();
        // Runs the save and any list refresh before the caller checks the table.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noteListWritesEditsAndDeletesNotes() throws Exception {
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        Screens.clickMenu(list, 1);
        // The first note written shows both in the table and as the list's first card.
        write(shown(list, MyNotesDialogFragment.class), "Psalm 23", "The Lord is my shepherd");
        assertEquals(List.of("Psalm 23: The Lord is my shepherd"), saved());
        assertEquals("Psalm 23: The Lord is my shepherd", card(list.recyclerView, 0));

        // Tapping the title of a card opens the editor filled with that note.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dt).performClick();
        MyNotesDialogFragment editor = shown(list, MyNotesDialogFragment.class);
        assertEquals("The Lord is my shepherd", editor.noteBody.getText().toString());
        write(editor, "Psalm 23", "I shall not want");
        // Saving an existing note replaces it; the table still holds one note.
        assertEquals(List.of("Psalm 23: I shall not want"), saved());
        assertEquals("Psalm 23: I shall not want", card(list.recyclerView, 0));

        // a note needs both a title and a text
        Screens.clickMenu(list, 1);
        editor = shown(list, MyNotesDialogFragment.class);
        write(editor, "", "no title");
        // With an empty title the dialog stays open and the table still holds one note.
        assertTrue(editor.getDialog().isShowing());
        assertEquals(1, saved().size());
        editor.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), saved());
        assertEquals(0, list.recyclerView.getAdapter().getItemCount());
    }

    /** Draws the list once, as the screen does each frame (the host draws nothing by itself). */
    private static void frame(RecyclerView rv) {
        // The bitmap matches the list's current size, so the list must already be laid out.
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(RecyclerView rv, long down, int action, float x, float y, int step) {
        // Events of one gesture share the down time and are spaced 10 ms per step; metaState is 0.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * step, action, x, y, 0));
    }

    @Test
    public void notesDialogListEditsOnTapAndDeletesOnSwipe() throws Exception {
        try (SQLiteDatabase db = PlanTest.database()) {
            // Times '1000' and '2000' put "Newer" first under the DESC order in saved() and in the
            // dialog list.
            db.execSQL("INSERT INTO _my_jotter_ (myj_nid, myj_ntitle, _myj_nbody_, _myj_time_) VALUES ('n1', 'Older', 'first', '1000'), ('n2', 'Newer', 'second', '2000')");
        }
        DbrActivity dbr = Robolectric.buildActivity(DbrActivity.class, new Intent(app, DbrActivity.class).putExtra("extra.dbr", "Ps.1")).setup().get();
        Screens.clickMenu(dbr, R.id.bnot);
        // The list button of the notes editor opens the note list dialog.
        shown(dbr, MyNotesDialogFragment.class).listButton.performClick();
        MyNoteListDialogFragment notes = shown(dbr, MyNoteListDialogFragment.class);
        RecyclerView rv = notes.rv;
        assertEquals("Newer: second", card(rv, 0));
        assertEquals("Older: first", card(rv, 1));

        // swipe the newest note to the left, then tap the Delete button it uncovers
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Starts 10 px from the right edge and moves left by a twelfth of the width per step; with
        // a width of 1200 the moves run from 1090 to 190 and the release is at 100.
        touch(rv, down, MotionEvent.ACTION_DOWN, rv.getWidth() - 10, y, 0);
        for (int i = 1; i <= 10; i++) {
            touch(rv, down, MotionEvent.ACTION_MOVE, rv.getWidth() - 10 - i * rv.getWidth() / 12f, y, i);
        }
        // Drawn between the moves and the release, and again after settling, so whatever the list
        // updates while drawing catches up before the next touch.
        frame(rv);
        touch(rv, down, MotionEvent.ACTION_UP, rv.getWidth() / 12f, y, 11);
        Screens.settle();
        frame(rv);
        down = SystemClock.uptimeMillis();
        // Taps near the right edge, where the swipe has uncovered the Delete button on that row.
        touch(rv, down, MotionEvent.ACTION_DOWN, rv.getWidth() - 20, y, 0);
        touch(rv, down, MotionEvent.ACTION_UP, rv.getWidth() - 20, y, 1);
        Screens.settle();
        // Only "Older" remains in the table and in the list.
        assertEquals(List.of("Older: first"), saved());
        assertEquals(1, rv.getAdapter().getItemCount());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a row closes the list dialog and opens the editor for that note.
        assertFalse(notes.isAdded());
        MyNotesDialogFragment editor = shown(dbr, MyNotesDialogFragment.class);
        assertEquals("Older", editor.titleEdit.getText().toString());
        write(editor, "Older", "first, edited");
        // The edit is saved under the same title, with no new note added.
        assertEquals(List.of("Older: first, edited"), saved());
    }
}
