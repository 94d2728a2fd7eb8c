/*
 * Lists a score card: a title label, then one row for each entry of the JSON array passed in, all
 * drawn in onCreate. Back press removes the dialog from GearFitService.dialogList and closes it.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.graphics.Color;

import com.lanvazo.wearables.GearFitService;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Score card: one row per hole of scoreList, with its par and strokes.
 */
public class StrokeListDialog extends ScupDialog {
    /**
     * Kept as given and read only in onCreate.
     */
    JSONArray scoreList;

    public StrokeListDialog(Context context, JSONArray scoreList) {
        super(context);
        this.scoreList = scoreList;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        ScupLabel titleLabel = new ScupLabel(this);
        titleLabel.setTextSize(8);
        titleLabel.setText("Score Card");
        titleLabel.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));
        titleLabel.setBorderType(4);
        titleLabel.setBorderColor(Color.rgb(0xaf, 0x8b, 0x53));
        titleLabel.setWidth(-1);
        titleLabel.setAlignment(240);
        titleLabel.show();

        ScupListBox strokeList = new ScupListBox(this);
        strokeList.setWidth(-1);
        strokeList.setItemMainTextSize(9);
        // Every entry needs hole9_no, even_par and stroke; a missing key ends the list there.
        try {
            // Each row's item id is its array index h.
            for (int h = 0; h < scoreList.length(); ++h) {
                JSONObject score = scoreList.getJSONObject(h);
                // For {"hole9_no":"3","even_par":"4","stroke":"5"} the row reads "Hole #3  (Par4)
                // 5".
                strokeList.addItem(h, "Hole #" + score.getString("hole9_no") + "  (Par" + score.getString("even_par")
                        + ")  " + score.getString("stroke"));
            }
        } catch (Exception ex) {
            // Rows added before the failing entry remain, and the dialog still opens.
            ex.printStackTrace();
        }
        strokeList.show();

        setBackPressedListener(new BackPressedListener() {
            @Override
            public void onBackPressed(ScupDialog arg0) {
                GearFitService.dialogList.remove(StrokeListDialog.this);
                StrokeListDialog.this.finish();
            }
        });
        update();
    }
}
