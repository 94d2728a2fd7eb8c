/*
 * Runs as a background service that turns Bluetooth LE broadcasts into app actions. onStartCommand
 * registers the broadcast receiver and schedules a delayed start of BluetoothLeService, but only
 * when the package name matches a string resource. Data packets are dispatched by their first byte
 * to requestVoiceCaddy or process_REQ_CHANGE_GREEN, and a disconnect reopens the device list in
 * MainActivity. Binding goes through mServiceConnection, which publishes the bound service in a
 * static field that reset_connection uses. onDestroy unregisters the receiver, cancels the pending
 * start, and stops and unbinds the BLE service.
 */
package com.lanvazo.wearables.coda;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lanvazo.main.GolfVoiceService;
import com.lanvazo.main.LogService;
import com.lanvazo.main.MainActivity;
import com.lanvazo.navicaddy.coda.R;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.dialogs.Notification;

public class CodaService extends Service {

	public static final String TAG = "CodaService";

	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so other classes can reach the
	 * running service.
	 */
	public static CodaService instance = null;
	/**
	 * Assigned only in onStartCommand when the package check passes; null until then.
	 */
	public static Context mContext = null;
    public static Activity AActivity = null;
    
	private BroadcastReceiver BleReceiver;
	private Timer bleServiceTimer;

	/**
	 * Returns null, so binding to this service yields no interface.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		Log.d(TAG, "\r\r\r\n==========================================================");
		Log.d(TAG, "@>> CodaService.onCreate() ");
		super.onCreate();
		instance = this;
	}

	public int onStartCommand(Intent intent, int flags, int startId)
    {
		// If the package check fails, START_STICKY_COMPATIBILITY is returned and nothing is
		// registered. A matching package gets START_NOT_STICKY, so the system does not restart the
		// service after killing it.
		int exitValue = START_STICKY_COMPATIBILITY;
		if(this.getPackageName().equalsIgnoreCase( this.getString(R.string.googleplay_navicaddy_coda)) )
		{
			exitValue = START_NOT_STICKY;
			
			LogService.getInstance().loggingFile(TAG, "\r\n========================================");
			LogService.getInstance().loggingFile(TAG, "@>> CodaService.onStartCommand() ");
			
			mContext = getApplicationContext();
			instance = this;
	    
			initBleReceiver();
			startBleService();
		}
		return exitValue;
    }


	public final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Stores the bound service in BluetoothLeService's static instance, which
			// reset_connection later uses. A false initialize result is only logged, and connect
			// still runs with the static mDeviceAddress.
			BluetoothLeService.instance = ((BluetoothLeService.LocalBinder) service).getService();
			if (!BluetoothLeService.instance.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			// Automatically connects to the device upon successful start-up initialization.
			BluetoothLeService.instance.connect(BluetoothLeService.mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			BluetoothLeService.instance = null;
		}
	};

	
	private void initBleReceiver() {
		/******** BLE Connection Service Starts *******/
		
