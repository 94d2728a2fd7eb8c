/*
 * A started service that routes messages from the app's own broadcasts to golf voice output and,
 * on one build, to wearable dialogs. Each start launches MainActivity if none exists, publishes
 * this instance and the application context as statics, and registers myReceiver. An "ON_MESSAGE"
 * broadcast carries a JSON string in its "MESSAGE" extra, which parseMessage dispatches by its
 * "msgId" field. Many ids go to GolfVoiceService, and many go to GearFitService.instance when the
 * package name matches the googleplay_gearfit_naviplus string. The two process_ methods sleep,
 * then send a request to the JavaScript side; an incoming ON_PARENT_READY triggers
 * REQ_START_GOLFNAVI.
 */
package com.lanvazo.wearables;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lanvazo.main.GolfVoiceService;
import com.lanvazo.main.LogService;
import com.lanvazo.main.MainActivity;
import com.lanvazo.navicaddy.coda.R;

import org.apache.cordova.dialogs.Notification;
import org.json.JSONException;
import org.json.JSONObject;

public class WearableService extends Service {
	public final static String TAG					= "WearableService";

	/**
	 * Set in onCreate and again on every onStartCommand, and cleared in onDestroy; parseMessage
	 * and the receiver read it, so they rely on the service being alive.
	 */
	public static WearableService instance 			= null;
	/**
	 * Application context, assigned on each onStartCommand; it stays null until the first start.
	 */
	public static Context mContext          		= null;
	/**
	 * Last m_seq received in an ON_MEMBER_INFO message, kept as a string; it is "0" until one
	 * arrives.
	 */
	public static String m_seq						= "0";
	String errorMsg;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

    /**
     * Called from every onStartCommand. From API 33, RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts sent by this app; below it, the signature permission that this app holds does.
     */
    public void registerIntentReceiver() {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("SubscriptionExipired.ALERT");
		intentFilter.addAction("ON_MESSAGE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
		}
    }	
	
	@Override
	public void onCreate() {
		Log.d(TAG, "\r\r\r\n==========================================================");
		Log.d(TAG, "@>> WearableService.onCreate() ");
		
	    super.onCreate();
	    instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {  
        LogService.getInstance().loggingFile(TAG, "\r\n\r\n========================================");
        LogService.getInstance().loggingFile(TAG, "@>> WearableService.onStartCommand() ");

        // With no MainActivity yet, marks it as launched from the wearable and not loaded, then
        // starts it; FLAG_ACTIVITY_NEW_TASK is required because a service context, not an
        // activity, starts it.
        if(MainActivity.instance == null) {
			MainActivity.launcher = "Wearable";
			MainActivity.loadCompleted = false;
			Intent cordovaIntent = new Intent(getApplicationContext(), MainActivity.class);
			cordovaIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);				
			getApplicationContext().startActivity(cordovaIntent);
		}
        
        mContext = getApplicationContext();
	    instance = this;
	    Notification.bWatchIsInterestInDistance = false;
	    registerIntentReceiver();
	    // START_NOT_STICKY: if the system kills the process, the service is not recreated until
	    // something starts it again.
	    return START_NOT_STICKY;
	}

