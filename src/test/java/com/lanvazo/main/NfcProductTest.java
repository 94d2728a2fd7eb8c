/*
 * Runs the NFC build of the app by overriding the package name, with NFC hardware and the NFC
 * package installed. The tests check the lock popup shown on a launcher start, which a CodA button
 * request or an NDEF tag lifts, and which a tag start never shows. Each launch idles the main
 * looper so posted work such as showing the popup has run before checks. The welcome speech is
 * readied through Waits before any check on spoken text.
 */
package com.lanvazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.PopupWindow;

import com.lanvazo.wearables.WearableService;
import com.lanvazo.wearables.coda.CodaService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Uses the same empty memory figures as MainActivityTest, since the activity is fully started here
 * too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowMemoryActivityManager.class)
public class NfcProductTest {
    /** The NFC product, which differs from this build only by its package name. */
    public static class NfcMainActivity extends MainActivity {
        @Override
        public String getPackageName() {
            return "com.lanvazo.navicaddy.nfc";
        }
    }

    Application app;

    @Before
    public void setUp() {
        Waits.resetApp();
        WearableService.instance = null;
        // Set before any activity is built, so the activity finds an NFC adapter when it asks for
        // one.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        app = RuntimeEnvironment.getApplication();
        PackageInfo nfcProduct = new PackageInfo();
        nfcProduct.packageName = "com.lanvazo.navicaddy.nfc";
        // The NFC product package and the NFC system feature must both be present for the activity
        // to take the NFC path.
        shadowOf(app.getPackageManager()).installPackage(nfcProduct);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    static ActivityController<NfcMainActivity> launch(String action) {
        // The launch action decides the path: ACTION_MAIN shows the lock, and
        // ACTION_NDEF_DISCOVERED marks an NFC tag start.
        ActivityController<NfcMainActivity> controller = Robolectric.buildActivity(NfcMainActivity.class, new Intent(action)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static PopupWindow lockWindow() {
        // The lock is the latest popup window the app showed; null means none was ever shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void fromTheLauncherTheLockShowsUntilTheCodaButtonLiftsIt() throws Exception {
        NfcMainActivity activity = launch(Intent.ACTION_MAIN).get();
        assertTrue(lockWindow().isShowing());
        // Foreground dispatch is enabled for this activity, so tags go to it while it runs.
        assertSame(activity, shadowOf(activity.adapter).getEnabledActivity());
        // no CoDA device list in this product
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Waits.speechReadyAfterWelcome();
        // The CodA service's voice caddie request lifts the lock and plays exactly one tone. The
        // welcome speech is readied first so the speech engine is up.
        new CodaService().requestVoiceCaddy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lockWindow().isShowing());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void startedByATagTheLockStaysHidden() {
        launch(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // A tag start records "NFC TAG" as the launcher.
        assertEquals("NFC TAG", MainActivity.launcher);
        assertNull(lockWindow());
    }

    @Test
    public void aTagWhileRunningStartsTheCaddieAndLiftsTheLock() throws Exception {
        ActivityController<NfcMainActivity> controller = launch(Intent.ACTION_MAIN);
        TextToSpeech tts = Waits.speechReadyAfterWelcome();
        // Started services from the launch are cleared so the wait below sees only those the tag
        // causes.
        shadowOf(app).clearStartedServices();

        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();

        // Each poll consumes one started-service intent and stops at WearableService. Services
        // started before it are skipped on the way.
        Waits.until(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(WearableService.class.getName());
        });
        assertEquals("Now Starting NAVI Caddie...", ShadowToast.getTextOfLatestToast());
        // The caddie answers with its before-game line, since no game is running.
        assertEquals("The game has not started yet.", shadowOf(tts).getLastSpokenText());
        assertFalse(lockWindow().isShowing());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Starting the caddie from a tag also stops the CodA service.
        assertEquals(CodaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anotherActionChangesNothing() {
        ActivityController<NfcMainActivity> controller = launch(Intent.ACTION_MAIN);

        // Only the NDEF action changes the state: a VIEW intent leaves the lock up and shows no
        // toast.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lockWindow().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
