/*
 * Robolectric tests that drive the Bible reader and the daily reading screens into their reading
 * foreground services, then check what the speech engine said, what the notifications show and
 * which icon the play buttons carry. Engine replaces TextToSpeech so that each utterance's start
 * and done callbacks arrive as separate main-looper tasks, which lets step() halt reading at an
 * exact count of spoken texts. A test stores preferences or today's plan row, opens a screen and
 * taps play. Then started() runs the queued service and engine() reports the engine ready. press()
 * and action() tap notification controls and hand the resulting start intent to the service, and
 * tearDown destroys every service that end() has not already destroyed.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.services.BibleReadingForegroundService;
import apps.syst.com.devbib.services.DbrReadingForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Issue 9, J13 and J15: listening to a chapter and to the day's reading, with the notification's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.Engine.class)
public class ListenTest {
    private Application app;
    /**
     * Every service run through started() is collected here for tearDown; end() removes one it
     * destroys itself, so no service is destroyed twice.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** A speech engine: each utterance starts, then is done, unless stop() or a flushing speak() cuts it off first. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        /**
         * Generation counter: each speak() and each stop() increments it, and a posted callback
         * fires only while its captured number still equals it, so only the latest utterance can
         * report start or done.
         */
        private int current;
        /**
         * Set by speak() and cleared by stop() or by the latest utterance's done callback;
         * isSpeaking() returns it.
         */
        private boolean speaking;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
            // The superclass records the text in the spoken list that every assertion here reads.
            super.speak(text, queueMode, params, null);
            int mine = ++current;
            speaking = true;
            Handler main = new Handler(Looper.getMainLooper());
            // Start and done are posted as two separate tasks, so an utterance needs two looper
            // tasks to finish; step() can stop between them, leaving a verse spoken but not done.
            main.post(() -> {
                if (mine != current) return;
                getUtteranceProgressListener().onStart(id);
                main.post(() -> {
                    if (mine != current) return;
                    speaking = false;
                    getUtteranceProgressListener().onDone(id);
                });
            });
            return TextToSpeech.SUCCESS;
        }

        @Override
        @Implementation
        protected int stop() {
            // Bumping current turns the callbacks already posted for the utterance in progress
            // into no-ops, so a stopped verse never reports done and the service gets no cue to
            // move on.
            current++;
            speaking = false;
            return super.stop();
        }

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }
    }

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Screens.installDatabase();
        // Selects the single "kjv_vtxt" entry under "bselver" before any screen reads the
        // preferences.
        ClassUtils.getSharedPref(app).edit().putStringSet("bselver", Set.of("kjv_vtxt")).commit();
    }

    /** The system ends the services with the test; their playing state is static. */
    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
        // Only the remote player test sets this property; clearing it keeps the catalogue from
        // leaking into later tests.
        System.clearProperty("devbib.dbt.catalogue");
    }

    @Test
    public void readerPlaysTheChapterAloudWithTheVoiceSetAndFollowsIntoTheNextChapter() throws Exception {
        // Pitch and rate are stored as strings; the assertion on params shows "1.5" and "0.9"
        // arriving as 150 and 90.
        ClassUtils.getSharedPref(app).edit().putString("tts_p", "1.5").putString("tts_sr", "0.9").putBoolean("tts_v", false).commit();
        ReadBibActivity reader = reader(1, 1);
        List<String> genesis1 = texts(reader);
        ServiceController<BibleReadingForegroundService> service = play(reader, "Text-to-Speech");
        ShadowTextToSpeech tts = engine();
        // Waits for at least 33 texts: indices 0 to 30 are the 31 verses of Genesis 1, index 31 is
        // the chapter announcement and index 32 is the first verse of chapter 2.
        Screens.settle(() -> tts.getSpokenTextList().size() > 32);

        assertEquals(genesis1, tts.getSpokenTextList().subList(0, 31));
        assertEquals("Next Chapter, Chapter 2", tts.getSpokenTextList().get(31));
        // the reader has followed the service into chapter 2, whose first verse was read next
        assertEquals("Gen.2.1", verses(reader).get(0).getOsisRef());
        assertEquals(verses(reader).get(0).getVerseText(), tts.getSpokenTextList().get(32));
        assertEquals("en-us-x-sfg#female_2-local", tts.getCurrentVoice().getName());
        // The engine's mParams field is read by reflection from the last instance the service
        // created.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(List.of(150, 90), List.of(params.getInt("pitch"), params.getInt("rate")));
        assertEquals(897, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, foregroundType(BibleReadingForegroundService.class));
    }

    @Test
    public void notificationButtonsPauseResumeSkipAndStopTheReading() throws Exception {
        ReadBibActivity reader = reader(1, 1);
        List<String> genesis1 = texts(reader);
        ServiceController<BibleReadingForegroundService> service = play(reader, "Text-to-Speech");
        ShadowTextToSpeech tts = engine();
        // step() rather than settle(), so the engine is left with the fifth verse started but not
        // finished.
        step(() -> tts.getSpokenTextList().size() == 5);

        // Pausing cuts off the fifth verse; after settling, the spoken list still holds exactly
        // the first five verses.
        press(service, R.id.mpause);
        Screens.settle();
        assertEquals(genesis1.subList(0, 5), tts.getSpokenTextList());
        assertEquals(R.drawable.ic_play_circle_filled_black_36dp, icon(reader.findViewById(R.id.fab)));
        assertEquals(View.VISIBLE, notification(service).findViewById(R.id.mresume).getVisibility());

        press(service, R.id.mresume);
        step(() -> tts.getSpokenTextList().size() == 7);
        // Resuming repeats the verse that was cut off: spoken indices 5 and 6 equal verse indices
        // 4 and 5, so verse index 4 is spoken twice.
        assertEquals(genesis1.subList(4, 6), tts.getSpokenTextList().subList(5, 7));
        assertEquals(R.drawable.ic_close_black_36dp, icon(reader.findViewById(R.id.fab)));

        press(service, R.id.mnext);
        // The announcement is spoken during the press itself; the reader only moves to chapter 2
        // once step() runs the looper.
        assertEquals("Next Chapter, Chapter 2", tts.getLastSpokenText());
        step(() -> "Gen.2.1".equals(verses(reader).get(0).getOsisRef()));
        assertEquals("Genesis 2", ((TextView) notification(service).findViewById(R.id.title)).getText().toString());

        press(service, R.id.mprev);
        assertEquals("Chapter 1", tts.getLastSpokenText());
        step(() -> "Gen.1.1".equals(verses(reader).get(0).getOsisRef()));
        // The verse spoken right after the "Chapter 1" announcement is the first verse of Genesis
        // 1.
        assertEquals(genesis1.get(0), tts.getSpokenTextList().get(tts.getSpokenTextList().indexOf("Chapter 1") + 1));

        press(service, R.id.mstop);
        // Stop makes the service stop itself; end() checks that and destroys it.
        end(service);
        assertEquals(R.drawable.ic_play_circle_filled_black_36dp, icon(reader.findViewById(R.id.fab)));
    }

    @Test
    public void readingEndsWithTheBiblesLastChapterAndNextGoesNoFurther() throws Exception {
        // Book 66, chapter 22 is the last chapter, so Next has nowhere to go.
        ReadBibActivity reader = reader(66, 22);
        List<String> revelation22 = texts(reader);
        ServiceController<BibleReadingForegroundService> service = play(reader, "Text-to-Speech");
        ShadowTextToSpeech tts = engine();
        // press() needs a foreground notification to find its buttons, so this waits until the
        // service has posted one.
        step(() -> shadowOf(service.get()).getLastForegroundNotification() != null);

        press(service, R.id.mnext);
        Screens.settle();
        assertEquals("You have reached the last chapter", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No announcement is added: the spoken list holds exactly the chapter's verse texts.
        assertEquals(revelation22, tts.getSpokenTextList());
    }

    @Test
    public void remotePlayerPlaysTheChaptersRecordedAudio() throws Exception {
        System.setProperty("devbib.dbt.catalogue", ListenTest.class.getResource("/dbt-catalogue.json").getPath());
        DataSource audio = DataSource.toDataSource("https://127.0.0.1:8443/dbt/audio/ENGKJVO1DA/Gen_1.mp3");
        // Duration of 60_000 ms and a preparation delay of 0, so the shadow player prepares for
        // this URL without waiting.
        ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ReadBibActivity reader = reader(1, 1);
        ServiceController<BibleReadingForegroundService> service = play(reader, "Remote Player");
        // The service's mediaPlayer field is read by reflection to reach its shadow.
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service.get(), "mediaPlayer"));
        Screens.settle(() -> player.getState() == ShadowMediaPlayer.State.STARTED);

        assertEquals(audio, player.getDataSource());
        assertEquals("Genesis 1", ((TextView) notification(service).findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.ic_close_black_36dp, icon(reader.findViewById(R.id.fab)));
    }

    @Test
    public void dailyReadingFromThePlanIsReadAloudAndItsNotificationPausesResumesAndStops() throws Exception {
        today("Ps.117,Ps.134,Ps.131");
        MainActivity main = PlanTest.startMain();
        main.findViewById(R.id.mdbrall).performClick();
        DbrActivity dbr = Screens.follow(main, DbrActivity.class);
        // The day's three passages show as 7 rows once loaded.
        Screens.settle(() -> dbr.adapter.getAll().size() == 7);
        dbr.findViewById(R.id.fab).performClick();
        ServiceController<DbrReadingForegroundService> service = started(DbrReadingForegroundService.class);
        ShadowTextToSpeech tts = engine();
        // Two texts: the passage announcement, then the text of row 1.
        step(() -> tts.getSpokenTextList().size() == 2);

        action(service, "PAUSE");
        Screens.settle();
        // Pausing stopped row 1's text before it was done, so nothing further is spoken.
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals(R.drawable.ic_play_circle_filled_black_36dp, icon(dbr.findViewById(R.id.fab)));
        action(service, "RESUME");
        step(() -> tts.getSpokenTextList().size() == 4);
        List<VersesModel> rows = dbr.adapter.getAll();
        // Row 1's text appears twice because resuming repeats the verse that the pause cut off.
        assertEquals(List.of("First Bible Reading Passage", rows.get(1).getVerseText(), rows.get(1).getVerseText(),
                rows.get(2).getVerseText()), tts.getSpokenTextList());
        action(service, "STOP");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, foregroundType(DbrReadingForegroundService.class));
    }

    /** Another reading's screen, told that the first is paused part-way, plays its own reading. */
    @Test
    public void playOnAnotherReadingWhileOneIsPausedReadsTheOther() throws Exception {
        today("Ps.117,Ps.134,Ps.131");
        MainActivity main = PlanTest.startMain();
        main.findViewById(R.id.mdbrall).performClick();
        DbrActivity first = Screens.follow(main, DbrActivity.class);
        Screens.settle(() -> first.adapter.getAll().size() == 7);
        first.findViewById(R.id.fab).performClick();
        ServiceController<DbrReadingForegroundService> service = started(DbrReadingForegroundService.class);
        ShadowTextToSpeech tts = engine();
        step(() -> tts.getSpokenTextList().size() == 2);
        action(service, "PAUSE");
        // A second daily reading screen, opened on "Ps.1" through the extra, while the service
        // still holds the first reading.
        DbrActivity other = Robolectric.buildActivity(DbrActivity.class, new Intent(app, DbrActivity.class).putExtra("extra.dbr", "Ps.1")).setup().get();
        Screens.settle(() -> other.adapter.getAll().size() == 6);
        // the service reports its state again, as on any request: the first reading, part-way, silent
        service.get().onStartCommand(new Intent(app, DbrReadingForegroundService.class).setAction("_pause_action_"), 0, 3);
        Screens.settle();

        other.findViewById(R.id.fab).performClick();
        // The second play request is delivered as start id 4, after the request sent with id 3.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        step(() -> tts.getSpokenTextList().size() == 3);

        // Indices 0 and 1 are the first reading's announcement and verse, so index 2 shows that
        // the service switched to the other screen's first row.
        assertEquals(other.adapter.getAll().get(0).getVerseText(), tts.getSpokenTextList().get(2));
    }

    /** The home button hands the service only the day's references; an open reader is not moved by its progress. */
    @Test
    public void homeButtonReadsTheDaysPassagesWhileTheOpenReaderStaysOnItsChapter() throws Exception {
        today("Ps.117,Ps.134,Ps.131");
        MainActivity main = PlanTest.startMain();
        // The reader is opened on book 40, chapter 5 before the home button starts the day's
        // passages.
        ReadBibActivity reader = reader(40, 5);
        main.findViewById(R.id.voicdbrall).performClick();
        ServiceController<DbrReadingForegroundService> service = started(DbrReadingForegroundService.class);
        ShadowTextToSpeech tts = engine();
        // The service stops itself once every passage has been read, so settling until then
        // collects all spoken texts.
        Screens.settle(() -> shadowOf(service.get()).isStoppedBySelf());

        // Eleven texts; index 0 announces the first passage, indices 1 and 2 are Psalm 117's
        // verses, and index 3 announces the next passage.
        assertEquals(11, tts.getSpokenTextList().size());
        assertEquals("O Praise the LORD, all ye nations: praise him, all ye people.", tts.getSpokenTextList().get(1));
        assertEquals("Next Bible Reading Passage", tts.getSpokenTextList().get(3));
        // The reader still shows Matthew 5 and its play icon, so the daily service's progress
        // never reached it.
        assertEquals("Matt.5.1", verses(reader).get(0).getOsisRef());
        assertEquals(R.drawable.ic_play_circle_filled_black_36dp, icon(reader.findViewById(R.id.fab)));
    }

    /** What the manifest declares the service to be in the foreground for. */
    private int foregroundType(Class<? extends Service> type) throws Exception {
        // Reads the service's declared foreground type through the package manager.
        return app.getPackageManager().getServiceInfo(new ComponentName(app, type), 0).getForegroundServiceType();
    }

    private void today(String reading) {
        try (SQLiteDatabase db = PlanTest.database()) {
            // Today's plan row is the one whose _id_ equals the current day of the year; the
            // database closes when the try block ends.
            db.execSQL("UPDATE _dbr_ SET dv_dbr = ? WHERE _id_ = ?",
                    new Object[]{reading, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)});
        }
    }

    /** The reader as the home screen's button opens it, on the chapter read last. */
    private ReadBibActivity reader(int book, int chapter) throws InterruptedException {
        // Committed before the activity is built, so the reader opens on this book and chapter.
        ClassUtils.getSharedPref(app).edit().putInt("_bkspn_", book).putInt("_chspn_", chapter).commit();
        Intent intent = new Intent(app, ReadBibActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ReadBibActivity reader = Robolectric.buildActivity(ReadBibActivity.class, intent).setup().get();
        Screens.settle();
        return reader;
    }

    private static List<VersesModel> verses(ReadBibActivity reader) {
        // The verses the reader currently shows, straight from its recycler view's adapter.
        return ((RecycleViewAdapter) ((RecyclerView) reader.findViewById(R.id.recyclerview)).getAdapter()).getAll();
    }

    private static List<String> texts(ReadBibActivity reader) {
        List<String> texts = new ArrayList<>();
        for (VersesModel verse : verses(reader)) {
            texts.add(verse.getVerseText());
        }
        return texts;
    }

    /** Taps the reader's play button and picks the player from the menu it opens. */
    private ServiceController<BibleReadingForegroundService> play(ReadBibActivity reader, String player) throws Exception {
        reader.findViewById(R.id.fab).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks each menu row whose text equals player; if no row matches, nothing is started and
        // started() fails with an exception on the first null intent.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (player.equals(menu.getListView().getItemAtPosition(i).toString())) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        return started(BibleReadingForegroundService.class);
    }

    /** Runs the service the app started last, as the system would. */
    private <T extends Service> ServiceController<T> started(Class<T> type) {
        Intent intent;
        // Drains queued start intents, skipping any whose component is not type, so the last
        // relevant start is the one that runs.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        // The first delivery uses start id 1; later deliveries by hand use 2, 3 and 4.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** The speech engine the service made, once it reports ready. */
    private static ShadowTextToSpeech engine() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports SUCCESS to the init listener the service registered, as an engine that has
        // finished loading would.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Runs the main looper one task at a time until done holds. */
    private static void step(BooleanSupplier done) {
        // At most 1000 tasks; if done never holds, the assertion below fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The service stopped itself; the system ends it. */
    private void end(ServiceController<?> service) throws InterruptedException {
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Removed before destroy() so tearDown does not destroy this service a second time.
        services.remove(service);
        service.destroy();
        Screens.settle();
    }

    private View notification(ServiceController<?> service) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a fresh view, so each call reflects the
        // latest notification's buttons and title.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the reading notification; the service gets what its pending intent starts. */
    private void press(ServiceController<?> service, int button) {
        // The click fires the button's pending intent, which queues a service start; that intent
        // is then delivered by hand with start id 2.
        notification(service).findViewById(button).performClick();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    /** Taps an action of the daily reading notification. */
    private void action(ServiceController<?> service, String title) throws Exception {
        // Sends the pending intent of each action whose title equals title; the queued start is
        // then delivered like a notification button's.
        for (Notification.Action action : shadowOf(service.get()).getLastForegroundNotification().actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    private static int icon(ImageView view) {
        // The resource id the shown drawable was created from, so icons are compared by resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
