/*
 * Speaks one fixed English phrase as a sample of the user's text-to-speech settings. testTts
 * creates a TextToSpeech engine, and its init callback applies the US locale, the stored pitch and
 * rate and, on Lollipop and later, a male or female voice. The callback then registers a progress
 * listener and calls speak, which queues the phrase with utterance id "0". Because the listener
 * shuts the engine down once speech finishes or fails, each test builds a fresh engine, which is
 * kept in tts.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TtsTest
{
    public Context context;
    /**
     * The init callback reads this field rather than a local variable, so it works on the engine
     * assigned in testTts.
     */
    public TextToSpeech tts = null;

    public TtsTest(Context context){
        this.context = context;
    }

    /**
     * Static entry used from the init callback. It only forwards to the private instance method.
     */
    public static void speak(TtsTest ttsTest, TextToSpeech tts){
        ttsTest.speakTxt(tts);
    }

    private void speakTxt(TextToSpeech tts){
        try
        {
            // Lollipop added the speak overload that takes a Bundle and an utterance id; older
            // releases take the id inside a HashMap. Either way the id is "0", and QUEUE_FLUSH
            // drops anything still queued on this engine.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                tts.speak("Who is like unto thee Oh Lord! Halleluyah", TextToSpeech.QUEUE_FLUSH, bundle, "0");
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "0");
                tts.speak("Who is like unto thee Oh Lord! Halleluyah", TextToSpeech.QUEUE_FLUSH, params);
            }
        }catch(Exception e){ ClassUtils.showLogger(e); }
    }

    public void testTts(){
        final ClassUtils utils = ClassUtils.getInstance(context);
        try
        {
            // The engine starts asynchronously, so nothing is spoken until onInit reports a
            // status.
            tts = new TextToSpeech(context,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            // Any status other than ERROR counts as ready.
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.US);
                                //***SET TTS Pitch and Rate***//
                                try{
                                    // Pitch and rate are stored as strings. The default "0.8f"
                                    // parses to 0.8 because Float.parseFloat accepts a trailing f.
                                    // A value that does not parse is logged, and the engine keeps
                                    // its own pitch or rate.
                                    String tts_p = ClassUtils.getSharedPref(context)
                                            .getString("tts_p", "0.8f");
                                    tts.setPitch(Float.parseFloat(tts_p));
                                }catch(NumberFormatException e){
                                    ClassUtils.showLogger(e);
                                }
                                try{
                                    String tts_sr = ClassUtils.getSharedPref(context)
                                            .getString("tts_sr", "0.8f");
                                    tts.setSpeechRate(Float.parseFloat(tts_sr));
                                }catch(NumberFormatException e){
                                    ClassUtils.showLogger(e);
                                }
                                /*** SET TTS Gender Voice***/
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Set<String> features=new HashSet<>();
                                    // A "tts_v" value of true, or a missing value, selects male.
                                    // The set holds exactly one feature, so iterator().next()
                                    // reads back the choice just made.
                                    features.add((ClassUtils.getSharedPref(context).getBoolean("tts_v",true)) ? "male" : "female");
                                    Voice v = null;
                                    if (features.iterator().next().equals("female")) {
                                        v = new Voice("en-us-x-sfg#female_2-local",new Locale("en","US"),Voice.QUALITY_HIGH,Voice.LATENCY_LOW,true,features);
                                    } else {
                                        v = new Voice("en-us-x-sfg#male_2-local",new Locale("en","US"),Voice.QUALITY_HIGH,Voice.LATENCY_LOW,true,features);
                                    }
                                    tts.setVoice(v);
                                    int result = tts.setVoice(v);
                                    // Only these two result codes are logged, and speaking goes
                                    // ahead either way.
                                    if (result== TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED)
                                        ClassUtils.showLogger("TTS: This Language is not supported");
                                }
                                // The engine is let go once the phrase has been spoken.
                                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {
                                    }

                                    @Override
                                    public void onDone(String utteranceId) {
                                        tts.shutdown();
                                    }

                                    @Override
                                    public void onError(String utteranceId) {
                                        tts.shutdown();
                                    }
                                });
                                // The listener is set before this call, so the end of this
                                // utterance is seen by it.
                                speak(TtsTest.this, tts);
                            } else {
                                // On init failure the user sees the ttserr message, nothing is
                                // spoken and the engine is let go.
                                utils.showToast(context.getString(R.string.ttserr));
                                tts.shutdown();
                            }
                        }
                    });
        }catch(Exception e){ ClassUtils.showLogger(e);
            // A failure while creating the engine is logged and leaves tts null.
            tts = null;
        }
    }

}