		IntentFilter iff = new IntentFilter();		
		iff.addAction("com.lanvazo.bluetooth.le.ACTION_GATT_CONNECTED");
		iff.addAction("com.lanvazo.bluetooth.le.ACTION_GATT_DISCONNECTED");
		iff.addAction("com.lanvazo.bluetooth.le.ACTION_DATA_AVAILABLE");
		
		
		BleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent == null) return;
				Log.i("MainActivity", "@>> BleReceiver : action = "
						+ intent.getAction());

				if (intent.getAction().equals("com.lanvazo.bluetooth.le.ACTION_GATT_CONNECTED")) {

				} else if (intent.getAction().equals(
						"com.lanvazo.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
					if( MainActivity.instance != null )
					{
						MainActivity.instance.showBleListActivity();
					}
					
				} else if (intent.getAction().equals(
						"com.lanvazo.bluetooth.le.ACTION_DATA_AVAILABLE")) {
					try {
						// A missing extra or an empty array makes data[0] throw, which lands in
						// the catch below and drops the connection. First bytes other than the
						// four listed are ignored.
						byte[] data = intent.getByteArrayExtra("BLE_RECEIVED_DATA");
						dumpData(data);

						// First byte is the command code sent by the device
						if( data[0] == 3 )
						{
							requestVoiceCaddy();
						}
						else if( data[0] == 4 )
						{
							process_REQ_CHANGE_GREEN();
						}
						else if( data[0] == 5 )
						{
							process_REQ_CHANGE_GREEN();
						}
						else if( data[0] == 8 )
						{
							requestVoiceCaddy();
						}
					} catch (Exception e) {
						e.printStackTrace();
						reset_connection();
					}
					
				}
			}

		};
		// Unregistered in onDestroy. Only this app's broadcasts are taken: from API 33 through
		// RECEIVER_NOT_EXPORTED, below it through the signature permission that this app holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(BleReceiver, iff, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(BleReceiver, iff, getPackageName() + ".permission.BROADCAST", null);
		}
	}







	public void reset_connection() {
		// Calls disconnect on the static instance set by mServiceConnection, so that instance must
		// be non-null here.
		BluetoothLeService.instance.disconnect();
	}
	
	
	/**
	 * Only starts BluetoothLeService, after 2000 ms on a timer thread, and does not bind it.
	 * Binding is done separately by bindServiceBleConncetion. onDestroy cancels the timer.
	 */
	public void startBleService()
	{
		
		final Intent bluetoothLeService = new Intent();
		bluetoothLeService.setClass(this, BluetoothLeService.class);

		bleServiceTimer = new Timer("bleServiceTimer");
		bleServiceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer task only spawns a thread for startService, so the timer thread
				// returns at once.
				new Thread(new Runnable() 
				{
					@Override
					public void run() {
						startService(bluetoothLeService);
					}
				}).start();
			}
		}, 2000);
		
	}
	
	
	public void bindServiceBleConncetion() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	/**
	 * Logs at most the first 20 bytes as hex. A 25-byte packet starting with 0x03 logs "25 bytes
	 * received. [03 ...]" with 20 entries. Null or empty input logs nothing.
	 */
	private void dumpData(byte[] data) {
		String dump_string = "";
		String dump_data;

		if (data == null || data.length <= 0)
			return;

		for (int i = 0; i < Math.min(data.length, 20); ++i) {
			dump_data = String.format("%02X ", data[i]);
			dump_string = dump_string + dump_data;
		}

		Log.d(TAG,"@>> " + data.length + " bytes received. [" + dump_string
							+ "]");
	}




	public void requestVoiceCaddy() {
		LogService.getInstance().loggingFile(TAG, "@>> GolfVoiceService.getInstance().run_voice()...");
		// Voice playback starts and a shot is marked only when no playback is running. A repeat
		// trigger during playback just hides the lock window again.
		if( !GolfVoiceService.getInstance().is_running_voice )
		{
			GolfVoiceService.getInstance().run_voice();
			if( MainActivity.instance != null )
				MainActivity.instance.markShot();
		}
		if( MainActivity.instance != null )
			MainActivity.instance.hideLockWindow("Coda");
	}

	public void process_REQ_CHANGE_GREEN() {		
		try {
			// Blocks the calling thread for 100 ms; for the receiver this is the main thread. It
			// then asks the JavaScript side to change green with no payload.
			Thread.sleep(100);
			
			Notification.requestToJavascript("REQ_CHANGE_GREEN", "WEARABLES", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	public void onDestroy() {
		LogService.getInstance().loggingFile(TAG, "@>> CodaService onDestroy()...");
		instance = null;

		// The receiver goes first so no packet is handled mid-teardown. The timer is cancelled so
		// a pending start cannot launch BluetoothLeService after it is stopped. Unbinding sits in
		// a try because Android throws when the connection was never bound.
		unregisterReceiver(BleReceiver);
		if(bleServiceTimer != null) bleServiceTimer.cancel();
		stopService(new Intent(this, com.lanvazo.wearables.coda.BluetoothLeService.class));
		try {
			unbindService(mServiceConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}



}
