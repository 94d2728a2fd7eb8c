/*
 * Turns game messages into spoken English. setMessage merges each message's msg fields into
 * gameValues, and run_voice reads hole, par and distance back out of that map to build one
 * sentence. Speech goes through a TextToSpeech engine that setContext creates. Until that engine's
 * onInit reports success, speak only remembers the latest text, and onInit then plays it. speak
 * and the utterance listener together keep is_running_voice true while an utterance plays.
 * play_dingdong is separate: it builds one ToneGenerator on first use and beeps.
 */
package com.lanvazo.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Voice caddie. Keeps what the game messages carry and speaks it through TextToSpeech; the
 * dingdong is a tone from ToneGenerator.
 */
public class GolfVoiceService extends Service implements TextToSpeech.OnInitListener {
    public static final String TAG = "GolfVoiceService";

    /**
     * Set by every constructor call and cleared in onDestroy, so it points at the most recently
     * built instance, whether the system built it or getInstance did.
     */
    public static GolfVoiceService instance;

    public boolean is_running_voice = false;

    TextToSpeech tts;
    ToneGenerator toneGenerator;
    boolean ttsReady = false;
    /**
     * Only the last text requested before the engine is ready is kept; each earlier one is
     * overwritten.
     */
    String pendingText;
    /** The values of the last game messages, by key ("hole9_no", "even_par", "distance", ...). */
    final Map<String, String> gameValues = new HashMap<String, String>();

    public static GolfVoiceService getInstance() {
        if (instance == null) {
            instance = new GolfVoiceService();
            LogService.getInstance().loggingFile(TAG, "@>> GolfVoiceService > getInstance()");
        }
        return instance;
    }

    public GolfVoiceService() {
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // speak cannot work until setContext has made the engine; onCreate does this with the
        // application context, but an instance made by getInstance needs its caller to call
        // setContext.
        setContext(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        LogService.getInstance().loggingFile(TAG, "@>> GolfVoiceService onDestroy()...");
        // tts is still null when setContext never ran.
        if (tts != null) tts.shutdown();
        instance = null;
        super.onDestroy();
    }

    public void setContext(Context context) {
        tts = new TextToSpeech(context, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                is_running_voice = true;
            }

            @Override
            public void onDone(String utteranceId) {
                // onDone and onError both clear the flag, so a failed utterance does not leave it
                // true.
                is_running_voice = false;
            }

            @Override
            public void onError(String utteranceId) {
                is_running_voice = false;
            }
        });
    }

    @Override
    public void onInit(int status) {
        LogService.getInstance().loggingFile(TAG, "@>> TextToSpeech onInit : status = " + status);
        if (status == TextToSpeech.SUCCESS) {
            // The language is set only on success; on failure ttsReady stays false, and every
            // later speak just replaces pendingText.
            tts.setLanguage(Locale.US);
            ttsReady = true;
            // ttsReady is already true here, so speak plays the text instead of storing it again.
            if (pendingText != null) speak(pendingText);
            pendingText = null;
        }
    }

    /**
     * Speaks at once when the engine is ready, else as soon as it is.
     */
    void speak(String text) {
        LogService.getInstance().loggingFile(TAG, "@>> speak : " + text);
        if (!ttsReady) {
            pendingText = text;
            return;
        }
        // Set here as well as in onStart, so callers see the flag at once, before the engine's
        // callback arrives.
        is_running_voice = true;
        // QUEUE_FLUSH drops whatever is still playing or queued, so the newest request always
        // wins; TAG is the utterance id that the listener receives.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
    }

    public void start_welcome_voice() {
        speak("Welcome to NAVI Caddie.");
    }

    /**
     * Speaks the current hole, its par and the distance.
     */
    public void run_voice() {
        // The presence of hole9_no is what marks a started game.
        if (!gameValues.containsKey("hole9_no")) {
            speak("The game has not started yet.");
            return;
        }
        // With hole9_no "3", even_par "4" and distance "152", this says "Hole 3, par 4, 152
        // meters."
        speak("Hole " + gameValues.get("hole9_no") + ", par " + gameValues.get("even_par")
                + ", " + gameValues.get("distance") + " meters.");
    }

    public void play_dingdong() {
        // Built once, on the notification stream at volume 100, and reused on every later call.
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        // Each call plays one beep lasting 300 ms.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
    }

    /**
     * Keeps the values of a game message {"msgId": ..., "msg": {...}}; ON_GAME_EXIT clears them.
     */
    public void setMessage(JSONObject jsonObject) {
        LogService.getInstance().loggingFile(TAG, "@>> setMessage : " + jsonObject);
        // Emptying the map makes run_voice fall back to the not-started sentence until a message
        // brings hole9_no again.
        if ("ON_GAME_EXIT".equals(jsonObject.optString("msgId"))) {
            gameValues.clear();
            return;
        }
        JSONObject msg = jsonObject.optJSONObject("msg");
        if (msg == null) return;
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A later message overwrites only the keys it carries and keeps the rest, so hole and
            // distance can arrive in separate messages; optString stores every value as text.
            gameValues.put(key, msg.optString(key));
        }
    }
}
