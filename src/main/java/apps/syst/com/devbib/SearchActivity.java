/*
 * Runs a full-text verse search over a local SQLite Bible table and shows the matching verses in a
 * RecyclerView. Typed text, the version buttons and the book-division popup all end in searchTask,
 * which reads the current versionKey and bookFilter. searchTask queries on a background thread and
 * adds rows to the adapter one by one on the UI thread, while the searching flag keeps a second
 * search from starting until the first finishes. Long-pressing a result starts an action mode
 * whose title tracks the adapter's selection count; the mode ends once nothing is selected.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared helper instance; searchTask uses it to test each row's book id against bookFilter.
     */
    public ClassUtils utils;
    public EditText filterEditText;
    public SwSqliteDb bibleDb;
    /**
     * Built in onCreate over the verses list; searchTask clears it and fills it row by row.
     */
    public RecycleViewAdapter adapter;
    public RecyclerView recyclerView;
    public PopupWindow bookDivPopup;
    public Button resultButton;
    public ImageButton doneImageButton;
    /**
     * Label of the book division chosen in the popup, passed to utils.searchFilter for each row
     * and shown in the result summary.
     */
    public String bookFilter = "Whole Bible";
    public TextView loadProgressView;
    public ArrayList<VersesModel> verses = new ArrayList<>();
    public LinearLayoutManager layoutManager;
    /**
     * Name of the verse-text column to search and display, read from shared preferences in
     * onCreate and replaced whenever a version is picked.
     */
    public String versionKey;
    public TextView ampView, esvView, kjvView, msbView, nivView, nltView, nkjvView;
    /**
     * True from onPreExecute until onPostExecute; while set, searchTask ignores new requests.
     */
    public boolean searching = false;
    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Non-null only while the selection toolbar is shown; onListItemSelect uses it to decide
     * whether to start or finish the mode.
     */
    private ActionMode mActionMode;

    //Deselect all Bible version views

    private void deSelector() {

        // Clears the selected state on all seven version labels so the one picked in onClick is
        // the only highlighted one.
        TextView[] textViews = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView};

        for (TextView view : textViews) {
            view.setSelected(false);
        }

    }

    //Hide Soft Keyboard
    private void hideSoftKeys() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
        }
    }

    /**
     * Lets other classes ask whether a multi-select session is running.
     */
    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    /**
     * Static forwarders that give outside callers access to the private action mode, selection
     * toggle and search.
     */
    public static ActionMode getActionMode(SearchActivity someActivity) {
        return someActivity.mActionMode;
    }

    public static void selectListItem(SearchActivity someActivity, int pos) {
        someActivity.onListItemSelect(pos);
    }

    public static void runSearch(SearchActivity someActivity, String string) {
        someActivity.searchTask(string);
    }

    /**
     * Drops the action mode reference, so the next selection starts a new mode instead of reusing
     * a finished one.
     */
    public void setNullToActionMode() {
        if (mActionMode != null) {
            mActionMode = null;
        }
    }

    /**
     * Toggles one row and keeps the action mode in step with the selection count.
     */
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        // The first selected row starts the mode, with the logged-in user id from shared
        // preferences ("" when absent), and clearing the last selection finishes it.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ToolbarActionModeCallback(this, adapter, verses, false, ClassUtils.getSharedPref(this).getString("_log_userid_", "")));
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        // Title reflects the count after the toggle, e.g. two rows picked gives "2 selected".
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter
                    .getSelectedCount()) + " selected");
    }

    /**
     * Builds the drop-down of book divisions from bibleDb.getBookDivArr(), so bibleDb must be set
     * before this runs.
     */
    private PopupWindow popupBdivWindow() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        ListView listView = new ListView(this);

        // set our adapter and pass our pop up window contents
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.my_drop_down_list_item, bibleDb.getBookDivArr()));

        // set the item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the picked label as the new filter, then repeats the search only if at
                // least three characters are typed.
                bookFilter = parent.getItemAtPosition(position).toString();
                popupWindow.dismiss();
                if (filterEditText.getText().toString().length() > 2) {
                    runSearch(SearchActivity.this, filterEditText.getText().toString().toLowerCase(Locale.getDefault()));
                }

            }
        });

        // some other visual settings
        popupWindow.setFocusable(true);
        // Width is a fixed 350 pixels and height wraps the list.
        popupWindow.setWidth(350);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listView);

        return popupWindow;
    }


    /**
     * Same pattern as the book popup, but the list position is turned into a version column
     * through isBibVerStr; the order AMP, ESV, KJV, MSB, NIV, NLT, NKJV matches the indices 0 to 6
     * used by onClick.
     */
    private PopupWindow popupVerWindow() {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(this);

        // the drop down list is a list view
        ListView listView = new ListView(this);

        // set our adapter and pass our pop up window contents
        String[] s = {"AMP", "ESV", "KJV", "MSB", "NIV", "NLT", "NKJV"};
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.my_drop_down_list_item, Arrays.asList(s)));

        // set the item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                versionKey = bibleDb.isBibVerStr(position);
                popupWindow.dismiss();
                if (filterEditText.getText().toString().length() > 2) {
                    runSearch(SearchActivity.this, filterEditText.getText().toString().toLowerCase(Locale.getDefault()));
                }

            }
        });

        // some other visual settings
        popupWindow.setFocusable(true);
        popupWindow.setWidth(350);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listView);

        return popupWindow;
    }

    /**
     * Hides version buttons the user should not see.
     */
    private void prefVersionsOnly() {
        TextView[] textViews = new TextView[]{ampView, esvView, msbView, kjvView, nivView, nltView, nkjvView};

        for (TextView view : textViews) {
            try {

                // A label is hidden when its lowercase text is missing from verArrList or is
                // present in appvArrList.
                if (!ClassUtils.verArrList.contains(view.getText().toString().toLowerCase(Locale.getDefault())) || ClassUtils.appvArrList.contains(view.getText().toString().toLowerCase(Locale.getDefault()))) {

                    view.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // The failure is logged for this view only, and the loop goes on with the
                // remaining labels.
                ClassUtils.showLogger(e);
            }

        }
    }

    // Searching Task
    @SuppressLint("StaticFieldLeak")
    private void searchTask(final String query) {
        // A call made while a search is running is dropped rather than queued.
        if (!searching) {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                public Void doInBackground(Void... voids) {
                    Cursor cursor = null;
                    try {
                        String[] names = {query};
                        SQLiteDatabase db = bibleDb.getReadableDatabase();
                        // Splitting on single spaces lets a multi-word query also match its words
                        // in order with other text between them.
                        String[] split = query.trim().split(" ");

                        if (split.length > 1) {
                            // Also match all words in order with anything between them
                            StringBuilder wordPattern = new StringBuilder();
                            // Example: "love one another" builds "%love%one%another%".
                            wordPattern.append("%");

                            for (String item : split) {
                                wordPattern.append(item);
                                wordPattern.append("%");
                            }
                            String sql = "SELECT * FROM bobsVerses WHERE " + versionKey + " LIKE " + " ?" + " OR " + versionKey + " LIKE " + "?" + " OR " + versionKey + " LIKE " + " ? OR " + versionKey + " LIKE " + " ? " + "ORDER BY vid ASC";
                            // Four LIKE patterns; for "love one another" these are "love one
                            // another%", "%love one another%", "%love one another" and the word
                            // pattern.
                            cursor = db.rawQuery(sql, new String[]{query + "%", "%" + query + "%", "%" + query, wordPattern.toString()});
                        } else {
                            String sql = "SELECT * FROM bobsVerses WHERE " + versionKey + " LIKE " + " ?" + " OR " + versionKey + " LIKE " + "?" + " OR " + versionKey + " LIKE " + " ? " + "ORDER BY vid ASC";

                            // Single-word query, e.g. "grace", uses "grace%", "%grace%" and
                            // "%grace".
                            cursor = db.rawQuery(sql, new String[]{query + "%", "%" + query + "%", "%" + query});

                        }
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                do {
                                    // Rows whose book id fails the current book filter are
                                    // skipped, so the count shown later covers only kept rows.
                                    if (utils.searchFilter(bookFilter, Integer.parseInt(cursor.getString(cursor.getColumnIndex("bid"))))) {
                                        final VersesModel singleRecord = new VersesModel();
                                        singleRecord.setVerseText(cursor.getString(cursor.getColumnIndex(versionKey)));
                                        singleRecord.setAmpVerseTxt(cursor.getString(cursor.getColumnIndex("amp_vtxt")));
                                        singleRecord.setKjvVerseTxt(cursor.getString(cursor.getColumnIndex("kjv_vtxt")));
                                        singleRecord.setNkjvVerseTxt(cursor.getString(cursor.getColumnIndex("nkjv_vtxt")));
                                        singleRecord.setNivVerseTxt(cursor.getString(cursor.getColumnIndex("niv_vtxt")));
                                        singleRecord.setEsvVerseTxt(cursor.getString(cursor.getColumnIndex("esv_vtxt")));
                                        singleRecord.setMsbVerseTxt(cursor.getString(cursor.getColumnIndex("msb_vtxt")));
                                        singleRecord.setNltVerseTxt(cursor.getString(cursor.getColumnIndex("nlt_vtxt")));

                                        singleRecord.setVerseNum(cursor.getString(cursor.getColumnIndex("vnum")));
                                        singleRecord.setChapterID(cursor.getString(cursor.getColumnIndex("cid")));
                                        singleRecord.setBookID(cursor.getString(cursor.getColumnIndex("bid")));
                                        singleRecord.setVerseID("" + cursor.getInt(cursor.getColumnIndex("vid")));
                                        singleRecord.setOsisRef(cursor.getString(cursor.getColumnIndex("oref")));
                                        singleRecord.setFav(cursor.getInt(cursor.getColumnIndex("isfav")));
                                        singleRecord.setComment(cursor.getString(cursor.getColumnIndex("com")));
                                        singleRecord.setSearch(true);
                                        // Keeps the raw query on each result so the row can refer
                                        // to what was searched.
                                        singleRecord.setSearchItem(names[0]);

                                        try {
                                            // If reading the highlight columns throws, the row
                                            // falls back to no background: color 0 and flag "0".
                                            singleRecord.setIsBg(cursor.getString(cursor.getColumnIndex("isBg")));
                                            singleRecord.setBgColor(cursor.getInt(cursor.getColumnIndex("bgcolor")));
                                        } catch (Exception e) {
                                            singleRecord.setBgColor(0);
                                            singleRecord.setIsBg("0");
                                        }

                                        // Adapter changes must happen on the UI thread, so each
                                        // kept row is posted there as soon as it is read.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.add(singleRecord);
                                            }
                                        });


                                    }

                                } while (cursor.moveToNext());
                                //Close Cursor
                                cursor.close();
                            }
                        }
                    } catch (Exception e) {
                        ClassUtils.showLogger(e);
                    } finally {
                        // Closed on every path: no rows, a row that fails, or all rows read.
                        if (cursor != null) cursor.close();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    loadingIndicator.smoothToHide();
                    loadProgressView.setVisibility(View.GONE);
                    // Builds the summary from the adapter count, e.g. 1 gives "1 Result Found" and
                    // 3 gives "3 Results Found", followed by the filter and the version label;
                    // zero gives the no-result message.
                    resultButton.setText(adapter.getItemCount() > 0 ? String.valueOf(adapter.getItemCount()) + " Result" + (adapter.getItemCount() > 1 ? "s" : "") + " Found\nFilter: " + bookFilter + "   Version: " + bibleDb.isBibVerStr(versionKey) : "No result found. Try another search texts");
                    resultButton.setVisibility(View.VISIBLE);
                    // Clearing the flag here allows the next search.
                    searching = false;
                }


                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    loadingIndicator.smoothToShow();
                    resultButton.setVisibility(View.GONE);
                    // Clears the previous results before any new row is posted, so two searches
                    // never mix.
                    adapter.delete();
                    recyclerView.removeAllViewsInLayout();
                    // Set on the UI thread before the background work starts, which is what makes
                    // the guard at the top hold.
                    searching = true;
                }
            };

            asyncTask.execute();

        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            // Wraps the context with ViewPump so its interceptors apply to views this activity
            // inflates.
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ignored) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // Request 101 returns from comment editing; the edited row's position comes from the
            // "_com_clicked_int_" shared preference.
            switch (requestCode) {
                case 101: {

                    // Only when the editor reports a change is the model updated and that single
                    // row redrawn.
                    if (data.getBooleanExtra("isComChanged", false)) {

                        VersesModel verseMod = adapter.get(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1));
                        verseMod.setComment(data.getStringExtra("ComChanged"));
                        adapter.update(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1), verseMod);
                        adapter.notifyItemChanged(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1));
                    }
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each version label highlights itself and passes its fixed index (AMP 0 to NKJV 6) to
        // setVer.
        switch (v.getId()) {
            case R.id.amp:
                deSelector();
                ampView.setSelected(true);
                setVer(0);
                break;
            case R.id.esv:
                deSelector();
                esvView.setSelected(true);
                setVer(1);
                break;
            case R.id.kjv:
                deSelector();
                kjvView.setSelected(true);
                setVer(2);
                break;
            case R.id.msb:
                deSelector();
                msbView.setSelected(true);
                setVer(3);
                break;
            case R.id.niv:
                deSelector();
                nivView.setSelected(true);
                setVer(4);
                break;
            case R.id.nlt:
                deSelector();
                nltView.setSelected(true);
                setVer(5);
                break;
            case R.id.nkjv:
                deSelector();
                nkjvView.setSelected(true);
                setVer(6);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the index into a column name and searches again when at least three characters are
     * typed.
     */
    private void setVer(int i) {
        versionKey = bibleDb.isBibVerStr(i);
        if (filterEditText.getText().toString().length() > 2) {
            searchTask(filterEditText.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Theme and night mode are applied before super.onCreate so the layout is inflated
            // with them.
            setTheme(MainApplication.getInstance().getAppTheme(false));
            if (MainApplication.getInstance().isNightModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingIndicator = findViewById(R.id.avi);
        utils = ClassUtils.getInstance(this);
        // bibleDb must be assigned here, before popupBdivWindow reads book divisions from it.
        bibleDb = SwSqliteDb.getInstance(getApplicationContext());

        //Version selectors
        ampView = findViewById(R.id.amp);
        ampView.setOnClickListener(this);
        esvView = findViewById(R.id.esv);
        esvView.setOnClickListener(this);
        kjvView = findViewById(R.id.kjv);
        kjvView.setOnClickListener(this);
        nkjvView = findViewById(R.id.nkjv);
        nkjvView.setOnClickListener(this);
        msbView = findViewById(R.id.msb);
        msbView.setOnClickListener(this);
        nivView = findViewById(R.id.niv);
        nivView.setOnClickListener(this);
        nltView = findViewById(R.id.nlt);
        nltView.setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        // The adapter gets the same verses list this activity holds, plus a share dialog.
        adapter = new RecycleViewAdapter(verses, SearchActivity.this, new ShareDialog(this));
        recyclerView.setAdapter(adapter);
        // use a linear layout manager with default vertical orientation
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(SearchActivity.this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A tap toggles selection only while the action mode is open; otherwise it does
                // nothing here.
                if (getActionMode(SearchActivity.this) != null) {

                    selectListItem(SearchActivity.this, position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

                // A long press always toggles, so it is the way into selection mode.
                selectListItem(SearchActivity.this, position);
            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }
        }));

        // Runs after all seven version views are found, since it reads their labels.
        prefVersionsOnly();
        final ActionBar actionBar = getSupportActionBar();
        //Hide home icon and title
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        //Custom search bar in the action bar
        final View searchBar = LayoutInflater.from(this).inflate(R.layout.smsbar_pick, null);
        // Replaces the title with a custom search bar; the done button and text field come from
        // that bar, not from the activity layout.
        actionBar.setCustomView(searchBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);


        resultButton = findViewById(R.id.btn_done);
        doneImageButton = searchBar.findViewById(R.id.btnBarDone);
        filterEditText = searchBar.findViewById(R.id.txt_filter);
        loadProgressView = findViewById(R.id.txt_load_progress);
        loadProgressView.setVisibility(View.GONE);

        filterEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter clears focus and starts a search for three or more characters, e.g. "abc"
                // searches and "ab" only shows a toast.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.clearFocus();
                    utils.clickSound();
                    if (filterEditText.getText().toString().length() > 2) {
                        searchTask(filterEditText.getText().toString().toLowerCase(Locale.getDefault()));
                    } else
                        Toast.makeText(SearchActivity.this, "Search entry must be more than 2 characters", Toast.LENGTH_LONG).show();

                    // Enter is consumed either way, so the field never gets it as input.
                    return true;
                }
                return false;
            }
        });

        doneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    utils.clickSound();
                    filterEditText.clearFocus();

                    if (filterEditText.getText().toString().length() > 2) {
                        searchTask(filterEditText.getText().toString().toLowerCase(Locale.getDefault()));
                    } else
                        Toast.makeText(SearchActivity.this, "Search entry must be more than 2 characters", Toast.LENGTH_LONG).show();

                } catch (Exception e) {

                }
            }
        });

        //Create book division filter popup

        bookDivPopup = popupBdivWindow();

        // Starts with the saved version column, or the KJV column when none is saved.
        versionKey = ClassUtils.getSharedPref(SearchActivity.this).getString(SwSqliteDb.WH_BIB_SET, SwSqliteDb.kjvVerseTxt);
        utils.goToSettings(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.srch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        utils.clickSound();
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.bfil:
                View fil = findViewById(R.id.bfil);
                // Opens the book-division list anchored under the filter menu item.
                bookDivPopup.showAsDropDown(fil);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
