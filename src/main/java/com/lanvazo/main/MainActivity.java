/*
 * Hosts the Cordova web app and wires native services around it. onCreate fills MyPackageInfo,
 * loads the start page, exposes NativeHandler to JavaScript and starts the voice and wearable
 * services. Which extra steps run depends on which package-name variant the build is, compared
 * against string resources. NFC variants cover the page with a lock popup until an NDEF tag
 * arrives through onNewIntent. The CoDA variant keeps offering the BLE device list until a device
 * is connected. The static instance, sharedWebView and launcher fields are shared with other
 * classes and threads.
 */
package com.lanvazo.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nextPage.common.link.NextPageLink;
import com.lanvazo.navicaddy.coda.R;
import com.lanvazo.wearables.WearableService;
import com.lanvazo.wearables.coda.BleListActivity;
import com.lanvazo.wearables.coda.BluetoothLeService;
import com.lanvazo.wearables.coda.CodaService;
import com.vitorventurin.gps.GPS;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    public static final String TAG = "MainActivity";

    final int START_CHECK_DEVICE_PROC = 0;
    final int START_NEXTPAGE_NFC_PROC = 1;

    /**
     * Set in onCreate and cleared in onDestroy so other classes can reach the live activity.
     */
    public static MainActivity instance;
    public static WebView sharedWebView = null;
    /**
     * Records how the app was unlocked: "NFC TAG" when launched or unlocked by a tag, empty
     * otherwise. startWearableService also compares it with "Coda".
     */
    public static String launcher = "";
    public static boolean loadCompleted = false;
    TimerTask mTask;
    /**
     * Static so the welcome voice plays at most once per process; onDestroy kills the process,
     * which resets it.
     */
    static boolean is_first = true;
    private ProgressDialog mProgressDialog;
    /**
     * Created only for the NFC variants, so it stays null elsewhere and hideLockWindow checks
     * before dismissing.
     */
    private PopupWindow mLockWindow;
    View lockView;

    NfcAdapter adapter;
    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    private NextPageLink nextPageLink = null;

    /**
     * Created along with the activity on the main thread. It carries the delayed BLE-list posts
     * that onPause removes.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cordova's init must run before appView is read below.
        super.init();

        // get package info
        getPackageInfo();
        
        LogService.getInstance().loggingFile(TAG, "\r\n\r\n==============================================");
        LogService.getInstance().loggingFile(TAG, new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())+ " : Starting App...");

		/* NFC 관련 설정 */
        if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) || 
        		getPackageName().equalsIgnoreCase(getString(R.string.googleplay_golfbiseo_nfc))) {
	        adapter = NfcAdapter.getDefaultAdapter(this);
	        // A launch caused by an NDEF tag counts as already unlocked, so the lock popup below
	        // is skipped.
	        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
	            launcher = "NFC TAG";
	        }
        }
	    
        Log.d(TAG, "@>> MainActivity.onCreate()... launcher = "+launcher);
        		
        instance = this;
        sharedWebView = (WebView)appView.getView();
        
        // launchUrl comes from the Cordova configuration. The JavaScript bridge is registered
        // right after the page load is requested.
        loadUrl(launchUrl);
        registerNativeHandler();
        
        // 음성인식 서비스 시작
        startGolfVoiceService();
        
        // Wearable Service 시작
        startWearableService();
        
        if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) || 
        		getPackageName().equalsIgnoreCase(getString(R.string.googleplay_golfbiseo_nfc))) {
    	    // lockScreen
    	    lockView = getLayoutInflater().inflate(R.layout.lock_nfc_window, null);
    	    final RelativeLayout lockscreen = lockView.findViewById(R.id.nfc_lockscreen);
    	    mLockWindow = new PopupWindow(lockView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	    // Posting to the WebView delays the popup until the view is attached, since
    	    // showAtLocation needs a window token.
    	    sharedWebView.post(new Runnable() {
                
                @Override
                public void run() {
                    if(!launcher.equalsIgnoreCase("NFC TAG")) 
                    	showLockWindow();
                }
            });
        } else if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda))) {
        	// CoDARemote BLE 디바이스 검색 화면 시작
        	mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	showBleListActivity();
                }
            }, 5000);
        }
    }
    
    /**
    * CoDA BLE 디바이스 검색 화면 시작
    */
	public void showBleListActivity() {
 		// Skipped while BluetoothLeService reports a connection. Request code 1 identifies the
 		// result, and SINGLE_TOP avoids a second copy when the list is already on top.
 		if(BluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
 	        try {
 	        	Intent serverIntent = new Intent(getBaseContext(), BleListActivity.class);
 	            serverIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 	        	startActivityForResult(serverIntent, 1);
 	        } catch (Exception e) {
 	            e.printStackTrace();
 	        }
 		}
    }
    
    public void registerNativeHandler() {
        try {
            Handler myNativeHandler = new Handler();
            // Pages call native code through the global JavaScript object NativeHandler. The
            // Handler is bound to the calling thread, which is the main thread when called from
            // onCreate.
            sharedWebView.addJavascriptInterface(new NativeHandler(this, myNativeHandler), "NativeHandler");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the shared MyPackageInfo fields. app_name is set before the first loggingFile call, so
     * the log file opened by that call carries the app name. A missing package only prints the
     * error and leaves the fields as they were.
     */
    public void getPackageInfo() {
        try {
            PackageInfo info
                =getPackageManager().getPackageInfo(getPackageName(),0);
            MyPackageInfo.package_name = getPackageName();
            MyPackageInfo.app_name = getString(R.string.app_name);
            MyPackageInfo.version_name = info.versionName;
            MyPackageInfo.version_code = info.versionCode;

            LogService.getInstance().loggingFile(TAG, "@>> package_name = " + MyPackageInfo.package_name);
            LogService.getInstance().loggingFile(TAG, "@>> app_name = " + MyPackageInfo.app_name);
            LogService.getInstance().loggingFile(TAG, "@>> version_name = " + MyPackageInfo.version_name);
            LogService.getInstance().loggingFile(TAG, "@>> version_code = " + MyPackageInfo.version_code);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public void checkSubscription() {
        // Runs SubscriptionManager.checkSubscription on the Timer's background thread. Any
        // exception cancels the task so it never runs again, though the Timer thread stays alive.
        mTask = new TimerTask() {
            public void run() {
                try {
                    SubscriptionManager.getInstance().checkSubscription(getApplicationContext());
                } catch (Exception ex) {
                    mTask.cancel();
                    ex.printStackTrace();
                }
            }
        };
        Timer mTimer = new Timer();
        //Timer schedule 30sec delay, every 10min
        mTimer.schedule(mTask, 30000, 600000);
    }

    /* WEARABLE SERVICE */
    public void startWearableService() {
		// Only the listed package variants get the wearable service.
		if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.googleplay_nfc_beanpolegolf)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.googleplay_golfbiseo_nfc)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.samsungapps_navi))  ||
				getPackageName().equalsIgnoreCase(getString(R.string.samsungapps_navi_lite)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.samsungapps_navi_plus)) ||
				getPackageName().equalsIgnoreCase(getString(R.string.googleplay_gearfit_naviplus))) {
	    	final Intent wearableService = new Intent();
			wearableService.setClass(this, WearableService.class);
			// startService is called from a worker thread, so onCreate returns without waiting for
			// it.
			new Thread(new Runnable() {
				public void run() {
					startService(wearableService);
				}
			}).start();
	    	if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda))) {
	    		startServiceCoda();
	    	}
			// For the NFC variant launched normally, the launch intent is passed through
			// onNewIntent, which logs its action and acts only on NDEF discoveries.
			if(!launcher.equals("Coda") && !launcher.equals("NFC TAG")) {
				if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc))) {
					onNewIntent(getIntent());
				}
			}
		}
    }

    /* GOLF VOICE SERVICE */
    public void startGolfVoiceService() {
		final Intent intentService = new Intent();
		intentService.setClass(this, GolfVoiceService.class);
		// Order matters: the service is started, then given the application context, then asked to
		// play the welcome voice, all off the main thread.
		new Thread(new Runnable() {
			public void run() {
				startService(intentService);
				GolfVoiceService.getInstance().setContext(getApplicationContext());
				start_welcome_voice();
			}
		}).start();
    }

    /* CODA SERVICE */
    public void startServiceCoda() {
    	// CodaService 기동 (3초 지연)
        final Intent codaServiceIntent = new Intent();
        codaServiceIntent.setClass(this, CodaService.class);
        // One-shot timer: it fires once after 3000 ms, starts CodaService from a new thread and
        // cancels itself so its thread ends.
        final Timer codaServiceTimer = new Timer("codaServiceTimer");
        codaServiceTimer.schedule(new TimerTask() {
         @Override
         public void run() {
        	 new Thread(new Runnable() {
 				public void run() {
 		        	startService(codaServiceIntent);
 				}
 			}).start();
        	 codaServiceTimer.cancel();
         }
        }, 3000);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogService.getInstance().loggingFile(TAG, "@>> onNewIntent : action = " + intent.getAction());
        
        if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) ||
               getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda)) ) {
        	// Only NDEF discoveries unlock the app; any other action is just logged.
        	if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                // WearableService is started again only if its static instance is missing.
                if(com.lanvazo.wearables.WearableService.instance == null) {
                    final Intent wearableService = new Intent();
                    wearableService.setClass(this, WearableService.class);
                    new Thread(new Runnable() {
                        public void run() {
                            startService(wearableService);
                        }
                    }).start();
                }
                
            	// The link is created once and reused for later tags.
            	if(nextPageLink == null)
                    nextPageLink = NextPageLink.getLink(getApplicationContext());
            	
            	LogService.getInstance().loggingFile(TAG, "@>> nextPageLink.getUid() = " + nextPageLink.getUid());

            	if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) ||
            			getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda))) {
                    if(intent != null) {
                        String resultMsg = intent.getStringExtra("resultMsg");
                        LogService.getInstance().loggingFile(TAG, "@>> onNewIntent : " + "resultMsg=" + resultMsg);

                        Toast.makeText(getBaseContext(), "Now Starting NAVI Caddie...", Toast.LENGTH_SHORT).show();
                        // The voice service is started only if it is not already running.
                        if(!GolfVoiceService.getInstance().is_running_voice)
                            GolfVoiceService.getInstance().run_voice();
                    }
                   	// Marks the launcher as "NFC TAG", which also stops CodaService and closes the
                   	// lock popup.
                   	hideLockWindow("NFC TAG");
            	}
            }
        }
    }

    /**************************************************
    // lock NFC widnow 띄우기 
    **************************************************/
    public void showLockWindow() {
	    runOnUiThread(new Runnable() {
          public void run() {
        		// -1 selects the default animation. The popup is centred and raised by 100 pixels.
        		mLockWindow.setAnimationStyle(-1);
        		mLockWindow.showAtLocation(lockView, Gravity.CENTER, 0, -100);
          }
    	});
    }
    
    /**************************************************
    // 스캐닝 팝업창 띄우기
    **************************************************/
    public void showScanningIndicator(final String message) {
        runOnUiThread(new Runnable() {
          public void run() {
        	  // Shows the message as a short toast on the UI thread.
        	  showToast(message);
          }
    	});
    }
    
    /**************************************************
    // 스캐닝 팝업창 닫기
    **************************************************/
    public void hideScanningIndicator() {
        runOnUiThread(new Runnable() {
          public void run() {
            if(mProgressDialog != null) mProgressDialog.dismiss();
          }
    	});
    }
    
    /**************************************************
    // Triggering function to hideLockWindow
    **************************************************/
    public void hideLockWindow(String _launcher) {
        // Stored in the static launcher, so "NFC TAG" also suppresses the lock popup posted from
        // onCreate if that post has not yet run.
        launcher = _launcher;
        Log.d(TAG, "@>> MainActivity.hideLockWindow()... launcher = " + launcher);
        if(mProgressDialog != null) mProgressDialog.dismiss();
        if(launcher.equals("NFC TAG"))
        	stopService(new Intent(this, CodaService.class));
        runOnUiThread(new Runnable() {
              public void run() {
                  // The ding-dong plays only when a visible popup is actually closed, so repeated
                  // calls stay silent.
                  if(mLockWindow != null && mLockWindow.isShowing()) {
                      mLockWindow.dismiss();
                      GolfVoiceService.getInstance().play_dingdong();
                  }
              }
        });
    }

    public void start_welcome_voice() {
        LogService.getInstance().loggingFile(TAG, "@>> start_welcome_voice()...");
        // is_first is cleared only when a voice was started, so other variants check again on
        // every call. MyPackageInfo.package_name must already be filled by getPackageInfo.
        if(is_first) {
            if(MyPackageInfo.package_name.equalsIgnoreCase(getString(R.string.googleplay_navicaddy_nfc)) ||
                    MyPackageInfo.package_name.equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda)) ||
                    MyPackageInfo.package_name.equalsIgnoreCase(getString(R.string.googleplay_nfc_beanpolegolf))) {

                new Thread(new Runnable() {
                    public void run() {
                        GolfVoiceService.getInstance().start_welcome_voice();
                    }
                }).start();
                is_first = false;
            }
        }
    }
    
    public void markShot() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(sharedWebView != null) {
                    // Calls the page's JavaScript function onShotMarkRequested. WebView loadUrl
                    // must run on the UI thread, hence runOnUiThread.
                    String url = "javascript:onShotMarkRequested()";
                    LogService.getInstance().loggingFile(TAG, "@>> MainActivity > sharedWebView.loadUrl = " +url);
                    sharedWebView.loadUrl(url);

                    // Each shot mark also writes a memory report to logcat.
                    getMemInfo();
                }
            }
        });
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "@>> MainActivity.onDestroy...");
        if(mProgressDialog != null) mProgressDialog.dismiss();
        // Passing an empty launcher closes the popup without stopping CodaService there; it is
        // stopped below with the other services.
        hideLockWindow("");
        
        // 음성인식 서비스 종료
        stopService(new Intent(this, GolfVoiceService.class));
        // gps service 종료
        stopService(new Intent(this, GPS.class));
        // Wearable Service 종료
        stopService(new Intent(this, WearableService.class));
    	// CoDA service 종료
    	stopService(new Intent(this, CodaService.class));
    	
        instance = null;
        // The process is killed here, so static state such as is_first, launcher and the open log
        // stream does not survive to the next launch.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        super.onDestroy();
    }
    
    public void onDeviceReady() {
        loadCompleted = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "@>> MainActivity.onPause...");
        // The device list is not started while paused: onResume schedules it again.
        mHandler.removeCallbacksAndMessages(null);
    }
    
  @Override
  protected void onResume() {
      super.onResume();
      Log.d(TAG, "@>> MainActivity.onResume...");
      if (adapter != null) {
          // Foreground dispatch with no filters sends every tag to this activity while it is
          // visible. SINGLE_TOP makes the tag arrive through onNewIntent rather than in a new
          // instance.
          PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    	  adapter.enableForegroundDispatch(this, pendingIntent, null, null);
      }
      // CoDARemote BLE 디바이스 검색 화면 시작
      if(getPackageName().equalsIgnoreCase(getString(R.string.googleplay_navicaddy_coda))) {
    	// Re-posted on each resume because onPause removes pending posts.
    	mHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
         	showBleListActivity();
         }
     }, 5000);
      }
  }
    
    /*AlertDialog*/
    private void custom_alert(String strMessage){
        final String f_strMessage = strMessage;
        final MainActivity activity = this;
        
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Information dialog whose confirm button only closes it. It is built on the
                    // UI thread, so it may be called from any thread.
                    new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_information)
                    .setMessage(f_strMessage)
                    .setIcon(R.drawable.navi_gold_icon_72)
                    .setPositiveButton(R.string.button_confirm, new
                                       DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog,
                                                               int whichButton) {
                                           }
                                       })
                    .show();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showToast(final String strMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                	// Failures are printed rather than thrown, so callers on any thread are
                	// unaffected.
                	Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    void getMemInfo()
    {
        // Logs overall memory first, then per-process figures.
        ActivityManager activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);  

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();    
        activityManager.getMemoryInfo(memoryInfo);
        Log.i("check Mem","@>> MEM : memoryInfo.availMem " + memoryInfo.availMem +"\n" ) ;
        Log.i("check Mem","@>> MEM : memoryInfo.lowMemory " + memoryInfo.lowMemory +"\n" ) ;
        Log.i("check Mem","@>> MEM : memoryInfo.threshold " + memoryInfo.threshold +"\n" ) ;             

        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        // TreeMap orders the processes by ascending pid.
        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : pids) {
            pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }

        Collection<Integer> keys = pidMap.keySet();

        for(int key : keys) {
            int pids2[] = new int[1];
            pids2[0] = key;
            // Queried one pid at a time, so each result array holds only that process's figures.
            // Debug.MemoryInfo totals are in kilobytes.
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids2);
            for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
                Log.i("check Mem",String.format("@>>MEM : ** MEMINFO in pid %d [%s] **\n", pids2[0], pidMap.get(pids2[0])) );
                Log.i("check Mem","@>> MEM : pidMemoryInfo.getTotalPrivateDirty(): "+ pidMemoryInfo.getTotalPrivateDirty() +"\n" ) ;
                Log.i("check Mem","@>> MEM : pidMemoryInfo.getTotalPss(): "+pidMemoryInfo.getTotalPss() +"\n");
                Log.i("check Mem","@>> MEM : pidMemoryInfo.getTotalSharedDirty(): "+pidMemoryInfo.getTotalSharedDirty() +"\n");  
            }
        }
    }
}
