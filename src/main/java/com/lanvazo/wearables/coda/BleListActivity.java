/*
 * An activity that scans for BLE devices advertising the name "SINGLE-NAVI-CADDIE", lists them,
 * and connects to each one it sees. onCreate checks for BLE support and an adapter, then starts a
 * Timer that runs startScanning every 6 s and schedules stopScanning 1.5 s later; onResume also
 * starts a scan that a Handler stops after SCAN_PERIOD. Each matching scan result is added to the
 * adapter on the UI thread and passed to connect, which waits for CodaService.instance, binds its
 * BLE connection and asks BluetoothLeService to connect. A receiver for the app's GATT_CONNECTED
 * broadcast finishes the activity; onDestroy cancels the timers, unregisters it and stops the
 * scan.
 */
package com.lanvazo.wearables.coda;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvazo.main.MainActivity;
import com.lanvazo.navicaddy.coda.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BleListActivity extends Activity {
    enum state {
        DISCONNECTED, CONNECTING, CONNECTED_L4_LAYER, CONNECTED_L7_LAYER
    };

    state coda_state;

    private final static String TAG = BleListActivity.class.getSimpleName();
    private BroadcastReceiver BleReceiver;


    ListView listView;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    ArrayList<CustomBle> BleList = new ArrayList<CustomBle>();

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCANNING_TIMEOUT = 5 * 1000; //ms

    /**
     * The start task repeats for the activity's lifetime; the stop task is replaced on every cycle
     * by addScanningTimeout.
     */
    TimerTask       mStartScanningTask = null;
    TimerTask       mStopScanningTask = null;
    Timer mTimer;
    Timer mStopTimer;
    /**
     * SCAN_PERIOD bounds each Handler-driven scan and the wait in connect; the Timer-driven stop
     * fires at half of it, 1500 ms.
     */
    private static final long SCAN_PERIOD = 3000;   //ms
    private static final long SCAN_FREQUENCY = 6000;   //ms

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_list);

        mLeDeviceListAdapter = new LeDeviceListAdapter(this.getApplicationContext());
        listView = findViewById(R.id.listView1);
        listView.setAdapter(mLeDeviceListAdapter);

        // Tapping a row connects to that row's device address, the same path an automatic scan
        // match takes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomBle device = mLeDeviceListAdapter.getDevice(position);
                if (device != null) {
                    Log.d("test", "@>> selected device : " + position + ", device_name : " + device.device_name + ", device_address : " + device.device_address);
                    connect(device.device_address);
                }
            }
        });

        mHandler = new Handler();
        // finish() only schedules closing; onCreate keeps running to the adapter lookup below.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter, neither the timer nor the receiver is set up, which is why onDestroy
        // null-checks both.
        if(mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // Runs on the Timer's background thread, not the UI thread, which is why scanLeDevice
            // posts its list changes with runOnUiThread.
            mStartScanningTask = new TimerTask() {
                @Override
                public void run() {
                    startScanning();
                    addScanningTimeout();
                }
            };

            mTimer = new Timer();
            // First run after 1000 ms, then every 6000 ms: scans start at about 1 s, 7 s, 13 s,
            // and so on.
            mTimer.schedule( mStartScanningTask, 1000, SCAN_FREQUENCY );
            initBleReceiver();
        }
    }

    /**
     * Shown in brackets in the scanning indicator text.
     */
    private static int connect_count = 0;
    public void startScanning() {
        try {
            // Any exception here, including a null MainActivity.instance, is caught and that
            // cycle's scan is skipped.
            MainActivity.instance.showScanningIndicator("scanning Single Navi Caddy Button. [" + connect_count + "]");
            scanLeDevice(true);
        }
        catch (Exception e) {
        e.printStackTrace();
    }
    }
    public void stopScanning() {
        try {
            mScanning = false;

            Log.v(TAG, "stopScanning...");
            MainActivity.instance.hideScanningIndicator();

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addScanningTimeout() {
        // Cancels a still-pending stop from the previous cycle, so one timer-driven stop task is
        // outstanding at a time.
        if( mStopScanningTask != null ) {
            mStopScanningTask.cancel();
            mStopScanningTask = null;
        }

        mStopScanningTask = new TimerTask() {
            @Override
            public void run() {
                stopScanning();
            }
        };

        try {
            if(mStopTimer != null) {
                // A cancelled Timer cannot schedule again, so each cycle cancels the old timer and
                // creates a new one.
                mStopTimer.cancel();
            }

            mStopTimer = new Timer();
            // Stops the timer-driven scan 1500 ms after it started.
            mStopTimer.schedule(mStopScanningTask, SCAN_PERIOD/2);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if(BleReceiver != null) {
            unregisterReceiver(BleReceiver);
        }

        if(mStartScanningTask != null) {
            mStartScanningTask.cancel();
        }
        if(mTimer != null) {
            mTimer.cancel();
        }
        if(mStopTimer != null) {
            mStopTimer.cancel();
        }

        // Repeats stopScanning's steps inline before the activity goes away.
        try {
            mScanning = false;
            Log.v(TAG, "stopScanning...");
            MainActivity.instance.hideScanningIndicator();

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initializes list view adapter.
        mLeDeviceListAdapter = null;
        mLeDeviceListAdapter = new LeDeviceListAdapter(this.getApplicationContext());
        listView.setAdapter(mLeDeviceListAdapter);
        scanLeDevice(true);
    }

    private void initBleReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanvazo.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.lanvazo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.lanvazo.bluetooth.le.ACTION_DATA_AVAILABLE");

        BleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only GATT_CONNECTED has an effect: a successful connection closes this list; the
                // other two actions are accepted and ignored.
                if(intent != null)
                {
                    Log.i(TAG, "@>> BleReceiver : action = " + intent.getAction());
                    if(intent.getAction().equals("com.lanvazo.bluetooth.le.ACTION_GATT_CONNECTED") )
                    {
                        finish();
                    }
                    else if(intent.getAction().equals("com.lanvazo.bluetooth.le.ACTION_GATT_DISCONNECTED") )
                    {
                    }
                    else if(intent.getAction().equals("com.lanvazo.bluetooth.le.ACTION_DATA_AVAILABLE")) {

                    }
                }
            }
        };
        // Same API-level split for registration as WearableService.registerIntentReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(BleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(BleReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
        }
    }

    public void disconnect() {
        if(BluetoothLeService.instance != null) {
            BluetoothLeService.instance.disconnect();
        }
    }

    public void connect(String address) {
        // An active scan is stopped before connecting.
        if(mScanning == true) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            Log.v(TAG, "@>> stopLeScan()...");
            mScanning = false;
        }

        // Waits in 100 ms steps, for at most SCAN_PERIOD, until CodaService has an instance. With
        // none by then, nothing is connected: on the UI thread the service cannot be created while
        // this waits, and a later advertisement tries again.
        for(long waited = 0; CodaService.instance == null; waited += 100) {
            if(waited >= SCAN_PERIOD) return;
            try {
                Thread.sleep(100);
            }
            catch(Exception e) {
            }
        }

        // Codaservice CODA ble Connect
        CodaService.instance.bindServiceBleConncetion();

        // Set before the direct call so the address is stored even when
        // BluetoothLeService.instance is still null and no connect happens here.
        BluetoothLeService.mDeviceAddress = address;

        if(BluetoothLeService.instance != null) {
            BluetoothLeService.instance.connect(address);
        }
    }

    private void scanLeDevice(final boolean enable) {
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not
        // currently enabled, fire an intent to display a dialog asking the user to
        // grant permission to enable it.
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }


        // Posted to the UI thread because the Timer calls this method from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        });

        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the scan and empties the list while paused; the Timer tasks from onCreate are not
        // cancelled here, so their cycles go on.
        scanLeDevice(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        });
    }


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

           // Two hex characters per byte once spaces are removed, so character index i belongs to
           // byte i/2.
           String strScanRecord = byteArrayToHex(scanRecord).replace(" ", "");
           // Matches only the exact advertised name; a device with a null name fails equals and is
           // skipped.
           if("SINGLE-NAVI-CADDIE".equals(device.getName())) {
               Log.v(TAG, "\r\n\r\n\r\n");
               Log.v(TAG, "@>> onLeScan : device = " + (device.getUuids() + ", " + device.getName()  + ", " + device.getAddress() + ", rssi = " + rssi));

               final CustomBle customDevice = new CustomBle();
               customDevice.device_name     = device.getName();
               customDevice.device_address  = device.getAddress();
               customDevice.device_rssi     = (String.format("%d", rssi));
               // Characters 29 to 55 (27 characters) run from the second hex digit of byte 14
               // through byte 27, so the record must be at least 28 bytes or substring throws.
               customDevice.device_uuid     = strScanRecord.substring(29, 56);

               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       mLeDeviceListAdapter.addDevice(customDevice);
                       mLeDeviceListAdapter.notifyDataSetChanged();
                   }
               });

               // Every sighting of the device calls connect, including its wait of up to 3 s for
               // CodaService.
               connect(device.getAddress());
           }
        }
    };

    // Convert byte[] to decimal string.
    public static String byteArrayToDec (byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b: a)
            sb.append(String.format("%02d ", b & 0xff));
        return sb.toString();
    }

    // Convert byte[] to hex string.
    public static String byteArrayToHex (byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b: a)
            sb.append(String.format("%02x ", b & 0xff));
        return sb.toString();
    }
}
