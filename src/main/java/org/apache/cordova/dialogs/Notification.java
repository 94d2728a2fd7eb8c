/*
 * Wraps a message id, a sender and msg into one JSON request and runs it as a javascript: URL in
 * the shared web view. The call goes through the UI thread of MainActivity.instance, and it is
 * skipped when that activity is absent.
 */
package org.apache.cordova.dialogs;

import com.lanvazo.main.LogService;
import com.lanvazo.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native requests to the page: each calls the page's onNativeRequest({msgId, from, msg}).
 */
public class Notification {
    public static final String TAG = "Notification";

    /** Cleared whenever WearableService starts. */
    public static boolean bWatchIsInterestInDistance = false;

    /**
     * Loads the call into MainActivity.sharedWebView on the UI thread; with no activity it is only
     * logged. msg may be null.
     */
    public static void requestToJavascript(String msgId, String from, JSONObject msg) {
        JSONObject request = new JSONObject();
        try {
            request.put("msgId", msgId);
            request.put("from", from);
            // Putting a null value adds no key, so a null msg leaves the request without a msg
            // field.
            request.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For REQ_SELECT_OPTION from GEARFIT with {"option_no":1}, this gives
        // javascript:onNativeRequest({"msgId":"REQ_SELECT_OPTION","from":"GEARFIT","msg":{"option_no":1}}).
        final String url = "javascript:onNativeRequest(" + request + ")";
        // The activity serves only as the route onto the UI thread; the URL is loaded into the
        // static sharedWebView.
        final MainActivity activity = MainActivity.instance;
        if (activity == null) {
            LogService.getInstance().loggingFile(TAG, "@>> no MainActivity, request dropped : " + url);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LogService.getInstance().loggingFile(TAG, "@>> sharedWebView.loadUrl = " + url);
                // WebView calls must be made on the UI thread, which is why this runs inside
                // runOnUiThread.
                MainActivity.sharedWebView.loadUrl(url);
            }
        });
    }
}
