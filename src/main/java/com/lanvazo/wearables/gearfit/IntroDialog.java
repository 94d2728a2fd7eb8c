/*
 * Builds the intro screen once in onCreate, with a logo label and a title label, then calls
 * update. The dialog has no back handling of its own and never removes itself from
 * GearFitService.dialogList.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.lanvazo.navicaddy.coda.R;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

/**
 * First Gear Fit screen, shown when GearFitService starts: the logo and the app's name.
 */
public class IntroDialog extends ScupDialog {
    public static final String TAG = "IntroDialog";

    public static IntroDialog instance = null;

    public IntroDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Overwrites the instance that GearFitService set; it is the same object when the dialog
        // was built there.
        instance = this;
        Log.d(TAG, ">>> " + TAG + " > onCreate()...");

        ScupLabel logo = new ScupLabel(this);
        logo.setIcon(R.drawable.navi_gold_icon_50);
        logo.show();

        ScupLabel title = new ScupLabel(this);
        title.setTextSize(9);
        title.setText("NAVI Caddie");
        title.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));
        title.setWidth(-1);
        title.setAlignment(240);
        title.show();
        update();
    }
}
