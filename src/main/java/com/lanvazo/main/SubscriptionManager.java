/*
 * Reads a stored end date and, when it is missing or already past, broadcasts an expiry alert to
 * this app's own package. One lazily built instance is shared by all callers.
 */
package com.lanvazo.main;

import android.content.Context;
import android.content.Intent;

/**
 * Checks the subscription's end date, kept in the "subscription" preferences under "end_date"
 * (milliseconds). Nothing in this app stores one, so the subscription counts as expired.
 */
public class SubscriptionManager {
    public static final String TAG = "SubscriptionManager";

    public static SubscriptionManager instance;

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    /**
     * With no end date, or a past one, broadcasts "SubscriptionExipired.ALERT" to this package.
     */
    public void checkSubscription(Context context) {
        // A missing key reads as 0, which is always less than the current time, so having no
        // stored date counts as expired.
        long endDate = context.getSharedPreferences("subscription", Context.MODE_PRIVATE).getLong("end_date", 0);
        LogService.getInstance().loggingFile(TAG, "@>> checkSubscription() : end_date = " + endDate);
        if (endDate < System.currentTimeMillis()) {
            Intent intent = new Intent("SubscriptionExipired.ALERT");
            // setPackage keeps the broadcast inside this app, so only this app's receivers get it.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
