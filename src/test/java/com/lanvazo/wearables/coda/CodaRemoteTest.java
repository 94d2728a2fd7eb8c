/*
 * Tests the CodA Bluetooth LE remote: the device list that scans for and connects to the remote,
 * the BluetoothLeService link and the broadcasts it sends, and how button data reaches the voice
 * caddie and the page. setUp enables an LE-capable adapter, creates BluetoothLeService and
 * registers its binder, so binding to it returns this same instance, then starts CodaService. Each
 * test drives scan callbacks and GATT events through Robolectric shadows and checks the static
 * link fields. Activities are kept so tearDown can destroy them.
 */
package com.lanvazo.wearables.coda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.main.MainActivity;
import com.lanvazo.main.MainActivityTest;
import com.lanvazo.main.Waits;
import com.lanvazo.navicaddy.coda.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowMemoryActivityManager.class)
public class CodaRemoteTest {
    /**
     * Every remote in these tests uses this one address, so the adapter hands back the same device
     * each time.
     */
    static final String REMOTE = "00:11:22:33:44:55";

    Application app;
    BluetoothAdapter adapter;
    BluetoothLeService bleService;
    /**
     * Activities started by start(), destroyed after each test so none stays running into the next
     * test.
     */
    List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        Waits.resetApp();
        BluetoothLeService.instance = null;
        // The static connection state and device address persist between tests, so they are reset
        // to disconnected and no device.
        BluetoothLeService.mConnectionState = 0;
        BluetoothLeService.mDeviceAddress = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bleService = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Binding to BluetoothLeService then yields this test's instance. This lets the list and
        // CodaService act on the same link the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), bleService.onBind(null));
        Robolectric.buildService(CodaService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) controller.destroy();
    }

    <T extends Activity> T start(Class<T> type) {
        // The controller is recorded so tearDown can destroy the activity.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.add(controller);
        return controller.get();
    }

    BluetoothDevice remote(String name) {
        BluetoothDevice device = adapter.getRemoteDevice(REMOTE);
        // The name set here is what the device list filters on.
        shadowOf(device).setName(name);
        return device;
    }

    void send(String action, byte[] data) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // A null data array omits the extra altogether, which is the "no bytes" case in the last
        // test.
        if (data != null) intent.putExtra("BLE_RECEIVED_DATA", data);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListShowsTheRemoteFoundConnectsToItAndClosesOnceConnected() {
        BleListActivity list = start(BleListActivity.class);
        BluetoothDevice device = remote("SINGLE-NAVI-CADDIE");

        // The list has started exactly one LE scan, and this is its callback.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device, -60, new byte[31]);
        shadowOf(Looper.getMainLooper()).idle();

        ListView listView = list.findViewById(R.id.listView1);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("SINGLE-NAVI-CADDIE", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(REMOTE, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // A matching name stores the address and opens one GATT connection, before any connection
        // event arrives.
        assertEquals(REMOTE, BluetoothLeService.mDeviceAddress);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertFalse(list.isFinishing());

        // The connection event moves the state to 2 and closes the list.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, BluetoothLeService.mConnectionState);
        assertTrue(list.isFinishing());

        // Seeing the same device again adds no second row.
        scan.onLeScan(device, -58, new byte[31]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void aDeviceWithAnotherNameIsNotListed() {
        BleListActivity list = start(BleListActivity.class);

        // A device named other than the remote is neither listed nor connected.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(remote("HEADSET"), -60, new byte[31]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
        assertNull(BluetoothLeService.mDeviceAddress);
    }

    @Test
    public void withBluetoothOffTheListAsksToEnableItAndADeclineClosesIt() {
        shadowOf(adapter).setEnabled(false);
        BleListActivity list = start(BleListActivity.class);

        // With Bluetooth off, the list asks to enable it for a result. A cancelled result closes
        // the list.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void withoutBluetoothLeOrAnAdapterTheListSaysSoAndCloses() {
        // Without the LE feature the list shows ble_not_supported and finishes at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BleListActivity list = start(BleListActivity.class);

        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());

        // no adapter: closed in onCreate, so it goes straight to onDestroy
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BleListActivity> noAdapter = Robolectric.buildActivity(BleListActivity.class).create();
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(noAdapter.get().isFinishing());
        noAdapter.destroy();
    }

    @Test
    public void aMatchWhileTheCodaServiceIsMissingConnectsNothingAndReturns() throws Exception {
        start(BleListActivity.class);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice device = remote("SINGLE-NAVI-CADDIE");
        CodaService.instance = null;

        Thread scanThread = new Thread(() -> scan.onLeScan(device, -60, new byte[31]));
        scanThread.start();
        scanThread.join(10000);

        assertFalse(scanThread.isAlive());
        assertNull(BluetoothLeService.mDeviceAddress);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void theLinkBroadcastsConnectionNotifiedDataAndDisconnection() {
        BluetoothDevice device = remote("SINGLE-NAVI-CADDIE");
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Both characteristics carry the standard Client Characteristic Configuration descriptor,
        // 0x2902. Only one of them notifies.
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        button.addDescriptor(config);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor nameConfig = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        name.addDescriptor(nameConfig);
        service.addCharacteristic(button);
        service.addCharacteristic(name);

        // initialize must succeed before connect, which opens one GATT for the address.
        assertTrue(bleService.initialize());
        assertTrue(bleService.connect(REMOTE));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(gatt).notifyConnection(REMOTE);
        // Connecting enables notifications only on the notifying characteristic. The read-only
        // one's descriptor stays unwritten.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertNull(nameConfig.getValue());

        button.setValue(new byte[] { 3, 1 });
        // A notified change becomes an ACTION_DATA_AVAILABLE broadcast carrying the raw bytes,
        // here {3, 1}.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
        bleService.disconnect();
        // again for the same address: the same connection, opened again
        assertTrue(bleService.connect(REMOTE));
        // Reconnecting to the same address reuses the existing GATT, so the device still has
        // exactly one.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : sent) {
            // Every link broadcast is limited to this app's package.
            assertEquals(app.getPackageName(), intent.getPackage());
            actions.add(intent.getAction());
        }
        assertEquals(List.of(BluetoothLeService.ACTION_GATT_CONNECTED, BluetoothLeService.ACTION_DATA_AVAILABLE,
                BluetoothLeService.ACTION_GATT_DISCONNECTED, BluetoothLeService.ACTION_GATT_CONNECTED), actions);
        assertArrayEquals(new byte[] { 3, 1 }, sent.get(1).getByteArrayExtra("BLE_RECEIVED_DATA"));
    }

    @Test
    public void theButtonAsksTheVoiceCaddieOrChangesTheGreenAndBadDataResetsTheLink() throws Exception {
        MainActivity main = start(MainActivity.class);
        TextToSpeech tts = Waits.speechReadyAfterWelcome();

        // Button byte 3 asks the voice caddie, which gives its before-game line, requests a shot
        // mark in the page and records "Coda" as the launcher.
        send(BluetoothLeService.ACTION_DATA_AVAILABLE, new byte[] { 3 });
        assertEquals("The game has not started yet.", shadowOf(tts).getLastSpokenText());
        assertEquals("javascript:onShotMarkRequested()", shadowOf(MainActivity.sharedWebView).getLastLoadedUrl());
        assertEquals("Coda", MainActivity.launcher);

        // Button byte 5 sends REQ_CHANGE_GREEN to the page.
        send(BluetoothLeService.ACTION_DATA_AVAILABLE, new byte[] { 5 });
        assertTrue(shadowOf(MainActivity.sharedWebView).getLastLoadedUrl().contains("\"msgId\":\"REQ_CHANGE_GREEN\""));

        // no bytes: the link is dropped, and its disconnection shows the device list again
        bleService.initialize();
        bleService.connect(REMOTE);
        shadowOf(shadowOf(adapter.getRemoteDevice(REMOTE)).getBluetoothGatts().get(0)).notifyConnection(REMOTE);
        // Earlier started activities are cleared, so the next one read is the list opened by the
        // disconnection.
        shadowOf(main).clearNextStartedActivities();
        send(BluetoothLeService.ACTION_DATA_AVAILABLE, null);
        // Data without bytes drops the link back to state 0.
        assertEquals(0, BluetoothLeService.mConnectionState);
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(list);
        assertEquals(BleListActivity.class.getName(), list.getComponent().getClassName());
    }
}
