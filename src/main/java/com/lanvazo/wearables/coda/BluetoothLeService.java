/*
 * Manages one Bluetooth LE GATT connection and reports on it through broadcasts limited to this
 * package. Callers bind through LocalBinder, call initialize to get the adapter, then call connect
 * with an address. The GATT callback stores each state in the static mConnectionState and
 * announces connect and disconnect. It also discovers services and turns on notification for every
 * characteristic that can notify. The bytes of each notification are rebroadcast as
 * ACTION_DATA_AVAILABLE. onDestroy closes the GATT object and clears instance.
 */
package com.lanvazo.wearables.coda;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanvazo.main.LogService;

import java.util.UUID;

/**
 * GATT link to the CoDA remote. Connection changes and the remote's data are broadcast to this
 * package, the data bytes in the extra "BLE_RECEIVED_DATA".
 */
public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";

    public final static String ACTION_GATT_CONNECTED = "com.lanvazo.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.lanvazo.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.lanvazo.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "BLE_RECEIVED_DATA";
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the remote device to start sending notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothLeService instance = null;
    /** One of BluetoothProfile's STATE_ values; 2 is connected. */
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    public static String mDeviceAddress;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address of the device that mBluetoothGatt belongs to; it lets connect reuse that object for
     * the same device.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            // Returns the running service itself, so a bound client in the same process calls its
            // methods directly.
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        LogService.getInstance().loggingFile(TAG, "@>> BluetoothLeService onDestroy()...");
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = null;
        instance = null;
        super.onDestroy();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogService.getInstance().loggingFile(TAG, "@>> onConnectionStateChange : status = " + status + ", newState = " + newState);
            // Every new state is stored, including connecting and disconnecting, but only
            // connected and disconnected are broadcast.
            mConnectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery starts only once the link is up; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered : status = " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Every characteristic that can notify is subscribed, not one chosen in
                    // advance.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // This only enables delivery to this callback on the phone side; the
                        // descriptor write below is what tells the device to send.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic's latest bytes become the EXTRA_DATA extra.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // Connection broadcasts pass null, so they carry no extra.
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Takes the adapter from BluetoothManager; false when there is none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager, mBluetoothAdapter keeps its earlier value, which is null on
        // a fresh service.
        if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the address; for the address already connected, the same
     * connection is opened again.
     */
    public boolean connect(String address) {
        // initialize must have succeeded before connect is called.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Set before the request, so readers see connecting until the callback reports the
        // outcome.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            LogService.getInstance().loggingFile(TAG, "@>> reconnect : " + address);
            // For the same address the existing GATT object is reused, and the result is whatever
            // BluetoothGatt.connect returns.
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        LogService.getInstance().loggingFile(TAG, "@>> connectGatt : " + address);
        // autoConnect false makes this a direct connection attempt. connect returns true once the
        // request is made; success or failure arrives later in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        // Only asks for a disconnect and leaves the object open, so a later connect to the same
        // address can reuse it; the outcome arrives in onConnectionStateChange.
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }
}
