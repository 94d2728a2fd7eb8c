/*
 * Shows a Gear Fit dialog listing the holes from the static jsonHoleList and sends the chosen hole
 * to the JavaScript side. onCreate starts a 20-second timer that closes the dialog, builds the
 * title and list, then fills it through setHoleList. A list click or Back cancels that timer and
 * finishes the dialog. Each list item id is the hole's hole9_no, so the clicked id is sent
 * straight back as REQ_CHANGE_HOLE.
 */
package com.lanvazo.wearables.gearfit;

import android.content.Context;
import android.graphics.Color;

import com.lanvazo.navicaddy.coda.R;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.dialogs.Notification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeHoleDialog extends ScupDialog {
	Timer timer;
	StrokeListDialog strokeListDialog;
	public int selectedHole;
	public int scoreHole;
	public String selectedHoleText;
	public ScupListBox holeList;	
	private ScupLabel Msg;
	public static ChangeHoleDialog instance = null;	

	/**
	 * Set from outside before the dialog opens. When it is null, setHoleList shows a not-started
	 * message instead of holes.
	 */
	public static JSONArray jsonHoleList = null; 
	public static String course9_name = "";

	/**
	* Called each time callback on ScupDialog
	*/
	public interface onCreateLintener {
		public void onCreated();
	}



	/**
	* Set the listener
	*/
	public void setOnCreateCallback(DistanceDialog.onCreateListener callback) {
		this.callback = callback;
	}



	private DistanceDialog.onCreateListener callback;
	private ScupLabel titleLabel;
	

	public ChangeHoleDialog(Context conext, int key) {
		super(conext, key);		
		timer = new Timer();
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
    }


	@Override protected void onCreate() {
		super.onCreate();
		instance = this;

		// Close the dialog automatically after 20 seconds
		timer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		            	ChangeHoleDialog.this.finish();
		            	// instance is cleared only on this timeout path. A click or Back
		            	// cancels this timer and finishes the dialog.
		            	ChangeHoleDialog.instance = null;
		            }
		        }, 20000);
		titleLabel = new ScupLabel(this);	
		holeList = new ScupListBox(this);
		
		holeList.setWidth(-1);
		holeList.setItemMainTextSize(10);
		holeList.setMargin(5, 0, 0, 0);

		holeList.setItemClickListener(new ScupListBox.ItemClickListener() {
			
			@Override
			public void onClick(ScupListBox listControl, int id, int groupId,
					boolean buttonState) {				
					selectedHole = id; 
					selectedHoleText = holeList.getItemMainText(id);


					try {						
								// Example: clicking the item added for hole9_no 3 sends
								// {"hole9_no":3}. Putting null for course9uid leaves that key out
								// of the object.
								JSONObject jsonMsg = new JSONObject();
								jsonMsg.put("course9uid", null);
								jsonMsg.put("hole9_no",id);

								Notification.requestToJavascript("REQ_CHANGE_HOLE", "GEARFIT", jsonMsg);

						}
				        catch (Exception ex) {
							ex.printStackTrace();
						}

					// Cancelling keeps the 20-second close from firing later on an already
					// finished dialog.
					timer.cancel();
					ChangeHoleDialog.this.finish();
			}
		});

		
		setHoleList();		
		
		setBackPressedListener(new BackPressedListener() {
			
			@Override
			public void onBackPressed(ScupDialog arg0) {
				timer.cancel();
				ChangeHoleDialog.this.finish();				
			}
		});
		update();
	}
	
	
	public void	setHoleList() 
	{		
		titleLabel.setTextSize(8);
		titleLabel.setText("Change Hole");
		titleLabel.setTextColor(Color.rgb(0xaf, 0x8b, 0x53));

		titleLabel.setBorderType(4);
		titleLabel.setBorderColor(Color.rgb(0xaf, 0x8b, 0x53));
		titleLabel.setWidth(-1);
		titleLabel.setHeight(-2);

		titleLabel.setAlignment(240);
		titleLabel.show();				
		// Clearing first lets setHoleList run again without duplicating items.
		holeList.removeItemAll();
				
		if(jsonHoleList == null) {
			holeList.removeItemAll();
			Msg = new ScupLabel(this);
			Msg.setText("Game not started Yet!!!");
			Msg.setWidth(-1);
			Msg.setTextSize(10);
			Msg.show();
		}else {
			try {
				for (int h = 0; h < jsonHoleList.length(); ++h) 
				{
					JSONObject jsonHole = jsonHoleList.getJSONObject(h);
					// hole9_no arrives as a string and must parse as an integer. An entry
					// {"hole9_no":"3","even_par":"4"} becomes item 3, labelled "  Hole #3
					// (Par4)". A missing key or a bad number stops the loop but keeps the items
					// added so far.
					int hole9_no = Integer.parseInt(jsonHole.getString("hole9_no"));
					String even_par = jsonHole.getString("even_par");


					holeList.addItem(hole9_no, "  Hole #" + hole9_no + "   (Par"+ even_par+")");
					holeList.setItemIcon(hole9_no, R.drawable.fit_arrow_r_35);

				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
		}
			
		
		holeList.show();
		update();
	}

}
