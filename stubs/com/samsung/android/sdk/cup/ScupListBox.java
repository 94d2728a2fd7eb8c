/*
 * Stand-in for the Samsung CUP SDK's ScupListBox: a list on a Gear Fit watch screen (a device).
 * It keeps its items by id and lets a test click one as the watch's user.
 */
package com.samsung.android.sdk.cup;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScupListBox {
    public interface ItemClickListener {
        void onClick(ScupListBox listControl, int id, int groupId, boolean buttonState);
    }

    public static class Item {
        public String mainText;
        public String subText;
        public int icon;
    }

    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private ItemClickListener itemClickListener;
    private boolean shown = false;

    public ScupListBox(ScupDialog dialog) {
        dialog.widgets.add(this);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void addItem(int id, String mainText) {
        Item item = new Item();
        item.mainText = mainText;
        items.put(id, item);
    }

    public void removeItemAll() {
        items.clear();
    }

    public String getItemMainText(int id) {
        return items.get(id).mainText;
    }

    public void setItemMainText(int id, String text) {
        items.get(id).mainText = text;
    }

    public void setItemSubText(int id, String text) {
        items.get(id).subText = text;
    }

    public void setItemIcon(int id, int icon) {
        items.get(id).icon = icon;
    }

    /** The items by id, in the order they were added. */
    public Map<Integer, Item> getItems() {
        return items;
    }

    public void setItemMainTextSize(float size) {
    }

    public void setMargin(int left, int top, int right, int bottom) {
    }

    public void setWidth(int width) {
    }

    public void setHeight(int height) {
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

    /** The watch's user clicks the item with this id. */
    public void clickItem(int id) {
        itemClickListener.onClick(this, id, 0, false);
    }
}
