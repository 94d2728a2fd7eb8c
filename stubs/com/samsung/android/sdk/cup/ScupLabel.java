/*
 * Stand-in for the Samsung CUP SDK's ScupLabel: a text or icon on a Gear Fit watch screen (a
 * device). It keeps its text, icon and whether it is shown.
 */
package com.samsung.android.sdk.cup;

public class ScupLabel {
    private String text = "";
    private int icon;
    private boolean shown = false;

    public ScupLabel(ScupDialog dialog) {
        dialog.widgets.add(this);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }

    public void setBorderType(int type) {
    }

    public void setBorderColor(int color) {
    }

    public void setWidth(int width) {
    }

    public void setHeight(int height) {
    }

    public void setAlignment(int alignment) {
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }
}
