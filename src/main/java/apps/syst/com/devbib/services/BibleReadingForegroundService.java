/*
 * Plays a Bible chapter in one of two ways, chosen by the REMOTE extra of each PLAY command: it
 * speaks the verses through TextToSpeech, or it streams a recorded chapter through MediaPlayer. It
 * runs as a foreground service with a custom notification. Commands arrive as intent actions in
 * onStartCommand, from the app or from the notification's buttons, and change the shared state:
 * book and chapter ids, the verse list, voiceIndex, and the speaking and chapter-changing flags.
 * Speech moves verse by verse from the utterance callbacks; streaming builds a URL from two
 * chained Dbt lookups and reports progress from a 100 ms tick. At a chapter's end either path
 * calls onNext, or stops the service after the book's last chapter, and each state change is
 * broadcast locally through sendFeedback.
 */
package apps.syst.com.devbib.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.R;
import apps.syst.com.devbib.ReadBibActivity;
import apps.syst.com.devbib.SwSqliteDb;

import com.faithcomesbyhearing.dbt.Dbt;
import com.faithcomesbyhearing.dbt.callback.AudioLocationCallback;
import com.faithcomesbyhearing.dbt.callback.AudioPathCallback;
import com.faithcomesbyhearing.dbt.model.AudioLocation;
import com.faithcomesbyhearing.dbt.model.AudioPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * A started service rather than a bound one, since onBind returns null; it is also the MediaPlayer
 * error listener.
 */
public class BibleReadingForegroundService extends Service implements MediaPlayer.OnErrorListener {

    /**
     * Action names and extra keys shared by the start intents, the notification buttons and the
     * feedback broadcast; senders and receivers must use these exact strings.
     */
    public static final String PLAY_ACTION = "_play_action_";
    public static final String PAUSE_ACTION = "_pause_action_";
    public static final String RESUME_ACTION = "_resume_action_";
    public static final String NEXT_ACTION = "_next_action_";
    public static final String PREV_ACTION = "_prev_action_";
    public static final String LIST_KEY = "_list_data_";
    public static final String CUR_PER = "_cur_per_";
    public static final String BOOK_ID = "_book_id_";
    public static final String BIBLE_TEXT = "_bible_text_";
    public static final String REMOTE = "_remote_";
    public static final String CHAPTER_ID = "_chapter_id_";
    /**
     * Sent by the notification's stop button, built in showNotification.
     */
    private static final String STOP_ACTION = "_stop_self_";
    /**
     * Static, so the values outlast a destroyed service in the same process: onCreate replaces
     * bibleList and sql, and onDestroy clears voiceIndex and isVoiceSpeaking, but bookId,
     * chapterId and bibleText keep their last values. bibleList holds the current chapter in
     * ascending verse order, and voiceIndex is the position being spoken, which also serves as the
     * utterance id.
     */
    private static List<VersesModel> bibleList;
    private static SwSqliteDb sql;
    private static TextToSpeech talk;
    private static int voiceIndex = 0;
    private static boolean isVoiceSpeaking = false;
    private static String bibleText = "";
    /**
     * Set only by PLAY_ACTION and onNext, and 1 until then.
     */
    private static int bookId = 1, chapterId = 1;
    private static Notification notification;
    /**
     * Set in onNext and cleared once the new chapter is loaded, prepared or fails to fetch; while
     * it is set, the utterance and completion callbacks do not advance the chapter again.
     */
    private boolean isChapterChanging = false;
    /**
     * currentPercentage changes only in the progress tick, so in speech mode it keeps its last
     * value. failedCount counts playRunnable retries. totalChapters is the chapter count of bookId
     * read from the database, and it bounds next, prev and auto-advance.
     */
    private int currentPercentage, failedCount, totalChapters;
    private MediaPlayer mediaPlayer = null;
    /**
     * isTtsReady becomes true only in the TextToSpeech init callback when status is not ERROR.
     * isRemotePlayer picks streaming over speech for play, pause, resume and chapter changes.
     */
    private boolean isTtsReady = false, isRemotePlayer;
    private final Handler mHandler = new Handler();
    /**
     * Reposts itself every 100 ms while audio plays. Only removeCallbacks (on completion, pause or
     * a chapter change) or an exception before postDelayed ends the loop.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                currentPercentage = getProgressPercentage(currentDuration, totalDuration);

                sendFeedback();

                // Running this thread after 100 milliseconds
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                ClassUtils.showLogger("Runnable mUpdateTimeTask:  " + e.toString());
            }
        }
    };
    private ClassUtils cls;
    private final Handler playHandler = new Handler();
    /**
     * Waits for TextToSpeech by posting itself every second until the engine is ready. Then it
     * speaks the entry at voiceIndex, shows the playing notification and broadcasts state. After
     * more than five retries it calls stopSelf.
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {

            ClassUtils.showLogger("Runnable playRunnable entered  ");

            try {
                if (isTtsReady) {
                    prepareSpeakTxt();
                    showNotification(true);
                    sendFeedback();
                    playHandler.removeCallbacks(playRunnable);
                } else {
                    failedCount++;
                    if (failedCount > 5) stopSelf();
                    playHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                ClassUtils.showLogger("Runnable playRunnable:  " + e.toString());
            }
        }
    };

    /**
     * Picks the audio id for a book: ids up to 39 use the first group of three ids, 40 and above
     * the second, and the WH_BIB_SET_AUD preference (default "ENGKJV_WM") selects within the
     * group. For example, bkId 40 with "ENGESV_M" returns SwSqliteDb.ENGESVNT_M; an unrecognised
     * preference value returns the empty string.
     */
    private String getDamId(int bkId) {

        try {
            //OT
            if (bkId <= 39) {
                String s = ClassUtils.getSharedPref(getApplicationContext()).getString(SwSqliteDb.WH_BIB_SET_AUD, "ENGKJV_WM");

                assert s != null;
                switch (s) {
                    case "ENGKJV_WM":
                        return SwSqliteDb.ENGKJVOT_wM;

                    case "ENGKJV_M":
                        return SwSqliteDb.ENGKJVOT_M;

                    case "ENGESV_M":
                        return SwSqliteDb.ENGESVOT_M;
                }

            }
            //NT
            if (bkId >= 40) {

                String s = ClassUtils.getSharedPref(getApplicationContext()).getString(SwSqliteDb.WH_BIB_SET_AUD, "ENGKJV_WM");

                assert s != null;
                switch (s) {
                    case "ENGKJV_WM":
                        return SwSqliteDb.ENGKJVNT_WM;

                    case "ENGKJV_M":
                        return SwSqliteDb.ENGKJVNT_M;

                    case "ENGESV_M":
                        return SwSqliteDb.ENGESVNT_M;
                }
            }
        } catch (NumberFormatException ne) {
            ClassUtils.showLogger(ne);
        }

        return "";
    }

