/*
 * Shows a distance on a Gear Fit screen, and an elevation once one is given. Values can be set
 * before or after the screen is built: each setter stores its value and calls refresh, which draws
 * only after onCreate has made the labels. Back press removes the dialog from
 * GearFitService.dialogList and closes it.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.graphics.Color;

import com.lanvazo.wearables.GearFitService;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

/**
 * Distance to the target, with the elevation once it is known.
 */
public class DistanceDialog extends ScupDialog {
    /**
     * Assigned by GearFitService when the dialog is built, and again when onCreate runs.
     */
    public static DistanceDialog instance = null;

    /**
     * Called each time callback on ScupDialog
     */
    public interface onCreateListener {
        public void onCreated();
    }

    String distance;
    String elevation = "";
    private ScupLabel distanceLabel;
    private ScupLabel elevationLabel;

    public DistanceDialog(Context context, String distance) {
        super(context);
        this.distance = distance;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        instance = this;

        distanceLabel = new ScupLabel(this);
        distanceLabel.setTextSize(12);
        distanceLabel.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));
        distanceLabel.setWidth(-1);
        distanceLabel.setAlignment(240);

        elevationLabel = new ScupLabel(this);
        elevationLabel.setTextSize(8);
        elevationLabel.setWidth(-1);
        elevationLabel.setAlignment(240);

        setBackPressedListener(new BackPressedListener() {
            @Override
            public void onBackPressed(ScupDialog arg0) {
                // Removing the dialog from dialogList before finishing is what makes the next
                // distance message build a new screen instead of updating this closed one.
                GearFitService.dialogList.remove(DistanceDialog.this);
                DistanceDialog.this.finish();
            }
        });
        refresh();
    }

    public void setDistance(String distance) {
        this.distance = distance;
        refresh();
    }

    public void setElevation(String elevation) {
        this.elevation = elevation;
        refresh();
    }

    /**
     * Before onCreate there are no labels yet; onCreate shows the values then.
     */
    private void refresh() {
        if (distanceLabel == null) return;
        // For distance "152" the label reads "152 m".
        distanceLabel.setText(distance + " m");
        distanceLabel.show();
        elevationLabel.setText("Elevation " + elevation + " m");
        // The elevation label starts hidden and is shown only once the elevation is non-empty;
        // nothing here hides it again.
        if (elevation.length() > 0) elevationLabel.show();
        // Each refresh ends with update, just as onCreate does in the other dialogs after building
        // their labels.
        update();
    }
}
