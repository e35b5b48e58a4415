/*
 * Shows one daily Bible reading and controls how it is read aloud. onStart takes the reading
 * reference and an optional date from the launching intent, fetches the verses on a worker thread,
 * and sendVerseFetchResult adds them to the list on the UI thread. The floating button sends play,
 * pause or resume intents to DbrReadingForegroundService. mMessageReceiver, registered only
 * between onResume and onPause, reports back whether the service is speaking, which reading it
 * holds and which verse it has reached. isVoiceSpeaking, serviceDbr and voiceIndex carry that
 * state into the button's next click. Long-pressing verses starts a selection action mode.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BooksModel;
import apps.syst.com.devbib.Models.ChaptersModel;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.services.DbrReadingForegroundService;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbrActivity extends AppCompatActivity implements View.OnClickListener, VerseFetchCallback {

    /**
     * Intent extra keys: EXTRA_DBR carries the reading reference shown and fetched by this screen,
     * and EXTRA_DBR_DATE an optional date appended to the title.
     */
    public static final String EXTRA_DBR = "extra.dbr";
    public static final String EXTRA_DBR_DATE = "extra.dbr.date";
    public static final String EXTRA_DBR_START = "extra.dbr.start";
    public static final String EXTRA_DBR_END = "extra.dbr.end";
    /**
     * Extra keys read from the reading broadcast: whether the service is speaking, the verse index
     * it has reached, and the reading reference it is playing.
     */
    public static final String VOICE_ON = "_voi_on_";
    public static final String VOI_INDEX = "_voi_index_";
    public static final String VOICE_DBR = "_voice_dbr_";
    public ClassUtils classUtils;
    public SwSqliteDb database;
    public RecycleViewAdapter adapter;
    public List<VersesModel> verses = new ArrayList<>();
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public DatePicker datePicker;
    private BooksModel bm;
    private ChaptersModel chm;
    private VersesModel vm;
    public TextView chapterNumberView;
    public TextView chapterNameView;
    private ActionMode mActionMode;
    public AVLoadingIndicatorView loadingIndicator;
    public View checkBoxView;
    public AlertDialog dialog;
    public AlertDialog.Builder dialogBuilder;
    private VerseFetch verseFetch;
    /**
     * dbr holds this screen's reading reference; it stays null until onStart sets it, and becomes
     * an empty string when the intent carries none.
     */
    private String bkid, chid, vid, dbr;
    private int sid, eid;
    /**
     * Playback state copied from the latest service broadcast. Before any broadcast arrives it
     * reads as not speaking, index 0 and no reading, so the first button press goes to play().
     */
    private boolean isVoiceSpeaking = false;
    private int voiceIndex = 0;
    private String serviceDbr = "";
    private FloatingActionButton mFab;
    private int vStart = 0, vEnd = 0;


    private TextToSpeech talk;

    /**
     * Wraps the base context so that view inflation passes through ViewPump before the activity
     * uses it.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
        }
    }

    /**
     * Handles the comment editor's result (request 101). When it reports a change, the verse at
     * the position saved under _com_clicked_int_ takes the new comment text and only that row is
     * redrawn. The position is read from shared preferences three times, so it has to stay the
     * same across the three reads; with no saved position the default -1 is passed on to the
     * adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 101:

                    boolean isComChanged = result.getBooleanExtra("isComChanged", false);

                    if (isComChanged) {

                        VersesModel m = adapter.get(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1));
                        m.setComment(result.getStringExtra("ComChanged"));

                        adapter.update(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1), m);
                        adapter.notifyItemChanged(ClassUtils.getSharedPref(this).getInt("_com_clicked_int_", -1));
                    }
            }
        }
        super.onActivityResult(requestCode, resultCode, result);

    }

    @Override
    public void onBackPressed() {

        // Ends the activity, then lets the default back handling run.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Only the floating button is handled. Its action depends on the state held from the last
     * broadcast: speaking or not, and whether the service's reading is this screen's reading.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.fab) {

            if (isVoiceSpeaking) {

                // When the service is reading this same reading, the button pauses it. For a
                // different reading, the user chooses between stopping the service and replacing
                // its reading with this one.
                if (this.serviceDbr.equals(this.dbr))
                    pause();
                else {
                    new AlertDialog.Builder(this)
                            .setTitle("Information")
                            .setMessage("You are listening to " + this.serviceDbr + ". What do you want?")
                            .setNeutralButton("STOP IT", (dialog, which) -> stop())
                            .setPositiveButton("PLAY THIS", (dialog, which) -> stopAndPlayThis())
                            .create().show();
                }
            } else {

                // The settings hint dialog opens on every press made while nothing is speaking,
                // until its "Don't show this again" box is ticked; setUpChkBox saves that choice
                // under _dtts_chk_. Playback starts whether or not the dialog is shown.
                boolean isTTSCheck = ClassUtils.getSharedPref(this).getBoolean("_dtts_chk_", false);

                if (!isTTSCheck) {//check if tts_check is checked

                    dialog.show();
                }

                // A voice index above zero means the service is part way through a reading; this
                // reading resumes there, and any other one is replaced by this one.
                if (voiceIndex > 0 && this.dbr.equals(this.serviceDbr)) {

                    resume();

                } else play();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            // The theme is set before super.onCreate and setContentView so the inflated views use
            // it. A failure is only logged, and the default theme stays.
            this.setTheme(MainApplication.getInstance().getAppTheme(false));

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dbr);

        this.mFab = findViewById(R.id.fab);
        this.mFab.setOnClickListener(this);

        this.classUtils = ClassUtils.getInstance(this);
        this.database = SwSqliteDb.getInstance(getApplicationContext());
        this.recyclerView = findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);

        adapter = new RecycleViewAdapter(verses, this, new ShareDialog(this));
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        classUtils.requestNewInterstitial();

        datePicker = findViewById(R.id.dpicker);

        // A tap toggles selection only while an action mode is open, and a long press toggles
        // selection and can open one. Swiping left shows the button and swiping right hides it.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {

                if (mActionMode != null) {
                    onListItemSelect(position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                onListItemSelect(position);
            }

            @Override
            public void onDoubleClick(View view, int position) {

            }

            @Override
            public void onSwipeLeft() {

                showFab();
            }

            @Override
            public void onSwipeRight() {

                hideFab();
            }
        }));

        if (this.getSupportActionBar() != null) {

            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The custom action bar view holds the reading reference and the title text. onStart fills
        // both text views, so they must exist before it runs.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(this).inflate(R.layout.smsbar, null);

        this.chapterNumberView = v.findViewById(R.id.cno);
        this.chapterNameView = v.findViewById(R.id.cName);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        this.getSupportActionBar().setCustomView(v, params);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingIndicator = findViewById(R.id.avi);
        loadingIndicator.smoothToShow();

        this.classUtils.goToSettings(this);

        // setUpChkBox has to run before the dialog is built, because the builder takes
        // checkBoxView as its content view.
        this.setUpChkBox();

        dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Better Control");
        dialogBuilder
                .setMessage(" You can now control the pitch, speed and choose between a male voice or a female voice in Text-To-Speech Settings. " +
                        "Do you want to check it out?")
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Accepting switches the button to its close icon and opens the settings
                    // screen.
                    public void onClick(DialogInterface dialog, int id) {

                        mFab.setImageResource(R.drawable.ic_close_black_36dp);
                        startActivity(new Intent(DbrActivity.this, SettingsActivity.class));
                    }
                })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        dialog = dialogBuilder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dbr, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item plays the click sound first. The calendar item toggles the date picker
        // between visible and gone.
        this.classUtils.clickSound();

        switch (item.getItemId()) {

            case android.R.id.home:

                this.finish();
                break;

            case R.id.bnot:

                MyNotesDialogFragment dialogFrag = new MyNotesDialogFragment();
                dialogFrag.show(getSupportFragmentManager(), dialogFrag.getTag());
                break;

            case R.id.bcal:

                this.datePicker.setVisibility(this.datePicker.isShown() ? View.GONE : View.VISIBLE);
                break;

            case R.id.bset:

                Intent i = new Intent(DbrActivity.this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // With the receiver unregistered here, broadcasts sent while the screen is in the
        // background are not received; the stored state changes again only with the next broadcast
        // after onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        this.classUtils.showAds(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Four seconds after each resume, the button animation runs while the _fabAnimCnt counter,
        // starting at 5, is above zero. Each run lowers it by one, so five resumes animate and the
        // sixth sees 0 and does not.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                int i = ClassUtils.getSharedPref(DbrActivity.this).getInt("_fabAnimCnt", 5);

                if (i > 0) {

                    animateFab();
                    classUtils.saveIntSharedPref("_fabAnimCnt", --i);
                }
            }
        }, 4000);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("_dbr_reading_intent_"));

        // The isBibReset flag triggers a full rebind of the verses on screen.
        boolean isReset = ClassUtils.getSharedPref(this).getBoolean("isBibReset", false);

        if (isReset) {

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {

            this.dbr = getIntent() != null && getIntent().getStringExtra(EXTRA_DBR) != null ? getIntent().getStringExtra(EXTRA_DBR) : "";

            if (!this.dbr.equals("")) {

                // The title becomes the daily reading label. ": " and the date follow only when a
                // date extra is present, and the reference goes into the number view.
                String date = getIntent().getStringExtra(EXTRA_DBR_DATE) != null ? ": " + getIntent().getStringExtra(EXTRA_DBR_DATE) : "";

                this.chapterNameView.setText(getString(R.string.dailyr) + date);
                this.chapterNumberView.setText(this.dbr);

                ClassUtils.showLogger("dbr: " + this.dbr + "\tcontains(): " + this.dbr.contains(","));

                this.verseFetch = new VerseFetch(this, this.dbr, this);
                // The fetch runs on a single worker thread, which ends after it. Its result comes
                // back through sendVerseFetchResult on that thread.
                ExecutorService fetch = Executors.newFixedThreadPool(1);
                fetch.execute(() -> verseFetch.processDbr());
                fetch.shutdown();
            }

        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    @Override
    public void onStop() {
        // Stops and releases the text-to-speech engine only when it exists and is currently
        // speaking.
        if (this.talk != null && this.talk.isSpeaking()) {
            this.talk.stop();
            this.talk.shutdown();
        }
        super.onStop();
    }

    /**
     * Called on the fetch worker thread, so adding the verses and hiding the loading indicator are
     * posted to the UI thread. An empty list changes nothing, and the indicator stays shown.
     */
    @Override
    public void sendVerseFetchResult(List<VersesModel> v) {

        if (v.size() > 0) {
            runOnUiThread(() -> {
                adapter.addAll(v);
                if (loadingIndicator.isShown())
                    loadingIndicator.smoothToHide();
            });
        }
    }

    /**
     * Sends the adapter's full verse list and this reading's reference to the service as a play
     * request. The list travels as a Serializable in the extras bundle, so the list and its
     * VersesModel items must be serializable.
     */
    private void play() {

        verses = this.adapter.getAll();

        if (verses.size() <= 0) classUtils.showToast("Invalid verse list");

        Intent intent = new Intent(this, DbrReadingForegroundService.class);

        intent.setAction(DbrReadingForegroundService.PLAY_ACTION);
        intent.putExtra(DbrReadingForegroundService.BIBLE_TEXT, this.dbr);

        Bundle bundle = new Bundle();

        bundle.putSerializable(DbrReadingForegroundService.LIST_KEY, (Serializable) verses);
        intent.putExtras(bundle);
        startService(intent);

    }

    /**
     * Pause and resume send only the action, with no reading or verse list.
     */
    private void pause() {
        Intent intent = new Intent(this, DbrReadingForegroundService.class);

        intent.setAction(DbrReadingForegroundService.PAUSE_ACTION);
        startService(intent);
    }

    private void resume() {
        Intent intent = new Intent(this, DbrReadingForegroundService.class);

        intent.setAction(DbrReadingForegroundService.RESUME_ACTION);
        startService(intent);
    }

    /**
     * Returns the result of stopService, which is true only when the service was running and has
     * now been stopped.
     */
    private boolean stop() {

        Intent intent = new Intent(this, DbrReadingForegroundService.class);

        return stopService(intent);

    }

    /**
     * This reading starts playing one second after a successful stop. If no service was running,
     * nothing is played.
     */
    private void stopAndPlayThis() {

        if (this.stop()) {

            new Handler().postDelayed(() -> {

                this.play();
            }, 1000);
        }
    }


    // Updates the play button and the scroll position from reading broadcasts
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // A missing VOICE_ON extra counts as speaking, and a missing index counts as 0. The list
        // scrolls only when the broadcast is for this screen's reading, compared ignoring case;
        // for example, index 12 brings the thirteenth verse into view.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent

            voiceIndex = intent.getIntExtra(VOI_INDEX, 0);
            isVoiceSpeaking = intent.getBooleanExtra(VOICE_ON, true);

            if (isVoiceSpeaking)
                mFab.setImageResource(R.drawable.ic_close_black_36dp);
            else
                mFab.setImageResource(R.drawable.ic_play_circle_filled_black_36dp);

            serviceDbr = intent.getStringExtra(VOICE_DBR);

            if(dbr.equalsIgnoreCase(serviceDbr)) {

                runOnUiThread(() -> Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(voiceIndex));
            }
        }
    };

    /**
     * Builds the checkbox view shown inside the hint dialog; ticking or unticking it saves the
     * choice straight away. If no inflater is returned, checkBoxView stays null and the dialog
     * gets no checkbox.
     */
    public void setUpChkBox() {

        LayoutInflater inflater = (LayoutInflater) DbrActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) return;
        checkBoxView = inflater.inflate(R.layout.checkbox, null);

        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            DbrActivity.this.classUtils.saveBoolSharedPref("_dtts_chk_", isChecked);

        });

        checkBox.setText("Don't show this again");
    }

    /**
     * Toggles one row, then keeps the action mode in line with the selection count. The first
     * selected row opens it, the last deselected row finishes it, and in between its title shows
     * the count, for example "3 selected".
     */
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0 ? true : false;

        if (hasCheckedItems && mActionMode == null) {

            mActionMode = startSupportActionMode(new ToolbarActionModeCallback(
                    this, adapter, verses, false, ClassUtils.getSharedPref(this).getString("_log_userid_", "")));
        } else if (!hasCheckedItems && mActionMode != null) {

            mActionMode.finish();
        }

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
    }

    /**
     * Clears the stored action mode so that the next selection opens a new one instead of reusing
     * a finished one.
     */
    public void setNullToActionMode() {
        if (mActionMode != null)
            mActionMode = null;
    }

    /**
     * Each tick flips the button between hidden and shown. On finish, the swipe hint appears and
     * the button is left visible.
     */
    public void animateFab() {

        new CountDownTimer(0, 2000) {

            public boolean visible = true;

            public void onTick(long millisUntilFinished) {

                if (this.visible)
                    hideFab();
                else
                    showFab();

                this.visible = !this.visible;
            }

            public void onFinish() {
                classUtils.showSnack("Swipe Right/Left to control Button", mFab);
                showFab();
            }
        }.start();
    }

    /**
     * The isShown check keeps repeated swipes from restarting the animation. The button slides in
     * from the right.
     */
    public void showFab() {

        if (!mFab.isShown()) {

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.pull_in_right);

            mFab.startAnimation(animation);
            mFab.show();
        }
    }

    /**
     * Hides the button only when it is visible, sliding it out to the right.
     */
    public void hideFab() {

        if (mFab.isShown()) {

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

            mFab.startAnimation(animation);
            mFab.hide();
        }
    }

    private AdView mAdView;

}