    /**
     * Truncates both times to whole seconds before dividing, then truncates the percentage.
     * Example: 45,900 ms of 180,000 ms gives 45 / 180 = 0.25, so 25.
     */
    private int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds / totalSeconds) * 100);

        // return percentage
        return percentage.intValue();
    }

    /**
     * Loads one chapter from bobsVerses into bibleList and sets the title to the book name plus
     * the chapter number, such as the name followed by " 3". It refreshes totalChapters for the
     * book and saves the book and chapter to the _bkspn_ and _chspn_ preferences. Through
     * setCursor, loading the rows also starts speech.
     */
    private void bibleTask(int bkId, int chId) {

        bibleText = sql.getBookName(String.valueOf(bkId)) + " " + chId;

        bibleList.clear();

        // Rows come back by vid descending; setCursor's front insertion turns them back to
        // ascending.
        String bibRd = "SELECT * FROM bobsVerses WHERE bid=? AND cid=? ORDER BY vid DESC";
        SQLiteDatabase db = sql.getReadableDatabase();

        ClassUtils.showLogger("BibleReadingForegroundService bibleTask() BkId: " + bkId + "   ChId: " + chId);

        Cursor cursor = db.rawQuery(bibRd, new String[]{String.valueOf(bkId), String.valueOf(chId)});
        setCursor(cursor);

        totalChapters = sql.getChaptsNum(String.valueOf(bkId));
        ClassUtils.showLogger("BibleReadingForegroundService bibleTask() totalChapters: " + totalChapters);

        cls.saveIntSharedPref("_bkspn_", bkId);
        cls.saveIntSharedPref("_chspn_", chId);


    }

    private void prepRemotePlaying() {

        String damId = getDamId(bookId);
        // The book's osis name is passed with its dots removed.
        String book = sql.getBookOsisName(String.valueOf(bookId)).replace(".", "");
        String chapter = String.valueOf(chapterId);

        bibleText = sql.getBookName(String.valueOf(bookId)) + " " + chapterId;

        ClassUtils.showLogger("damId: " + damId + " book: " + book + "  chapter: " + chapter);
        Dbt.getAudioLocation(new AudioLocationCallback() {
            @Override
            public void failure(Exception e) {
                ClassUtils.showLogger(e);
                isChapterChanging = false;
                cls.showToast("Ooops.. Check your Internet Connection");
            }

            @Override
            public void success(List<AudioLocation> response) {

                if (response != null && !response.isEmpty()) {

                    final AudioLocation location = response.get(0);

                    Dbt.getAudioPath(damId, book, chapter, new AudioPathCallback() {
                        @Override
                        public void failure(Exception e) {
                            ClassUtils.showLogger(e);
                            isChapterChanging = false;
                            cls.showToast("Ooops.. Check your Internet Connection");
                        }

                        @Override
                        public void success(List<AudioPath> response) {
                            if (response != null && !response.isEmpty()) {
                                final AudioPath path = response.get(0);

                                String base = location.getBaseUrl();
                                String file = path.getPath();

                                String url = "https://" + base + "/" + file;

                                playMedia(url);
                            }

                        }
                    });

                }
            }
        });

    }

    /**
     * prepare() blocks while the stream is fetched, so setting the source and preparing run on a
     * new single-thread executor, not on the caller's thread. Playback itself starts in the
     * prepared listener set in kickStartMediaPlayer.
     */
    private void playMedia(String url) {

        Executors.newSingleThreadExecutor()
                .execute(() -> {

                    try {
                        mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(url));
                        mediaPlayer.prepare();
                        showNotification(true);
                    } catch (IllegalStateException ie) {
                        mediaPlayer.reset();
                        ClassUtils.showLogger(ie);
                        playMedia(url);
                    } catch (IOException e) {
                        ClassUtils.showLogger(e);
                    }

                });
    }

    /**
     * Maps each row to a VersesModel. The verse text is read from the column named by
     * ClassUtils._DEF_BIB_SET_, along with each translation's text and the verse metadata.
     */
    private void setCursor(Cursor cursor) {

        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    VersesModel versesModel = new VersesModel();
                    String bibSet = cursor.getString(cursor.getColumnIndex(ClassUtils._DEF_BIB_SET_));
                    versesModel.setVerseText(bibSet);
                    String amp = cursor.getString(cursor.getColumnIndex("amp_vtxt"));
                    versesModel.setAmpVerseTxt(amp);
                    String kjv = cursor.getString(cursor.getColumnIndex("kjv_vtxt"));
                    versesModel.setKjvVerseTxt(kjv);
                    String nkjv = cursor.getString(cursor.getColumnIndex("nkjv_vtxt"));
                    versesModel.setNkjvVerseTxt(nkjv);
                    String niv = cursor.getString(cursor.getColumnIndex("niv_vtxt"));
                    versesModel.setNivVerseTxt(niv);
                    String esv = cursor.getString(cursor.getColumnIndex("esv_vtxt"));
                    versesModel.setEsvVerseTxt(esv);
                    String msb = cursor.getString(cursor.getColumnIndex("msb_vtxt"));
                    versesModel.setMsbVerseTxt(msb);
                    String nlt = cursor.getString(cursor.getColumnIndex("nlt_vtxt"));
                    versesModel.setNltVerseTxt(nlt);
                    String vNum = cursor.getString(cursor.getColumnIndex("vnum"));
                    versesModel.setVerseNum(vNum);
                    String chapterId = cursor.getString(cursor.getColumnIndex("cid"));
                    versesModel.setChapterID(chapterId);
                    String bookId = cursor.getString(cursor.getColumnIndex("bid"));
                    versesModel.setBookID(bookId);
                    String verseId = cursor.getInt(cursor.getColumnIndex("vid")) + "";
                    versesModel.setVerseID(verseId);
                    String oRef = cursor.getString(cursor.getColumnIndex("oref"));
                    versesModel.setOsisRef(oRef);
                    int fa = cursor.getInt(cursor.getColumnIndex("isfav"));
                    versesModel.setFav(fa);
                    String com = cursor.getString(cursor.getColumnIndex("com"));
                    versesModel.setComment(com);

                    // Rows without isBg or bgcolor columns fall back to no background (bgColor 0,
                    // isBg "0") rather than losing the row.
                    try {
                        String isBg = cursor.getString(cursor.getColumnIndex("isBg"));
                        versesModel.setIsBg(isBg);
                        int bgCol = cursor.getInt(cursor.getColumnIndex("bgcolor"));
                        versesModel.setBgColor(bgCol);
                    } catch (Exception e) {
                        versesModel.setBgColor(0);
                        versesModel.setIsBg("0");
                    }

                    // Inserting at index 0 reverses the descending query order: rows with vid 3,
                    // 2, 1 become [1, 2, 3].
                    bibleList.add(0, versesModel);

                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        } finally {
            if (bibleList.size() > 0) {
                voiceIndex = 0;
                isChapterChanging = false;
                prepareSpeakTxt();
                showNotification(true);
            }
        }


    }

    /**
     * Creates the speech engine and registers the utterance listener that drives verse-by-verse
     * playback. The engine starts up asynchronously, so isTtsReady turns true only later in the
     * callback, and playRunnable polls for it.
     */
    private void kickStartTts() {

        ClassUtils.showLogger("BibleReadingService kickStartTts entered");
        try {
            talk = new TextToSpeech(getApplicationContext(), status -> {
                if (status != TextToSpeech.ERROR) {
                    isTtsReady = true;

                    talk.setLanguage(Locale.US);

                    // pitch and speech rate from preferences
                    try {
                        // Pitch and rate are stored as strings; Float.parseFloat accepts the
                        // trailing f, so the default "0.8f" becomes 0.8. A value that fails to
                        // parse leaves the engine's own setting in place.
                        String p = ClassUtils.getSharedPref(getApplicationContext()).getString("tts_p", "0.8f");
                        assert p != null;
                        talk.setPitch(Float.parseFloat(p));
                    } catch (NumberFormatException ne) {
                        ClassUtils.showLogger(ne);
                    }
                    try {
                        String r = ClassUtils.getSharedPref(getApplicationContext()).getString("tts_sr", "0.8f");
                        assert r != null;
                        talk.setSpeechRate(Float.parseFloat(r));
                    } catch (NumberFormatException ne) {
                        ClassUtils.showLogger(ne);
                    }

                    // voice gender from preferences
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String gender;

                        Set features = new HashSet();
                        // tts_v true, the default, selects the male local voice name and false the
                        // female one.
                        boolean isMale = ClassUtils.getSharedPref(getApplicationContext()).getBoolean("tts_v", true);
                        if (isMale) {//this is male voice
                            gender = "male";
                        } else {//this is female voice
                            gender = "female";
                        }
                        features.add(gender);
                        Voice voice;
                        if (gender.equals("female")) {
                            voice = new Voice("en-us-x-sfg#female_2-local", new Locale("en", "US"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);
                        } else {
                            voice = new Voice("en-us-x-sfg#male_2-local", new Locale("en", "US"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);
                        }

                        talk.setVoice(voice);
                        int result = talk.setVoice(voice);

                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            ClassUtils.showLogger("TTS: This Language is not supported");
                        }

                    } else {
                        cls.showToast(getString(R.string.ttschgverr));
                    }

                } else {
                    cls.showToast(getString(R.string.ttserr));
                }
            });

            talk.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onDone(String utteranceId) {

                    // Utterance ids are list positions as text, so in a 20-verse chapter the id
                    // "19" marks the last verse. After the book's last chapter the service then
                    // stops; otherwise onNext(true) loads the next chapter. Any other finished
                    // utterance moves to the next entry only while isVoiceSpeaking is true.
                    int lastIndex = bibleList.size() - 1;


                    // The chapter check keeps the announcement spoken by onNext from ending the
                    // chapter a second time, and onStart below leaves isVoiceSpeaking alone while
                    // the flag is set.
                    if (!isChapterChanging && utteranceId.equalsIgnoreCase(lastIndex + "")) {
                        voiceIndex = 0;
                        isVoiceSpeaking = false;

                        if (chapterId >= totalChapters) {
                            stopSelf();
                        } else {
                            onNext(true);
                        }

                    } else if (isVoiceSpeaking) {
                        voiceIndex++;
                        prepareSpeakTxt();
                    }

                    sendFeedback();

                }

                @Override
                public void onError(String utteranceId) {
                    ClassUtils.showLogger("BibleReadingService Talk onError(): " + utteranceId);
                }

                @Override
                public void onStart(String utteranceId) {

                    if (!isChapterChanging) {
                        isVoiceSpeaking = true;
                        sendFeedback();
                    }

                }
            });
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

    }

    /**
     * Speaks the entry at voiceIndex: entries with vrType 0 are read as verse text, and any other
     * type is replaced by a fixed heading phrase, "First…" at position 0 and "Next…" elsewhere.
     * voiceIndex must lie within bibleList.
     */
    private void prepareSpeakTxt() {
        int pos = voiceIndex;
        String heading = "Next Bible Reading Passage";
        if (pos == 0) {
            heading = "First Bible Reading Passage";
        }

        int type = bibleList.get(pos).getVrType();
        String verse = bibleList.get(voiceIndex).getVerseText();

        String toSpeak = (type == 0) ? verse : heading;
        speakTxt(toSpeak);
    }

    /**
     * QUEUE_FLUSH drops anything still queued, so each call replaces the current utterance. On
     * Lollipop and later the fourth argument is the utterance id, voiceIndex as text, which onDone
     * compares with the last index; older versions pass the same id through the map.
     */
    private void speakTxt(String txt) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                talk.speak(txt, TextToSpeech.QUEUE_FLUSH, bundle, voiceIndex + "");
            } else {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, voiceIndex + "");
                talk.speak(txt, TextToSpeech.QUEUE_FLUSH, hashMap);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
            cls.showToast("Error playing. Try close page");
        }
    }

    /**
     * Starts the periodic playback progress updates
     */
    public void updateProgress() {

        try {
            // Running this thread after 100 milliseconds
            mHandler.postDelayed(mUpdateTimeTask, 100);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Broadcasts a snapshot of the playback state on the action "_bible_reading_intent_" through
     * LocalBroadcastManager, which delivers it only within this app. It is also called from every
     * progress tick, so listeners get about ten updates a second while streaming.
     */
    private void sendFeedback() {
        Intent intent = new Intent("_bible_reading_intent_");
        intent.putExtra("_voi_index_", voiceIndex);
        intent.putExtra("_voi_on_", isVoiceSpeaking);
        intent.putExtra(REMOTE, isRemotePlayer);
        intent.putExtra(CUR_PER, currentPercentage);
        intent.putExtra("_voice_dbr_", bibleText);
        intent.putExtra(BOOK_ID, bookId);
        intent.putExtra(CHAPTER_ID, chapterId);

        // Send the broadcast message
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Builds the single MediaPlayer used for streaming; before Android O the stream type is set
     * directly, and from O on through AudioAttributes.
     */
    private void kickStartMediaPlayer() {
        mediaPlayer = new MediaPlayer(); // initialize it here

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            }
            mediaPlayer.setOnErrorListener(this);

            // At a chapter's end the progress tick stops. After the book's last chapter the
            // service stops; otherwise the player is reset and the next chapter is fetched, unless
            // a chapter change is already under way.
            mediaPlayer.setOnCompletionListener(player -> {
                if (player != null) {

                    mHandler.removeCallbacks(mUpdateTimeTask);

                    if (chapterId >= totalChapters) {
                        stopSelf();
                    } else {
                        if (!isChapterChanging) {
                            player.reset();
                            onNext(true);
                        }
                    }

                }
            });

            // Fires after prepare() in playMedia: it starts playback, marks the chapter change
            // finished and starts the 100 ms progress tick.
            mediaPlayer.setOnPreparedListener(mediaPlayer -> {

                mediaPlayer.start();
                isVoiceSpeaking = true;

                isChapterChanging = false;

                updateProgress();

                sendFeedback();
            });
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }


    }

    /**
     * Moves chapterId one step forward or back without a bounds check; the PREV and NEXT handlers
     * compare it with 1 and totalChapters first, and the end-of-chapter callbacks only advance
     * before the last chapter.
     */
    private void onNext(boolean next) {

        chapterId = next ? chapterId + 1 : chapterId - 1;

        isChapterChanging = true;
        if (isRemotePlayer) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                isVoiceSpeaking = false;
            }
            // The progress tick restarts once the next chapter is prepared.
            mHandler.removeCallbacks(mUpdateTimeTask);
            try {
                // reset returns the player to idle, the state setDataSource in playMedia requires.
                mediaPlayer.reset();
            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }

            prepRemotePlaying();

        } else {

            if (talk != null && talk.isSpeaking()) {
                talk.stop();
                isVoiceSpeaking = false;
            }
            // Announces the chapter before loading it: moving from 3 to 4 speaks "Next Chapter,
            // Chapter 4", while going back to 2 speaks just "Chapter 2".
            String prefix = (next) ? "Next Chapter, " : "";
            speakTxt(prefix + "Chapter " + chapterId);


            // The 2.5 s delay on the main looper gives the announcement time to play before
            // bibleTask loads the chapter and its first verse flushes the speech queue.
            new Handler(Looper.getMainLooper()).postDelayed(() -> bibleTask(bookId, chapterId), 2500);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // The list, database and ClassUtils are set before the engines are created, since the
        // engines' callbacks use bibleList, sql and cls.
        super.onCreate();

        bibleList = new ArrayList<>();
        sql = SwSqliteDb.getInstance(getApplicationContext());
        cls = ClassUtils.getInstance(getApplicationContext());
        kickStartTts();
        kickStartMediaPlayer();
    }

    /**
     * Broadcasts a stopped state so listeners can reset, then releases the player and shuts down
     * the speech engine.
     */
    @Override
    public void onDestroy() {

        // A pending playRunnable goes with the service.
        playHandler.removeCallbacks(playRunnable);
        voiceIndex = 0;
        isVoiceSpeaking = false;
        isRemotePlayer = false;
        sendFeedback();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (talk != null) {
            talk.stop();
            talk.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // PLAY is ignored while speech or a stream is running. It takes book, chapter, title and
        // mode from the intent, with book and chapter defaulting to 1, and reads the book's
        // chapter count.
        if (PLAY_ACTION.equals(intent.getAction()) && !isVoiceSpeaking) {


            bibleText = intent.getStringExtra(BIBLE_TEXT);
            bookId = intent.getIntExtra(BOOK_ID, 1);
            chapterId = intent.getIntExtra(CHAPTER_ID, 1);
            isRemotePlayer = intent.getBooleanExtra(REMOTE, false);


            totalChapters = sql.getChaptsNum(String.valueOf(bookId));
            voiceIndex = 0;

            // Streaming fetches the chapter at once; the verse list is not used.
            if (isRemotePlayer) {
                prepRemotePlaying();
            } else {

                // Speech mode takes verses from the LIST_KEY extra if they are present, otherwise
                // from the database; either way playRunnable starts speaking a second later, once
                // the engine is ready.
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {

                        bibleList.clear();


                        try {
                            // A missing or wrong-typed extra is only logged; the list stays empty
                            // and the database is used instead.
                            bibleList.addAll((List) bundle
                                    .getSerializable(LIST_KEY));

                        } catch (Exception e) {
                            ClassUtils.showLogger(e);
                        }

                        ClassUtils.showLogger("bibleList size: " + bibleList.size());

                        if (bibleList.size() > 0) {
                            playHandler.postDelayed(playRunnable, 1000);
                        } else {
                            bibleTask(bookId, chapterId);
                            playHandler.postDelayed(playRunnable, 1000);
                        }


                    } else {
                        ClassUtils.showLogger("BibleReadingService bundle is null");
                        bibleTask(bookId, chapterId);
                        playHandler.postDelayed(playRunnable, 1000);
                    }
                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }
            }
        }


        // Each action is tested on its own, so one intent runs only its matching block and then
        // the final broadcast.
        if (PREV_ACTION.equals(intent.getAction())) {

            ClassUtils.showLogger("prev_action entered");

            // The bound is checked here because onNext does not check it.
            if (chapterId > 1) {
                onNext(false);
            } else {
                cls.showToast("You have reached the least chapter");
            }
        }

        if (NEXT_ACTION.equals(intent.getAction())) {

            ClassUtils.showLogger("next_action entered");

            if (chapterId < totalChapters) {
                onNext(true);
            } else {
                cls.showToast("You have reached the last chapter");
            }
        }

        // Pausing keeps the player position or voiceIndex, so RESUME continues from there; the
        // notification switches to show the resume button.
        if (PAUSE_ACTION.equals(intent.getAction())) {

            if (isRemotePlayer) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mHandler.removeCallbacks(mUpdateTimeTask);
                }
            } else {
                if (talk != null && talk.isSpeaking()) {
                    talk.stop();
                }
            }

            isVoiceSpeaking = false;
            showNotification(false);
        }

        if (RESUME_ACTION.equals(intent.getAction())) {

            // Streaming resumes from the paused position and restarts the progress tick.
            if (isRemotePlayer) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    isVoiceSpeaking = true;
                    updateProgress();
                }
            } else {
                // Speech resumes by speaking the whole entry at voiceIndex again, not from the
                // middle of it.
                if (talk != null && !talk.isSpeaking()) {
                    prepareSpeakTxt();
                }
            }

            showNotification(true);
        }

        // Broadcasts a cleared state before stopping; onDestroy broadcasts again.
        if (STOP_ACTION.equals(intent.getAction())) {
            isVoiceSpeaking = false;
            voiceIndex = 0;
            sendFeedback();
            stopSelf();
        }

        // Every command ends with a broadcast of the current state.
        sendFeedback();

        // With START_NOT_STICKY, a killed process does not bring the service back until a new
        // start command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Resolves the theme's colorPrimary as a color value for the notification background; on an
     * exception it returns R.color.colorPrimary instead.
     */
    private int getThemeColorPrimary() {

        try {
            TypedValue typedValue = new TypedValue();
            getApplicationContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            return typedValue.data;
        } catch (Exception e) {
            return R.color.colorPrimary;
        }
    }

    /**
     * Rebuilds the whole notification on each call and passes it to startForeground with id 897,
     * which keeps the service in the foreground and replaces the notification already shown.
     */
    private void showNotification(boolean playing) {
        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews notificationViews = new RemoteViews(getPackageName(),
                R.layout.bible_read_notf_layout_small);

        notificationViews.setInt(R.id.layout, "setBackgroundColor", getThemeColorPrimary());

        // Setting the actions to the views in our custom  notification
        Intent pauseIntent = new Intent(this, BibleReadingForegroundService.class);
        pauseIntent.setAction(PAUSE_ACTION);

        // The five button intents share request code 988 but carry different actions, so they
        // remain separate PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the
        // same action.
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(), 988,
                pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent resumeIntent = new Intent(this, BibleReadingForegroundService.class);
        resumeIntent.setAction(RESUME_ACTION);

        PendingIntent resumePendingIntent = PendingIntent.getService(getApplicationContext(), 988,
                resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, BibleReadingForegroundService.class);
        stopIntent.setAction(STOP_ACTION);

        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 988,
                stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent prevIntent = new Intent(this, BibleReadingForegroundService.class);
        prevIntent.setAction(PREV_ACTION);

        PendingIntent prevPendingIntent = PendingIntent.getService(getApplicationContext(), 988,
                prevIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(this, BibleReadingForegroundService.class);
        nextIntent.setAction(NEXT_ACTION);

        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(), 988,
                nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the notification body opens ReadBibActivity with the current title in the
        // "extra.dbr" extra.
        Intent notificationIntent = new Intent(getApplicationContext(), ReadBibActivity.class);
        notificationIntent.putExtra("extra.dbr", bibleText);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 987,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationViews.setTextViewText(R.id.title, bibleText);

        notificationViews.setOnClickPendingIntent(R.id.mpause, pausePendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.mresume, resumePendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.mprev, prevPendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.mnext, nextPendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.mstop, stopPendingIntent);

        // Create Notification Manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists is allowed, and the system keeps that channel's
        // current importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    BackGroundJobIntentService.CHANNEL_ID,
                    BackGroundJobIntentService.CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            try {
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);

            } catch (Exception e) {
                ClassUtils.showLogger(e);
            }
        }

        // playing true shows the pause button and false the resume button; the rest of the
        // notification is the same.
        if (playing) {

            notificationViews.setViewVisibility(R.id.mresume, View.GONE);
            notificationViews.setViewVisibility(R.id.mpause, View.VISIBLE);
            notification = new NotificationCompat.Builder(getApplicationContext(), BackGroundJobIntentService.CHANNEL_ID)
                    .setSmallIcon(cls.getNoteSmalIcon())
                    .setContentTitle(getString(R.string.biblerd))
                    .setContent(notificationViews)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .build();
        } else {
            notificationViews.setViewVisibility(R.id.mresume, View.VISIBLE);
            notificationViews.setViewVisibility(R.id.mpause, View.GONE);
            notification = new NotificationCompat.Builder(getApplicationContext(), BackGroundJobIntentService.CHANNEL_ID)
                    .setSmallIcon(cls.getNoteSmalIcon())
                    .setContentTitle(getString(R.string.biblerd))
                    .setContent(notificationViews)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .build();
        }

        startForeground(897, notification);
    }
}
