/*
 * Shows a message above a list of buttons, where each button's item id is its index in buttons. On
 * a press with a non-null reply, it sends {"option_no": id} to the page through
 * Notification.requestToJavascript with the sender "GEARFIT". Every press then removes the dialog
 * from GearFitService.dialogList and closes it.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;

import com.lanvazo.wearables.GearFitService;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;

import org.apache.cordova.dialogs.Notification;
import org.json.JSONObject;

/**
 * A message with its buttons. A press closes it; with a reply id, the press is first sent to the
 * page as {"option_no": index of the button}.
 */
public class PopupDialog extends ScupDialog {
    String message;
    String[] buttons;
    /**
     * msgId of the reply sent to the page, or null for popups that only close.
     */
    String reply;

    public PopupDialog(Context context, String message, String[] buttons, String reply) {
        super(context);
        this.message = message;
        this.buttons = buttons;
        this.reply = reply;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        ScupLabel messageLabel = new ScupLabel(this);
        messageLabel.setTextSize(8);
        messageLabel.setText(message);
        messageLabel.setWidth(-1);
        messageLabel.show();

        ScupListBox buttonList = new ScupListBox(this);
        buttonList.setWidth(-1);
        buttonList.setItemMainTextSize(9);
        for (int i = 0; i < buttons.length; i++) {
            // Ids match the array indices, so id 0 is the first button.
            buttonList.addItem(i, buttons[i]);
        }
        buttonList.setItemClickListener(new ScupListBox.ItemClickListener() {
            @Override
            public void onClick(ScupListBox listControl, int id, int groupId, boolean buttonState) {
                if (reply != null) {
                    try {
                        JSONObject jsonMsg = new JSONObject();
                        jsonMsg.put("option_no", id);
                        Notification.requestToJavascript(reply, "GEARFIT", jsonMsg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Every press closes the popup, so at most one choice is ever sent.
                GearFitService.dialogList.remove(PopupDialog.this);
                PopupDialog.this.finish();
            }
        });
        buttonList.show();
        update();
    }
}
