/*
 * Runs GolfVoiceService under Robolectric with a shadowed TextToSpeech. It checks that speech
 * waits for engine init, that separate game messages combine into the hole sentence, that the busy
 * flag clears once the main looper runs, and that ON_GAME_EXIT resets the service.
 */
package com.lanvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GolfVoiceServiceTest {
    GolfVoiceService voice;
    TextToSpeech tts;

    @Before
    public void setUp() {
        Waits.resetApp();
        voice = GolfVoiceService.getInstance();
        voice.setContext(RuntimeEnvironment.getApplication());
        // The shadow returns the engine that setContext just created, so the test can drive its
        // init listener and read what it spoke.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void speaksTheWelcomeOnceTheEngineIsReadyAndTheHoleFromTheGameMessages() throws Exception {
        voice.start_welcome_voice();
        // Nothing is spoken before onInit; until then the welcome waits in pendingText.
        assertEquals(null, shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Welcome to NAVI Caddie.", shadowOf(tts).getLastSpokenText());

        // Hole and distance arrive in separate messages, which setMessage merges into one map.
        voice.setMessage(new JSONObject("{\"msgId\":\"ON_FOUND_NEW_HOLE\",\"msg\":{\"hole9_no\":\"3\",\"even_par\":\"4\"}}"));
        voice.setMessage(new JSONObject("{\"msgId\":\"ON_TARGET_DISTANCE_CHANGED\",\"msg\":{\"distance\":\"152\"}}"));
        voice.run_voice();
        assertEquals("Hole 3, par 4, 152 meters.", shadowOf(tts).getLastSpokenText());
        assertTrue(voice.is_running_voice);
        // Running the main looper lets the shadow deliver the utterance callbacks that clear the
        // flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(voice.is_running_voice);

        voice.setMessage(new JSONObject("{\"msgId\":\"ON_GAME_EXIT\",\"msg\":{}}"));
        voice.run_voice();
        assertEquals("The game has not started yet.", shadowOf(tts).getLastSpokenText());
    }
}
