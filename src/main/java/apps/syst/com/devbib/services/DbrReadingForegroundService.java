/*
 * Reads a list of passages aloud with TextToSpeech as a foreground service. onCreate starts the
 * engine asynchronously, and a PLAY intent fills the list from a serialized extra or, failing
 * that, asks VerseFetch to fill it through sendVerseFetchResult. playRunnable then polls until the
 * engine is ready and speaks the entry at voiceIndex. Each utterance id is its index, so onDone
 * can advance to the next entry or stop the service after the last one. Pause, resume and stop
 * come back as service intents from the notification buttons, and each state change is sent as a
 * local broadcast. Most state is static and outlives a single service instance.
 */
package apps.syst.com.devbib.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.DbrActivity;
import apps.syst.com.devbib.Models.VersesModel;
import apps.syst.com.devbib.R;
import apps.syst.com.devbib.VerseFetch;
import apps.syst.com.devbib.VerseFetchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DbrReadingForegroundService extends Service implements VerseFetchCallback {
    /**
     * Static, so it is replaced on each onCreate and shut down in onDestroy.
     */
    private static TextToSpeech talk;
    /**
     * Set only by the init callback on a non-error status, and playRunnable waits for it before
     * speaking.
     */
    private boolean isTtsReady=false;
    private static String bibleText = "";
    /**
     * Position in bibleList of the passage being read, and also the utterance id that onDone
     * matches.
     */
    private static int voiceIndex = 0;
    /**
     * Makes PLAY a no-op while reading. speakTxt and onStart set it true, and pause, stop and the
     * last passage's onDone set it false.
     */
    private static boolean isVoiceSpeaking = false;
    /**
     * Created on the thread that builds the service, so playRunnable runs on that same thread.
     */
    private final Handler mHandler = new Handler();
    private static List<VersesModel> bibleList;
    private ClassUtils cls;
    public static  final String PAUSE_ACTION="_pause_action_";
    public static  final String PLAY_ACTION="_play_action_";
    public static  final String RESUME_ACTION="_resume_action_";
    private static  final String STOP_ACTION="_stop_self_";
    public static  final String BIBLE_TEXT="_bible_text_";
    public static  final String LIST_KEY="_list_data_";
    private static Notification notification;
    /**
     * Counts readiness polls that found the engine not yet initialised.
     */
    private int failedCount =0;



    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh empty list for each created instance, which replaces whatever the static field
        // held before.
        bibleList=new ArrayList<>();
        cls=ClassUtils.getInstance(getApplicationContext());

        kickStartTts();
    }

    private void kickStartTts(){
        ClassUtils.showLogger("DbrReadingService kickStartTts entered");
        try {
            talk = new TextToSpeech(getApplicationContext(), status -> {

                // Any status other than ERROR counts as ready.
                if (status != TextToSpeech.ERROR) {
                    isTtsReady=true;
                    talk.setLanguage(Locale.US);

                    try {
                        // Pitch and rate are stored as strings. Float.parseFloat accepts the float
                        // suffix, so the default "0.8f" gives 0.8, and a malformed value is logged
                        // and leaves the engine's own setting.
                        String strPitch = ClassUtils.getSharedPref(getApplicationContext())
                                .getString("tts_p", "0.8f");
                        talk.setPitch(Float.parseFloat(strPitch));
                    } catch (NumberFormatException e) {
                        ClassUtils.showLogger(e);
                    }

                    try {
                        String strRate = ClassUtils.getSharedPref(getApplicationContext())
                                .getString("tts_sr", "0.8f");
                        talk.setSpeechRate(Float.parseFloat(strRate));
                    } catch (NumberFormatException e) {
                        ClassUtils.showLogger(e);
                    }


                    // Voice objects need API 21, and older devices only get a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Set<String> features = new HashSet<>();
                        // A stored true, which is also the default, selects the male voice, and
                        // false selects the female one.
                        boolean isMale = ClassUtils.getSharedPref(getApplicationContext())
                                .getBoolean("tts_v", true);
                        String gender = "male";
                        if (!isMale)
                            gender = "female";
                        features.add(gender);

                        Voice voice = null;
                        if (gender.equals("female"))
                            voice = new Voice("en-us-x-sfg#female_2-local", new Locale("en", "US"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);
                        else
                            voice = new Voice("en-us-x-sfg#male_2-local", new Locale("en", "US"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);

                        talk.setVoice(voice);

                        int result = talk.setVoice(voice);
                        // A failed voice change is only logged, and reading goes on with the
                        // engine's current voice.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            ClassUtils.showLogger("TTS: This Language is not supported");
                        }
                    } else
                        cls.showToast(getString(R.string.ttschgverr));


                } else
                    cls.showToast(getString(R.string.ttserr));
            });

            talk.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    // Ids are indices as strings, so with three entries the last id is "2".
                    // Finishing "2" resets to 0 and stops the service, while finishing "0" or "1"
                    // moves to the next entry.
                    if (utteranceId.equalsIgnoreCase((bibleList.size() - 1) + "")) {
                        // last passage finished

                        voiceIndex = 0;
                        isVoiceSpeaking=false;
                        stopSelf();
                    } else {
                        // After a pause the flag is false, so the done callback of the interrupted
                        // utterance does not advance the index.
                        if (isVoiceSpeaking) {
                            voiceIndex++;

                                speakTxt();

                        }
                    }
                    // Sent after every completion so the listener can follow the current index.
                    sendFeedback();
                }

                @Override
                public void onError(String utteranceId) {
                    ClassUtils.showLogger("DbrReadingService Talk onError(): "+utteranceId);
                }

                @Override
                public void onStart(String utteranceId) {
                    isVoiceSpeaking = true;
                    sendFeedback();
                }
            });
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Reset before the final broadcast, so listeners see index 0 as playback ends. A pending
        // playRunnable goes with the service.
        mHandler.removeCallbacks(playRunnable);
        voiceIndex = 0;
        sendFeedback();
        if (talk != null) {
            // stop drops the current utterance before shutdown releases the engine.
            talk.stop();
            talk.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A PLAY while already reading is ignored, so a repeated tap does not restart from the
        // first passage.
        if(PLAY_ACTION.equals(intent.getAction())&&!isVoiceSpeaking) {

            // The reference text shown in the notification, sent in every broadcast and passed to
            // VerseFetch.
            bibleText = intent.getStringExtra(BIBLE_TEXT);
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                voiceIndex = 0;
                bibleList.clear();

                try {
                    // An unexpected type in the extra fails the cast, which is logged, and leaves
                    // the list empty so the fetch branch below runs.
                    if (bundle.getSerializable(LIST_KEY) != null) {
                        bibleList.addAll((List<VersesModel>) bundle.getSerializable(LIST_KEY));
                    }
                } catch (Exception e) {
                    ClassUtils.showLogger(e);
                }

                ClassUtils.showLogger("bibleList size: " + bibleList.size());
                //start audio playing
                if (bibleList.size() > 0) {
                    // A one-second delay gives the engine time to finish initialising before the
                    // first attempt.
                    mHandler.postDelayed(playRunnable, 1000);

                } else {
                    //download bible data
                    new VerseFetch(getApplicationContext(), bibleText, this)
                            .processDbr();

                    mHandler.postDelayed(playRunnable, 500);
                }
            }
            else{
                ClassUtils.showLogger("DbrReadingService bundle is null");
            }
        }
        // Acts only while the engine is audibly speaking, and swaps the notification to its RESUME
        // form.
        if(PAUSE_ACTION.equals(intent.getAction())&& talk!=null&&talk.isSpeaking()){
            talk.stop();
            isVoiceSpeaking = false;
            showNotification( false);
        }
        if(RESUME_ACTION.equals(intent.getAction())&& talk!=null&&!talk.isSpeaking()){
            // Re-speaks the current entry from its beginning, because speakTxt flushes the queue
            // and uses voiceIndex.
            speakTxt();
            showNotification( true);
        }
        if(STOP_ACTION.equals(intent.getAction())){
            // Resets the index before stopSelf, so the broadcast from onDestroy reports 0.
            isVoiceSpeaking = false;
            voiceIndex = 0;
            stopSelf();
        }
        // Every start command ends with a state broadcast, even when no branch matched.
        sendFeedback();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                    if (isTtsReady) {
                        speakTxt();
                        showNotification(true);
                        sendFeedback();
                        // Clears any copy still queued so the first speak is not repeated.
                        mHandler.removeCallbacks(playRunnable);
                    } else {
                        // The sixth failed poll calls stopSelf, yet the runnable still reposts
                        // itself, and the removeCallbacks in onDestroy cancels that pending run.
                        failedCount+=1;
                        if (failedCount > 5) {
                            stopSelf();
                        }
                        mHandler.postDelayed(this, 1000);
                    }

            }catch (Exception e){
                ClassUtils.showLogger("Runnable mUpdateTimeTask:  "+e.toString());
            }
        }
    };

    private void sendFeedback(){
        // Sent through LocalBroadcastManager, so it stays inside this app's process.
        Intent intent=new Intent("_dbr_reading_intent_");
        intent.putExtra(DbrActivity.VOI_INDEX, voiceIndex);
        intent.putExtra(DbrActivity.VOICE_ON, isVoiceSpeaking);
        intent.putExtra(DbrActivity.VOICE_DBR, bibleText);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    private void showNotification(boolean isPlaying) {

        Intent pauseIntent= new Intent(this,DbrReadingForegroundService.class);
        pauseIntent.setAction(DbrReadingForegroundService.PAUSE_ACTION);
        // All three service PendingIntents share request code 988, but their different actions
        // keep them as separate intents.
        PendingIntent pausePendingIntent= PendingIntent.getService(getApplicationContext(),988,pauseIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent resumeIntent= new Intent(this,DbrReadingForegroundService.class);
        resumeIntent.setAction(DbrReadingForegroundService.RESUME_ACTION);
        PendingIntent resumePendingIntent= PendingIntent.getService(getApplicationContext(),988,resumeIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent= new Intent(this,DbrReadingForegroundService.class);
        stopIntent.setAction(DbrReadingForegroundService.STOP_ACTION);
        PendingIntent stopPendingIntent= PendingIntent.getService(getApplicationContext(),988,stopIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntent = new Intent(getApplicationContext(), DbrActivity.class);
        notificationIntent.putExtra(DbrActivity.EXTRA_DBR, bibleText);
        // Tapping the notification body opens DbrActivity for the same reference.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 987, notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // API 26 and later require a channel, and creating the same channel id again on every
            // call is allowed.
            NotificationChannel channel = new NotificationChannel(BackGroundJobIntentService.CHANNEL_ID, BackGroundJobIntentService.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            try{
                channel.setLockscreenVisibility(Notification.
                        VISIBILITY_PUBLIC);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                manager.createNotificationChannel(channel);

            }catch (Exception e){
                ClassUtils.showLogger(e);
            }


        }
        // While playing the notification offers PAUSE, when paused it offers RESUME, and both
        // forms add STOP. setOnlyAlertOnce stops reposts from alerting again.
        notification =
                (
                        isPlaying?
                                new NotificationCompat.Builder(getApplicationContext(), BackGroundJobIntentService.CHANNEL_ID)
                                        .setSmallIcon(cls.getNoteSmalIcon())
                                        .setContentTitle(getString(R.string.dailyr))
                                        .setContentText(bibleText)
                                        .setContentIntent(pendingIntent)
                                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                        .setOnlyAlertOnce(true)
                                        .setColor(Color.RED)
                                        .addAction(android.R.drawable.ic_media_pause, "PAUSE", pausePendingIntent)
                                        :
                                new NotificationCompat.Builder(getApplicationContext(), BackGroundJobIntentService.CHANNEL_ID)
                                        .setSmallIcon(cls.getNoteSmalIcon())
                                        .setContentTitle(getString(R.string.dailyr))
                                        .setContentText(bibleText)
                                        .setContentIntent(pendingIntent)
                                        .setOnlyAlertOnce(true)
                                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                        .setColor(Color.RED)
                                        .addAction(android.R.drawable.ic_menu_revert, "RESUME", resumePendingIntent)

                )

                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP", stopPendingIntent)
                .build();

        // The fixed id 897 updates the same notification in place and keeps the service in the
        // foreground.
        startForeground(897, notification);
    }

    private void speakTxt() {
        ClassUtils.showLogger("DbrReadingService speakTxt() entered");
        try {
            // Entries whose type is non-zero are read as a spoken heading ("First" for index 0,
            // "Next" after it), and type 0 entries are read as their verse text.
            String myText = "First Bible Reading Passage";
            if (voiceIndex != 0)
                myText = "Next Bible Reading Passage";

            if (bibleList.get(voiceIndex).getVrType() == 0)
                myText = bibleList.get(voiceIndex).getVerseText();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                // QUEUE_FLUSH drops anything still queued, and voiceIndex is passed as the
                // utterance id that onDone checks.
                talk.speak(myText, TextToSpeech.QUEUE_FLUSH, bundle, voiceIndex + "");
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, voiceIndex + "");
                talk.speak(myText, TextToSpeech.QUEUE_FLUSH, params);
            }

            // Set at once, before the engine's onStart callback confirms it.
            isVoiceSpeaking = true;
        } catch (Exception e) {
            // An empty list makes get throw, which lands here and shows a toast.
            ClassUtils.showLogger(e);
            cls.showToast("Error playing. Try close page");
        }
    }

    @Override
    public void sendVerseFetchResult(List<VersesModel> list) {
        // An empty result leaves the current list in place.
        if(list.size()>0) {
            bibleList.clear();
            bibleList.addAll(list);
        }
    }
}
