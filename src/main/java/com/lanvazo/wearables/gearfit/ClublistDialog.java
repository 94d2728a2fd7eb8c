/*
 * Shows a Gear Fit list of golf courses from the static clubList. Once one is picked, it plays an
 * eight-frame loading animation while it looks up that course and opens a MapAdvisorDialog for it.
 * onCreate builds the title label and list, makes this dialog the sole entry of
 * GearFitService.dialogList, installs the Back handler, runs the creation callback and then fills
 * the list with refreshClubList. Each item is keyed by its course's club_seq, which the click
 * handler matches against clubList again. The animation runs on a Timer thread through the shared
 * animationImageList and img_no.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.lanvazo.navicaddy.coda.R;
import com.lanvazo.wearables.GearFitService;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClublistDialog extends ScupDialog {
    public static final String TAG = "ClublistDialog";

    public static ClublistDialog instance = null;
    /**
     * selectedClub and selectedSeq are static and hold the last clicked item's text and id, which
     * is its club_seq.
     */
    public static String selectedClub;
    public static int selectedSeq;
    public static int selectedClubDis;
    /**
     * Filled from outside. refreshClubList and the click handler both read it, and null leaves the
     * list empty.
     */
    public static JSONArray clubList = null;
    /**
     * Static: each pre_loadingImages call refills it with the 8 labels of the dialog picked in,
     * which the animation reads at indices 0 to 7.
     */
    public static ArrayList<ScupLabel> animationImageList = new ArrayList<ScupLabel>();

    /**
     * A new task and timer are made on each click; mTimer is cancelled only when a matching course
     * is found.
     */
    public TimerTask mTask;
    public Timer  mTimer;
    
    private ScupListBox mList1;
    ScupLabel label;

    /**
     * Called each time callback on ScupDialog
     */
    public interface onCreateLintener {
        public void onCreated();
    }

    public ClublistDialog(Context conext, int key) {
        super(conext, key);
    }

    /**
     * Set the listener
     */
    public void setOnCreateCallback(onCreateLintener callback) {
        this.callback = callback;
    }

    private onCreateLintener callback;

    @Override
    protected void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, ">>> " + TAG + " > onCreate()...");

        setWidgetAlignment(3);

        label = new ScupLabel(this);
        label.setTextSize(7);
        label.setText("Select Course");
        label.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));
        label.setBorderType(4);
        label.setBorderColor(Color.rgb(0xaf, 0x8b, 0x53));
        label.setWidth(-1);
        label.setHeight(-2);
        label.setAlignment(240);

        // The list and its click handler are created once per dialog object, and a later onCreate
        // on the same object reuses them.
        if (mList1 == null) {
            mList1 = new ScupListBox(this);

            // Set a ItemClickListener to ScupListBox widget
            mList1.setItemClickListener(new ScupListBox.ItemClickListener() {

                @Override
                public void onClick(ScupListBox listControl, int id, int groupId, boolean buttonState) {
                    selectedClub = mList1.getItemMainText(id);

                    selectedSeq = id;
                    label.hide();
                    mList1.hide();
                    
                    // The labels must be rebuilt before the timer starts because the task reads
                    // indices 0 to 7 of animationImageList.
                    pre_loadingImages();

                    // Create a TimerTask for the Animating Loading LOGO!!!
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
				            // Each 100 ms tick hides label img_no, advances and shows the next
				            // label. From img_no 7 it hides label 7, wraps to 0 and shows label 0.
				            // The first tick hides label 0, which was never shown, and shows label
				            // 1. Failures are only printed, so ticking goes on.
				            try{                                
                                // Hide previous image
                                final ScupLabel prev_logo = animationImageList.get(img_no);
                                Log.d(TAG, ">>>Go to Distance > TimerTask()  >>>>  prev_logo = " + prev_logo);
                                prev_logo.hide();
                            } catch(Exception ex){
                                ex.printStackTrace();
                            }

                            //Show current image
                            img_no++;
                            if (img_no == 8) img_no = 0;

                            try {
                                final ScupLabel logo = animationImageList.get(img_no);
                                logo.show();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            update();
                        }
                    }; // End of TimerTask

                    // Schedule a TimerTask to mTimer which is executed every 100ms with an initial delay of 10ms
                    mTimer = new Timer();
                    mTimer.schedule(mTask, 10, 100);

                    // Searches for the clicked id. getInt reads club_seq as a number, so "12"
                    // matches item 12. Each entry also needs club_name, map_advisor and
                    // map_redate, or getString throws and the search stops.
                    if (clubList != null) {
                        try {
                            for (int h = 0; h < clubList.length(); ++h) {
                                JSONObject jsonClub = clubList.getJSONObject(h);
                                String club_seq = jsonClub.getString("club_seq");
                                String club_name = jsonClub.getString("club_name");
                                String map_advisor = jsonClub.getString("map_advisor");
                                String map_redate = jsonClub.getString("map_redate");
                                if (jsonClub.getInt("club_seq") == selectedSeq) {
								        mTimer.cancel();
								        // The new dialog is kept in MapAdvisorDialog's static
								        // instance and receives the course's sequence, name and
								        // map fields.
								        MapAdvisorDialog.instance = new MapAdvisorDialog(instance.getContext(), Integer.parseInt(club_seq), club_name, map_advisor, map_redate);
								        ClublistDialog.this.finish();
								}
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    Log.d(TAG, "@>> selectedSeq = " + selectedSeq);

                }

            });
        } // End of mList1



        // Show method should be called to apply the setting.
        label.show();

        // Clearing first leaves this dialog as the only registered one.
        GearFitService.dialogList.clear();
        GearFitService.dialogList.add(this);

        setBackPressedListener(new BackPressedListener() {
            @Override
            public void onBackPressed(ScupDialog arg0) {
                // Back closes this dialog and IntroDialog, empties the registry and stops
                // GearFitService through its action string, within this package.
                GearFitService.dialogList.remove(ClublistDialog.this);
                GearFitService.dialogList.remove(IntroDialog.instance);
                if(IntroDialog.instance != null)
                    IntroDialog.instance.finish();

                GearFitService.dialogList.clear();
                ClublistDialog.this.finish();

                Intent intent = new Intent("com.lanvazo.wearables.gearfit.GearFitService");
                intent.setPackage(getContext().getPackageName());
                getContext().stopService(intent);
            }
        });

        // The callback runs before refreshClubList adds this call's items.
        if (callback != null)
            callback.onCreated();

        refreshClubList();
    }
 
    // Defifne a variable which will be used to load
    // the image one by one.
    int img_no = 0;
    // Create an array to store loading image resources
    int[] imgRes = { R.drawable.probar0, R.drawable.probar1,
            R.drawable.probar2, R.drawable.probar3, R.drawable.probar4,
            R.drawable.probar5, R.drawable.probar6, R.drawable.probar7, };
    
    /**
     * Discards the previous labels and creates eight new ones in this dialog, with label i showing
     * imgRes[i]. Because the list is static, it holds the labels of whichever dialog called this
     * last.
     */
    public void pre_loadingImages()
    {
        Log.d("IntroDialog", ">>> animationImageList");
		
        // Put the loading images into the animationImageList
        animationImageList.clear();
        for (int i = 0; i < 8; i++) {
            ScupLabel logo = new ScupLabel(this);
            logo.setIcon(imgRes[i]);
            animationImageList.add(logo);
        }

    }



    /**
     * Adds one item per clubList entry under its club_seq. For example, {club_seq:"12",
     * club_name:"A", hole_scale:"18", distance:"6200"} gives item 12 titled A with subtext
     * "18holes, 6200m". Each entry needs all six keys and a numeric club_seq, and the first bad
     * entry ends the loop. Sizing and show run whether or not clubList is null.
     */
    public void refreshClubList()
    {
        if (clubList != null)
        {
            try
            {
                for (int h = 0; h < clubList.length(); ++h) 
                {
                        JSONObject jsonClub = clubList.getJSONObject(h);
                        String club_seq = jsonClub.getString("club_seq");
                        String club_name = jsonClub.getString("club_name");
                        // These two values are discarded, but a missing key still throws and ends
                        // the loop.
                        jsonClub.getString("map_advisor");
                        jsonClub.getString("map_redate");
                        String hole_scale = jsonClub.getString("hole_scale");
                        String distance = jsonClub.getString("distance");
                        mList1.addItem(Integer.parseInt(club_seq), "Golf Course");
                        mList1.setItemMainText(Integer.parseInt(club_seq), club_name);
                        mList1.setItemSubText(Integer.parseInt(club_seq), hole_scale + "holes, " + distance +"m");
                        mList1.setItemIcon(Integer.parseInt(club_seq), R.drawable.navi_gold_icon_50);
                        Log.d(TAG, "@>> club_list = ("+hole_scale+"H)" + club_name + "(" + club_seq +")");
                }
            } catch (JSONException ex) {
                    ex.printStackTrace();
            } catch (Exception ex) {
                    ex.printStackTrace();
            }
        }
        mList1.setWidth(-1);
        mList1.setHeight(-2);
        mList1.setItemMainTextSize(9);
        mList1.show();

    }

}
