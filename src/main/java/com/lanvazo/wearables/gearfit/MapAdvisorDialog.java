/*
 * Shows one golf club's name, map advisor and map date as three labels. The constructor only
 * stores the values; onCreate builds the labels, adds the dialog to GearFitService.dialogList and
 * wires back press to remove it from the list and close it. Because the dialog lists itself,
 * GearFitService.foundGolfclub does not add it.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.lanvazo.wearables.GearFitService;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

/**
 * The golf club picked or found: its name, the map's advisor and the map's revision date.
 */
public class MapAdvisorDialog extends ScupDialog {
    public static final String TAG = "MapAdvisorDialog";

    public static MapAdvisorDialog instance = null;

    /**
     * Public, unlike the other fields; within this class only the onCreate log reads it.
     */
    public int club_seq;
    String club_name;
    String map_advisor;
    String map_redate;

    public MapAdvisorDialog(Context context, int club_seq, String club_name, String map_advisor, String map_redate) {
        super(context);
        this.club_seq = club_seq;
        this.club_name = club_name;
        this.map_advisor = map_advisor;
        this.map_redate = map_redate;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, ">>> " + TAG + " > onCreate()... club_seq = " + club_seq);

        ScupLabel title = new ScupLabel(this);
        title.setTextSize(8);
        title.setText(club_name);
        title.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));
        title.setBorderType(4);
        title.setBorderColor(Color.rgb(0xaf, 0x8b, 0x53));
        title.setWidth(-1);
        title.setAlignment(240);
        title.show();

        ScupLabel advisor = new ScupLabel(this);
        advisor.setTextSize(7);
        advisor.setText("Map advisor : " + map_advisor);
        advisor.setWidth(-1);
        advisor.show();

        ScupLabel redate = new ScupLabel(this);
        redate.setTextSize(7);
        redate.setText("Map date : " + map_redate);
        redate.setWidth(-1);
        redate.show();

        // Listed only once the screen actually exists, so exitGame can close it; a dialog that is
        // never created never appears in the list.
        GearFitService.dialogList.add(this);
        setBackPressedListener(new BackPressedListener() {
            @Override
            public void onBackPressed(ScupDialog arg0) {
                // Removing it first keeps dialogList from holding a finished dialog.
                GearFitService.dialogList.remove(MapAdvisorDialog.this);
                MapAdvisorDialog.this.finish();
            }
        });
        update();
    }
}
