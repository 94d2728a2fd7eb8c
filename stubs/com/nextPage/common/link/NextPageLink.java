/*
 * Stand-in for the NextPage NFC link library (outside code, not served by any registry): only
 * the members the app calls. getUid answers this device's id.
 */
package com.nextPage.common.link;

import android.content.Context;
import android.provider.Settings;

public class NextPageLink {
    private final Context context;

    private NextPageLink(Context context) {
        this.context = context;
    }

    public static NextPageLink getLink(Context context) {
        return new NextPageLink(context);
    }

    public String getUid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