    public void process_REQ_PARENT_READY() {
        // A missing activity is only logged; the request below is still sent.
        if (MainActivity.instance == null) {
            LogService.getInstance().loggingFile(TAG, "@NAVI_PHONE >>> process_REQ_PARENT_READY : CordovaApp.instance == null");
        }

        try {
            // Blocks the calling thread for one second before sending; when called from
            // parseMessage via the receiver, that is the main thread.
            Thread.sleep(1000);

            Notification.requestToJavascript("REQ_PARENT_READY", "WEARABLE", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void process_REQ_START_GOLFNAVI() {
        if(MainActivity.instance == null) {
            LogService.getInstance().loggingFile(TAG, "@NAVI_PHONE >>> process_REQ_START_GOLFNAVI : CordovaApp.instance == null");
        }

        try {
            // Same pattern as process_REQ_PARENT_READY, with a 500 ms delay.
            Thread.sleep(500);

            Notification.requestToJavascript("REQ_START_GOLFNAVI", "WEARABLE", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	public void parseMessage(String msg) {
		try {
            JSONObject jsonObject = new JSONObject(msg);
            // getString throws JSONException when "msgId" is absent, which ends in the first
            // catch; an id that matches no branch is silently ignored.
            String msgId = jsonObject.getString("msgId");

            // The parent-ready reply is answered by asking the JavaScript side to start
            // navigation.
            if(msgId.equals("ON_PARENT_READY")) {
                try {
                    process_REQ_START_GOLFNAVI();
                }
                catch (Exception e) {
                    LogService.getInstance().loggingFile(TAG, "@NAVI_PHONE >>> Exception Error : " + e.getMessage());
                    e.printStackTrace();
                }

            } else if(msgId.equals("ON_START_RECOVERY_GAME")) {
                // Case-insensitive package check: only the build whose package equals the
                // googleplay_gearfit_naviplus string shows these dialogs; others drop the message.
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showRecoveryDialog(jsonObject);
                }
            } else if(msgId.equals("ON_NEARBY_CLUBLIST")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showClubListDialog(jsonObject);
                }
            } else if(msgId.equals("ON_FOUND_GOLFCLUB")) {
                // Voice output receives this message on every build, before the package check.
                GolfVoiceService.getInstance().setMessage(jsonObject);
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.foundGolfclub(jsonObject);
                }
            } else if(msgId.equals("ON_FOUND_NEW_COURSE9")) {
                GolfVoiceService.getInstance().setMessage(jsonObject);
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.foundCourse9(jsonObject);
                }

            } else if(msgId.equals("ON_FOUND_NEW_HOLE")) {
                GolfVoiceService.getInstance().setMessage(jsonObject);
            } else if(msgId.equals("ON_TARGET_DISTANCE_CHANGED")) {
                GolfVoiceService.getInstance().setMessage(jsonObject);
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showDistanceDialog(jsonObject);
                }
            } else if(msgId.equals("ON_SCORE_CARD")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showScorecard(jsonObject);
                }
            } else if(msgId.equals("ON_GREEN_CHANGED")) {
                GolfVoiceService.getInstance().setMessage(jsonObject);
            } else if(msgId.equals("ON_ELEVATION_DATA")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.refreshElevation(jsonObject);
                }
            } else if(msgId.equals("ON_CURRENT_HOLE9_LIST")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.ChangeHoleDialog(jsonObject);
                }
            } else if(msgId.equals("ON_POPUP_MESSAGE")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showPopupDialog(jsonObject);
                }
            } else if(msgId.equals("ON_MEMBER_INFO")) {
                // Expects {"msgId":"ON_MEMBER_INFO","msg":{"m_seq":"..."}}; a missing "msg" or
                // "m_seq" throws JSONException and m_seq keeps its earlier value.
                m_seq = jsonObject.getJSONObject("msg").getString("m_seq");
            } else if(msgId.equals("ON_OPTIONS")) {
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.showOptionDialog(jsonObject);
                }
            } else if(msgId.equals("ON_GAME_EXIT")) {
                GolfVoiceService.getInstance().setMessage(jsonObject);
                if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                    GearFitService.instance.exitGame(jsonObject);
                }
            }
        } catch(JSONException e)  {
			e.printStackTrace();
			LogService.getInstance().loggingFile(TAG, "@NAVI_PHONE >>> handleFile() Cannot Convert to Json");
		} catch(Exception e)  {
			e.printStackTrace();
			LogService.getInstance().loggingFile(TAG, "@NAVI_PHONE >>> handleFile() Cannot Convert to Json");
		}
	}
	
    /**
     * Created with the service object; registered on each start through registerIntentReceiver and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {     
         @Override
         public void onReceive(Context context, Intent intent) {
        	 String action = intent.getAction();  
			LogService.getInstance().loggingFile(TAG, "\r\n\r\n----------------------------------");

			if("SubscriptionExipired.ALERT".equals(action)) {
        	   LogService.getInstance().loggingFile(TAG, "@>> WearableService.myReceiver.onReceive() > intent = " + action);
        	   // The expiry alert appears only on the GearFit build and only when
        	   // GearFitService.instance exists; otherwise the broadcast just gets logged.
        	   if(instance.getPackageName().equalsIgnoreCase(instance.getString(R.string.googleplay_gearfit_naviplus)) == true) {
                   String message = WearableService.this.getString(R.string.SubscriptionDate_expired);
                   if(GearFitService.instance != null) {
                       GearFitService.instance.popupMessageDialog(message, "STOP");
                   }
               }
			} else if("ON_MESSAGE".equals(action)) {
				String message 	= intent.getExtras().getString("MESSAGE");
				// Logs at most the first 500 characters: a 2,000-character message logs characters
				// 0 to 499, while a 120-character one logs in full.
				LogService.getInstance().loggingFile(TAG, "@>> WearableService.myReceiver.onReceive() > intent = " + action + ", message : " + message.substring(0, Math.min(message.length(), 500)));
				// Registered without a Handler, so this runs on the main thread, including the
				// sleeps in the process_ methods.
				parseMessage(message);
			}
         }
    };
	
	@Override
	public void onDestroy() {
		LogService.getInstance().loggingFile(TAG, "@>> WearableService onDestroy()...");
		instance = null;
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that was never
			// registered, for example when the service is destroyed without onStartCommand having
			// run.
			unregisterReceiver(myReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
