/*
 * Launches MainActivity as if from the launcher and checks what a start sets up: the package and
 * app fields, the page loaded in the shared web view, and the services started. It also checks the
 * spoken welcome and the timed device list, the routing of page requests to the page script, and
 * the stopping of services on destroy. The services start on the app's own threads, so the tests
 * poll through Waits and drain Robolectric's queues of started and stopped services.
 */
package com.lanvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Debug;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lanvazo.wearables.WearableService;
import com.lanvazo.wearables.coda.BleListActivity;
import com.lanvazo.wearables.coda.CodaService;
import com.vitorventurin.gps.GPS;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() {
        Waits.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume. The MAIN/LAUNCHER intent makes
     * this look like a start from the home screen.
     */
    static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * getNextStartedService removes each intent it returns, so a later call yields only services
     * started since. That is why the polling below adds each batch to a list that it keeps.
     */
    List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void startShowsThePageAndStartsTheServicesOfTheCodaProduct() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertEquals("com.lanvazo.navicaddy.coda", MyPackageInfo.package_name);
        assertEquals("NEW_GOLF_NAVI", MyPackageInfo.app_name);
        assertEquals("1.0.0", MyPackageInfo.version_name);
        assertEquals(Log.DEBUG, LOG.LOGLEVEL); // set only by config.xml
        assertEquals("file:///android_asset/www/index.html", shadowOf(MainActivity.sharedWebView).getLastLoadedUrl());
        assertTrue(shadowOf(MainActivity.sharedWebView).getJavascriptInterface("NativeHandler") instanceof NativeHandler);

        List<String> started = new ArrayList<String>();
        // CodaService is started from another thread and may come late. The GolfVoice and Wearable
        // services are checked only after the list holds CodaService.
        Waits.until(() -> {
            started.addAll(startedServices());
            return started.contains(CodaService.class.getName());
        });
        assertTrue(started.contains(GolfVoiceService.class.getName()));
        assertTrue(started.contains(WearableService.class.getName()));

        // the welcome voice waits for the speech engine
        TextToSpeech tts = Waits.speechReadyAfterWelcome();
        assertEquals("Welcome to NAVI Caddie.", shadowOf(tts).getLastSpokenText());

        // the device list comes 5 s after the start or a resume, never while paused
        controller.pause();
        // Five seconds pass while paused and no device list opens. The same wait after the resume
        // opens it, so the delay restarts on resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The device list is started for a result, so it appears among started-for-result
        // activities.
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BleListActivity.class.getName(), list.getComponent().getClassName());
    }

    /** The host answers no memory figures per process: this gives empty ones, as a device would. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One zeroed MemoryInfo per requested pid, in the same order, so callers that index
            // the result by pid position find an entry.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) infos[i] = new Debug.MemoryInfo();
            return infos;
        }
    }

    /**
     * The memory shadow replaces Robolectric's ActivityManager for this test only, so
     * getProcessMemoryInfo answers with empty figures.
     */
    @Test
    @Config(shadows = ShadowMemoryActivityManager.class)
    public void pageRequestsReachThePageScript() {
        MainActivity activity = launch().get();

        // markShot loads its script URL at once; no looper idling is needed.
        activity.markShot();
        assertEquals("javascript:onShotMarkRequested()", shadowOf(MainActivity.sharedWebView).getLastLoadedUrl());

        // requestToJavascript posts its work, so the main looper must idle before the page call
        // shows up. The msgId and from values become the JSON fields, e.g.
        // {"msgId":"REQ_CHANGE_GREEN","from":"WEARABLES"}.
        org.apache.cordova.dialogs.Notification.requestToJavascript("REQ_CHANGE_GREEN", "WEARABLES", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onNativeRequest({\"msgId\":\"REQ_CHANGE_GREEN\",\"from\":\"WEARABLES\"})",
                shadowOf(MainActivity.sharedWebView).getLastLoadedUrl());

        // with no activity the request is only logged
        MainActivity.instance = null;
        org.apache.cordova.dialogs.Notification.requestToJavascript("REQ_PARENT_READY", "WEARABLE", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The last loaded URL is still the earlier green request, so nothing new reached the web
        // view.
        assertTrue(shadowOf(MainActivity.sharedWebView).getLastLoadedUrl().contains("REQ_CHANGE_GREEN"));
    }

    @Test
    public void shutdownStopsEveryService() {
        ActivityController<MainActivity> controller = launch();
        // Only the stop queue is read afterwards. Clearing the services started by the launch
        // leaves nothing from startup to confuse the destroy's effects.
        shadowOf(app).clearStartedServices();

        controller.destroy();

        List<String> stopped = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        // The stops come in a fixed order: voice service, GPS, wearable relay, then the CodA
        // service.
        assertEquals(List.of(GolfVoiceService.class.getName(), GPS.class.getName(),
                WearableService.class.getName(), CodaService.class.getName()), stopped);
        // Destroy also clears the static activity reference that other components check.
        assertNull(MainActivity.instance);
    }
}
