/*
 * Helpers shared by the tests: a poll that runs the main looper until a condition holds, a trigger
 * for the welcome speech, an immediate run of the scheduled subscription check, and a reset of the
 * statics. Tests call resetApp first in their setup, because the statics keep their values from
 * one test to the next.
 */
package com.lanvazo.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app starts its services and timers on threads of its own: tests wait for their effects,
 * running the main looper meanwhile, and clear the statics the app keeps between starts.
 */
public class Waits {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. Past it the test fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so one that already holds returns at once.
        // Otherwise the helper sleeps 20 ms, then idles the main looper so posted work can run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the start's welcome voice, then readies the speech engine, which speaks it. */
    public static TextToSpeech speechReadyAfterWelcome() throws InterruptedException {
        // The welcome text waits in pendingText until the speech engine reports it is ready. A
        // non-null value means the start has queued it.
        until(() -> GolfVoiceService.instance != null && GolfVoiceService.instance.pendingText != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS to the engine's init listener makes the service speak the queued text.
        // The idle lets posted speech work run.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    /** Runs the check that MainActivity.checkSubscription() scheduled, now instead of after 30 s. */
    public static void runSubscriptionCheck(MainActivity activity) {
        // cancel() stops the timer from firing the task on its own later. run() then performs the
        // check on this thread at once.
        activity.mTask.cancel();
        activity.mTask.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * These statics outlive an activity or service, so a previous test's instance, launcher or
     * first-start flag would change the next test's path.
     */
    public static void resetApp() {
        MainActivity.instance = null;
        MainActivity.launcher = "";
        MainActivity.is_first = true;
        GolfVoiceService.instance = null;
        LogService.logStream = null;
    }
}
