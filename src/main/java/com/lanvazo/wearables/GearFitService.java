/*
 * Drives the Gear Fit screens. Each public method takes one game message and pulls what it needs
 * out of msg. It then either builds a new ScupDialog or sets static state on a dialog class. The
 * static dialogList tracks open dialogs so that exitGame can close them all; the dialogs remove
 * themselves from it on back press. onCreate publishes instance and opens the intro screen. A
 * missing field throws JSONException to the caller before any dialog is built.
 */
package com.lanvazo.wearables;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvazo.main.LogService;
import com.lanvazo.wearables.gearfit.ChangeHoleDialog;
import com.lanvazo.wearables.gearfit.ClublistDialog;
import com.lanvazo.wearables.gearfit.DistanceDialog;
import com.lanvazo.wearables.gearfit.IntroDialog;
import com.lanvazo.wearables.gearfit.MapAdvisorDialog;
import com.lanvazo.wearables.gearfit.PopupDialog;
import com.lanvazo.wearables.gearfit.StrokeListDialog;
import com.samsung.android.sdk.cup.ScupDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gear Fit screens, started by the watch's host. Each method shows on the watch what its message
 * {"msgId": ..., "msg": {...}} carries; the dialogs shown are kept in dialogList.
 */
public class GearFitService extends Service {
    public static final String TAG = "GearFitService";

    public static GearFitService instance = null;
    /**
     * Static so that dialogs can remove themselves without a reference to the service; it outlives
     * the service and only exitGame empties it.
     */
    public static ArrayList<ScupDialog> dialogList = new ArrayList<ScupDialog>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "@>> GearFitService.onCreate() ");
        super.onCreate();
        instance = this;
        // The intro screen is listed from the start, so exitGame closes it too.
        IntroDialog.instance = new IntroDialog(this);
        dialogList.add(IntroDialog.instance);
    }

    @Override
    public void onDestroy() {
        LogService.getInstance().loggingFile(TAG, "@>> GearFitService onDestroy()...");
        instance = null;
        super.onDestroy();
    }

    /** msg: {"club_list": [{club_seq, club_name, map_advisor, map_redate, hole_scale, distance}]} */
    public void showClubListDialog(JSONObject jsonObject) throws JSONException {
        // ClublistDialog gets its list through this static field rather than through its
        // constructor, so the field must be set before construction.
        ClublistDialog.clubList = jsonObject.getJSONObject("msg").getJSONArray("club_list");
        new ClublistDialog(this, 0);
    }

    /** msg: {club_seq, club_name, map_advisor, map_redate} */
    public void foundGolfclub(JSONObject jsonObject) throws JSONException {
        JSONObject club = jsonObject.getJSONObject("msg");
        // Not listed here; MapAdvisorDialog adds itself to dialogList in its own onCreate.
        MapAdvisorDialog.instance = new MapAdvisorDialog(this, club.getInt("club_seq"), club.getString("club_name"),
                club.getString("map_advisor"), club.getString("map_redate"));
    }

    /** msg: {course9_name, "hole_list": [{hole9_no, even_par}]}: kept for ChangeHoleDialog. */
    public void foundCourse9(JSONObject jsonObject) throws JSONException {
        JSONObject course = jsonObject.getJSONObject("msg");
        // Only stores the course name and holes in ChangeHoleDialog's statics; no screen opens
        // until ChangeHoleDialog(...) is called.
        ChangeHoleDialog.course9_name = course.getString("course9_name");
        ChangeHoleDialog.jsonHoleList = course.getJSONArray("hole_list");
    }

    /** msg: {"hole_list": [{hole9_no, even_par}]} */
    public void ChangeHoleDialog(JSONObject jsonObject) throws JSONException {
        // Replaces the stored hole list and keeps the course name that foundCourse9 set.
        ChangeHoleDialog.jsonHoleList = jsonObject.getJSONObject("msg").getJSONArray("hole_list");
        dialogList.add(new ChangeHoleDialog(this, 0));
    }

    /** msg: {distance}: a new distance screen, or the one shown updated. */
    public void showDistanceDialog(JSONObject jsonObject) throws JSONException {
        String distance = jsonObject.getJSONObject("msg").getString("distance");
        // contains is false both when no distance screen exists yet and after a back press has
        // removed it, so a closed screen is rebuilt rather than updated.
        if (dialogList.contains(DistanceDialog.instance)) {
            DistanceDialog.instance.setDistance(distance);
        } else {
            // A rebuilt screen starts with an empty elevation; a value shown on an earlier screen
            // is not carried over.
            DistanceDialog.instance = new DistanceDialog(this, distance);
            dialogList.add(DistanceDialog.instance);
        }
    }

    /** msg: {elevation}: shown on the distance screen. */
    public void refreshElevation(JSONObject jsonObject) throws JSONException {
        String elevation = jsonObject.getJSONObject("msg").getString("elevation");
        // If no distance screen has been built yet, the elevation is dropped.
        if (DistanceDialog.instance != null) DistanceDialog.instance.setElevation(elevation);
    }

    /** msg: {"score_list": [{hole9_no, even_par, stroke}]} */
    public void showScorecard(JSONObject jsonObject) throws JSONException {
        dialogList.add(new StrokeListDialog(this, jsonObject.getJSONObject("msg").getJSONArray("score_list")));
    }

    /** msg: {message, button} */
    public void showPopupDialog(JSONObject jsonObject) throws JSONException {
        JSONObject popup = jsonObject.getJSONObject("msg");
        popupMessageDialog(popup.getString("message"), popup.getString("button"));
    }

    /** msg: {message, button}: the game recovered after a restart. */
    public void showRecoveryDialog(JSONObject jsonObject) throws JSONException {
        // Has the same shape and the same handling as a popup message.
        showPopupDialog(jsonObject);
    }

    public void popupMessageDialog(String message, String button) {
        // A null reply id means that pressing the single button only closes the popup.
        dialogList.add(new PopupDialog(this, message, new String[] { button }, null));
    }

    /** msg: {title, "options": [...]}: the pick goes back as REQ_SELECT_OPTION {option_no}. */
    public void showOptionDialog(JSONObject jsonObject) throws JSONException {
        JSONObject msg = jsonObject.getJSONObject("msg");
        JSONArray options = msg.getJSONArray("options");
        String[] buttons = new String[options.length()];
        // Button i becomes item id i, so the option_no sent back is the index in options; for
        // ["Yes","No"], pressing No sends 1.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = options.getString(i);
        }
        dialogList.add(new PopupDialog(this, msg.getString("title"), buttons, "REQ_SELECT_OPTION"));
    }

    /** Closes every dialog shown. */
    public void exitGame(JSONObject jsonObject) {
        // finish is called on every listed dialog, and the list is cleared after the loop rather
        // than inside it, so it is not modified while being iterated.
        for (ScupDialog dialog : dialogList) {
            dialog.finish();
        }
        dialogList.clear();
    }
}
