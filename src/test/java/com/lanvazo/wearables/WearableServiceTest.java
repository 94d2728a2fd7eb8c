/*
 * Starts WearableService and broadcasts ON_MESSAGE intents carrying JSON in the MESSAGE extra, as
 * the relay would receive them. The tests check the reactions: a missing MainActivity is started,
 * hole and distance messages reach the voice caddie, the member seq is stored, and the
 * parent-ready message becomes a page request. They also check that malformed or unknown messages
 * are dropped without stopping later ones. setUp resets m_seq, which is static and would otherwise
 * carry over between tests.
 */
package com.lanvazo.wearables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.lanvazo.main.GolfVoiceService;
import com.lanvazo.main.MainActivity;
import com.lanvazo.main.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {
    Application app;

    @Before
    public void setUp() {
        Waits.resetApp();
        WearableService.m_seq = "0";
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The broadcast is limited to this app's package, and the looper idles so the service's
     * receiver handles it before the call returns. GearFitTest uses this helper too.
     */
    static void send(String json) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("ON_MESSAGE").setPackage(app.getPackageName()).putExtra("MESSAGE", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withNoActivityTheServiceStartsIt() {
        // No MainActivity exists here, so starting the service starts one.
        Robolectric.buildService(WearableService.class).create().startCommand(0, 1);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a service, not an activity, so the NEW_TASK flag is required.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Wearable", MainActivity.launcher);
    }

    @Test
    public void messagesUpdateTheVoiceKeepTheMemberAndAnswerTheParent() throws Exception {
        // The activity must exist and the speech engine must be ready before the service starts,
        // so its messages can reach the voice and the page.
        Robolectric.buildActivity(MainActivity.class).setup();
        TextToSpeech tts = Waits.speechReadyAfterWelcome();
        Robolectric.buildService(WearableService.class).create().startCommand(0, 1);

        send("{\"msgId\":\"ON_FOUND_NEW_HOLE\",\"msg\":{\"hole9_no\":\"7\",\"even_par\":\"3\"}}");
        send("{\"msgId\":\"ON_TARGET_DISTANCE_CHANGED\",\"msg\":{\"distance\":\"128\"}}");
        // The hole (7, par 3) and the latest distance (128) are combined into one sentence, "Hole
        // 7, par 3, 128 meters."
        GolfVoiceService.getInstance().run_voice();
        assertEquals("Hole 7, par 3, 128 meters.", shadowOf(tts).getLastSpokenText());

        send("{\"msgId\":\"ON_MEMBER_INFO\",\"msg\":{\"m_seq\":\"1042\"}}");
        assertEquals("1042", WearableService.m_seq);

        send("{\"msgId\":\"ON_PARENT_READY\",\"msg\":{}}");
        // ON_PARENT_READY is answered as REQ_START_GOLFNAVI from WEARABLE in the page.
        assertEquals("javascript:onNativeRequest({\"msgId\":\"REQ_START_GOLFNAVI\",\"from\":\"WEARABLE\"})",
                shadowOf(MainActivity.sharedWebView).getLastLoadedUrl());
    }

    @Test
    public void badJsonAndUnknownIdsAreDropped() {
        Robolectric.buildService(WearableService.class).create().startCommand(0, 1);

        // Truncated JSON, a message without msgId, and an unknown msgId each leave m_seq at "0".
        send("{\"msgId\":\"ON_MEMBER_INFO\",\"msg\":{\"m_seq\":");
        send("{\"msg\":{\"m_seq\":\"5\"}}");
        send("{\"msgId\":\"ON_SOMETHING_NEW\",\"msg\":{\"m_seq\":\"6\"}}");
        assertEquals("0", WearableService.m_seq);
        // A valid message after the bad ones is still handled, so a bad message does not stop the
        // receiver.
        send("{\"msgId\":\"ON_MEMBER_INFO\",\"msg\":{\"m_seq\":\"7\"}}");

        assertEquals("7", WearableService.m_seq);
    }
}
