/*
 * Shows a list row per EldeFen device with an icon, name, sensor readings and a snapping slider
 * that sets either an LED brightness or a heater level over Bluetooth. Slider and click handlers
 * run each Bluetooth command on a new background thread. Replies come back as local broadcasts,
 * which the receiver writes into the matching row holder's fields. A repeating UI runnable then
 * copies those fields onto the views every 10 seconds, while a second runnable asks every device
 * for fresh readings every 120 seconds. Both loops run until destroy() or a tap that opens the
 * settings screen removes them.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.activities.DeviceSettingsActivity;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.library.views.SnappingSeekBar;
import com.eldefen.control.models.BluetoothCommunication;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The class inherits ArrayAdapter's handling of the list, but getView reads devices from mData by
 * position, so mData must stay the same list that was passed to super.
 */
public class ControlDevicesAdapter_sicherung extends ArrayAdapter<EldeFenDevice> {
	private final static String TAG = ControlDevicesAdapter_sicherung.class.getSimpleName();
	Context mContext;
	int mLayoutResourceId;
	List<EldeFenDevice> mData = null;
	/**
	 * Scratch reference to the holder of whichever row getView is building. It is overwritten on
	 * every call, so the listeners capture the final local copy instead.
	 */
	DeviceControlHolder mHolder;
	private Handler UIHandler;
	private Runnable UIRunnable;
	private Handler getDataHandler;
	private Runnable getDataRunnable;

	/**
	 * Grows by one holder per inflated row and is never pruned. Lookups by address and both
	 * repeating runnables walk this list.
	 */
	List<DeviceControlHolder> mHolders = new ArrayList<>();
	
	private Global g;
	

    
    public ControlDevicesAdapter_sicherung(Activity mContext, List<EldeFenDevice> mData) {
        super(mContext, R.layout.listview_item_device_groups, mData);
         
        this.mContext = mContext;
        this.mLayoutResourceId = R.layout.listview_item_device_groups;
        this.mData = mData;
        g = Global.getInstance();
         
    }
	
	/**
	 * Same setup as the Activity constructor. The helpers that post to the UI thread cast mContext
	 * to Activity, so the Context passed here must still be an Activity.
	 */
	public ControlDevicesAdapter_sicherung(Context mContext, List<EldeFenDevice> mData){
		 super(mContext, R.layout.listview_item_device_groups, mData);
	         
	        this.mContext = mContext;
	        this.mLayoutResourceId = R.layout.listview_item_device_groups;
	        this.mData = mData;

   
	        g = Global.getInstance();
    	
	}

	ViewGroup mParrent;
    /**
     * Builds or rebinds a row, wires slider and icon listeners by device type, re-registers the
     * broadcast receiver, sends the current time to the device and restarts the UI refresh loop.
     * Several of these steps run on every call, not only on first inflation.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parrent) {
        View row = convertView;
        mParrent = parrent;
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(mLayoutResourceId, parrent, false);
            mHolder = new DeviceControlHolder();
            // The address is bound here, and again below when a recycled row shows another
            // device.
            mHolder.deviceAddress = mData.get(position).getMacAddress();
            // The runnables and the receiver walk mHolders. The row's handlers use its own holder.
            mHolders.add(mHolder);
            if(row != null) {
                mHolder.deviceNameTextView = (TextView) row.findViewById(R.id.textView_deviceDesc);
                mHolder.DeviceImageButton = (ImageButton) row.findViewById(R.id.DeviceButton);
                mHolder.DeviceErrorImageView = (ImageView) row.findViewById(R.id.DeviceButtonOverlayError);
                // The slider is created in code rather than found in the layout, and is added to
                // the row's placeholder further down.
                mHolder.DeviceSeekBar = new SnappingSeekBar(mContext);
                mHolder.DeviceCommunicationProgress = (ProgressBar) row.findViewById(R.id.DeviceButtonOverlayProgressBar);
                mHolder.DeviceCommunicationProgress.setVisibility(View.INVISIBLE);
                
                mHolder.deviceTemperatureTextView = (TextView) row.findViewById(R.id.TVSensorTemp);
                mHolder.deviceHumidityTextView = (TextView) row.findViewById(R.id.TVSensorHumidity);
                 
                row.setTag(mHolder);
            }
            
            
            // The first inflated row creates the handlers and runnables. Every runnable walks all
            // of mHolders, so one chain covers every row.
            if (UIHandler == null) {
            UIHandler = new Handler();
            // Copies each holder's stored level, readings and error flag onto its views. Because
            // it runs on the main-thread Handler, it may touch views directly.
            UIRunnable = new Runnable(){
			    @Override 
			    public void run() {
			       
			    	for (DeviceControlHolder holder : mHolders) {
			    		 holder.DeviceSeekBar.setProgressToIndexWithAnimation(holder.currentLevel);
						 if(holder.currentLevel > 0){
							 holder.DeviceOnImageView.setVisibility(View.VISIBLE);
						 }else{
							 holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
						 }
						 
						 holder.deviceTemperatureTextView.setText(holder.currentTemperature);
						 holder.deviceHumidityTextView.setText(holder.currentHumidity);
						 
						 if(holder.isError > 0){
							 holder.DeviceErrorImageView.setVisibility(View.VISIBLE);
						 }else{
							 holder.DeviceErrorImageView.setVisibility(View.INVISIBLE);
						 }
		    			
					}
			    	             
			        // Reposting itself keeps the refresh going every 10 seconds until
			        // removeCallbacks is called.
			        UIHandler.postDelayed(this, 10000);
			    }
			 };
			 
			 
			 
			 	getDataHandler = new Handler();
	        	// Polls each known device for its level and sensor data. The answers come back
	        	// through the broadcast receiver, not as return values.
	        	getDataRunnable = new Runnable(){
				    @Override 
				    public void run() {

				    	// Each device is polled in turn inside its own try, so a failure on one
				    	// address is logged and the loop goes on to the next.
				    	for (final DeviceControlHolder holder : mHolders) {
				    		try {
				    			Log.d(TAG, "getDataRunnable run: get Data from "+holder.deviceAddress);
				    		
					    		BluetoothCommunication comm = new BluetoothCommunication(holder.deviceAddress);
					    		  
					    		comm.getActualTempLevel();
					    		
					    		comm.getTempsensor();
				    		
				    		}
				    		catch (Exception e) {
				    			Log.e(TAG, "I/O Exception get Data from "+holder.deviceAddress );

							}

				    		
						}

				    	             
				    	// Repeats the poll every 120 seconds. Like the UI runnable, it only stops
				    	// when its callbacks are removed.
				    	getDataHandler.postDelayed(this, 120000);
				    }
	        	};
	        	
	        	// The first poll runs 100 ms after the first row is inflated.
	        	getDataHandler.postDelayed(getDataRunnable, 100);
            }
					 
			 
        }
        else
        {
            // A recycled row keeps its holder and slider, so only the address is rebound here. The
            // type-specific setup below runs again and replaces the slider's listeners and
            // indicator settings.
            mHolder = (DeviceControlHolder)row.getTag();
            mHolder.deviceAddress = mData.get(position).getMacAddress();
        }
        // Final copy for the anonymous listeners, since mHolder will point at another row by the
        // time they fire.
        final DeviceControlHolder holder = mHolder;
        
        // Type "ExLEDdim" gets a 100-step brightness slider. Any other type gets the four-step
        // heater slider.
        if(mData.get(position).getTypeArt().equals("ExLEDdim")){
        	mHolder.DeviceOnImageView = ((ImageView) row.findViewById(R.id.DeviceButtonOverlayLEDOn));
        	mHolder.DeviceSeekBar.setItemsAmount(100);
        	mHolder.DeviceSeekBar.setIndicatorColorGradient(R.color.heatLevelOFF, R.color.ledLevelMin, R.color.ledLevelMax);
        	mHolder.DeviceSeekBar.setIndicatorSize(5);
        	mHolder.DeviceSeekBar.setIndicatorDrawable(R.drawable.circle_background);
        	mHolder.DeviceSeekBar.setProgressDrawable(R.drawable.led_progress_drawable);
        	mHolder.DeviceSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
    			@Override
    			public void onItemSelected(int index, String item) {
    				// Indexes up to 15 count as off and snap to 0. Indexes from 16 to 34 snap up
    				// to 35. For example, index 20 shows the on-icon and moves to 35, while index
    				// 10 moves to 0 and hides it.
    				if(holder.DeviceSeekBar.getSelectedItemIndex() > 15){
   					 holder.DeviceOnImageView.setVisibility(View.VISIBLE);
   					 if (holder.DeviceSeekBar.getSelectedItemIndex() < 35 )
   					 {
   						 showCurrentLevel(35, holder);
   					 }
   					}else{
   						showCurrentLevel(0, holder);
   						holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
   					}
   					// The LED command is sent with whatever index the slider reports after the
   					// snap above.
   					setLEDLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
    				 if(holder.isError != 0){
    					 showErrorIcon(holder);
    				 }
    			}
    		 });
        	// A plain tap repeats the same snap-and-send logic as a drag selection, so both
        	// gestures give the same result.
        	mHolder.DeviceSeekBar.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(holder.DeviceSeekBar.getSelectedItemIndex() > 15){
   					 holder.DeviceOnImageView.setVisibility(View.VISIBLE);
   					 if (holder.DeviceSeekBar.getSelectedItemIndex() < 35 )
   					 {
   						 showCurrentLevel(35, holder);
   					 }
   					}else{
   						showCurrentLevel(0, holder);
   						holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
   					}
   					setLEDLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
    				 if(holder.isError != 0){
    					 showErrorIcon(holder);
    				 }
                    
                }
            });
        	// Requests the LED's current brightness. The value arrives later as a GLL broadcast
        	// and is shown by the UI runnable.
        	getCurrentLightLevel(mData.get(position), position);
        }else{
        	mHolder.DeviceOnImageView = ((ImageView) row.findViewById(R.id.DeviceButtonOverlayHeatOn));
			// adjust SeekBar dimension
			int height = mContext.getResources().getDisplayMetrics().heightPixels;
			mHolder.DeviceSeekBar.setItems(new String[]{"OFF", "1", "2", "3"});
			mHolder.DeviceSeekBar.setIndicatorColorPerIndicator(new int[]{R.color.heatLevelOFF, R.color.heatLevel1, R.color.heatLevel2, R.color.heatLevel3});
			// Text margin grows with screen height. For a 1920 px screen, 1920/68 is 28 in integer
			// division, plus 1920^1.4/10000 of about 3.9, giving an offset near 32.
			float offset = height / 68 + (float) Math.pow(height, 1.4) / 10000.0F;
			mHolder.DeviceSeekBar.setTextIndicatorTopMargin(offset);
			mHolder.DeviceSeekBar.setIndicatorSize(50);
			mHolder.DeviceSeekBar.setIndicatorDrawable(R.drawable.circle_background);
			mHolder.DeviceSeekBar.setIndicatorHighWidthRatio((float) 1.0);

        	 // Heater slider index 0 is OFF and 1 to 3 are the heat levels. The command goes out
        	 // first and the on-icon follows the selected index.
        	 mHolder.DeviceSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
	 			@Override
	 			public void onItemSelected(int index, String item) {
	 				setHeaterLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
	 				if(holder.DeviceSeekBar.getSelectedItemIndex() > 0){
	 					 holder.DeviceOnImageView.setVisibility(View.VISIBLE);
	 					}else{
	 						holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
	 					}
	 				if(holder.isError != 0){
	 					 showErrorIcon(holder);
	 				 }
	 			}
	 		 });
        	mHolder.DeviceSeekBar.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setHeaterLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
   					if(holder.DeviceSeekBar.getSelectedItemIndex() > 0){
   						holder.DeviceOnImageView.setVisibility(View.VISIBLE);
   					}else{
   						holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
   					}
   					if(holder.isError != 0){
   						showErrorIcon(holder);
	 				 }
                }
            });
	
        }
        
        // The holder's slider lives for as long as the row does, so it is added to the placeholder
        // only on the row's first bind.
        if(((ViewGroup) row.findViewById(R.id.SeekbarPlaceholder)).getChildCount()==0){
			 ((ViewGroup) row.findViewById(R.id.SeekbarPlaceholder)).addView(holder.DeviceSeekBar);
		 }
			
        mHolder.deviceNameTextView.setText(mData.get(position).getName());
        Long typeId = mData.get(position).getTypeId();
        // The icon comes from the device type record, looked up by type id on every bind.
        DatabaseHandler db = new DatabaseHandler(mContext);
        int resid = db.getDeviceType(typeId).getIcon();
        mHolder.DeviceImageButton.setImageResource(resid);

        // If the error overlay is showing, a tap explains the error. Otherwise both loops are
        // stopped before opening the settings screen, so no polling runs behind it.
        mHolder.DeviceImageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(holder.DeviceErrorImageView.getVisibility()==View.VISIBLE){
            	showHeaterHasErrorDialog(mData.get(position), position, holder);
            	holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
            	}else{
            		UIHandler.removeCallbacks(UIRunnable);
                	getDataHandler.removeCallbacks(getDataRunnable);
            		startSetUpHeaterDeviceActivity(mData.get(position));
            	}
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_CONNECTED");
        intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_ERROR");
        intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE");
        // Unregistering first keeps a single registration even though getView runs once per row
        // and again on every rebind.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(UARTStatusChangeReceiverDevAdapter);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(UARTStatusChangeReceiverDevAdapter, intentFilter);
        
        // Sends the current time to the device on every bind. Failures are only logged.
        BluetoothCommunication comm = new BluetoothCommunication(mData.get(position));
        try {
			comm.setCurrentTime();
		} catch (Exception e) {
			Log.i(TAG, "SetCurrentTime Exception "+e.toString());
		}
        
      // Removing before posting folds the calls from several rows into a single refresh 200 ms
      // after the last bind.
      UIHandler.removeCallbacks(UIRunnable);
      UIHandler.postDelayed(UIRunnable, 200);

		return row;
    }
    
	
     /**
      * Stops both loops and the receiver. getDataHandler is created together with UIHandler, so
      * the one null check covers both.
      */
     public void destroy(){
    	 if(UIHandler != null){
    		 UIHandler.removeCallbacks(UIRunnable);
        	 getDataHandler.removeCallbacks(getDataRunnable);
    	 }
    	 LocalBroadcastManager.getInstance(mContext).unregisterReceiver(UARTStatusChangeReceiverDevAdapter);
     }
    
	/**
	 * Runs on a new thread so the Bluetooth call does not block the UI. The view changes it makes
	 * go through runOnUiThread.
	 */
	private void setLEDLevel(final EldeFenDevice eldeFenDevice, final int level) {
		
       new Thread(new Runnable() {
           public void run() {
              
               DeviceControlHolder holder = getDeviceControlHolder(eldeFenDevice.getMacAddress());
               try {
					BluetoothCommunication comm = new BluetoothCommunication(eldeFenDevice);
			        
					// Brightness is sent as index squared over 2.5. Index 35 sends 490, 50 sends
					// 1000 and 100 sends 4000. The GLL handler reverses this with a square root.
					comm.setLightLevel((int)(level*level/2.5));
	 				if(holder.isError != 0){
	 					showErrorIcon(holder);
					}
	 				showCurrentLevel(level, holder);
	 				
				} catch (Exception e) {
					holder.isError = 1;
				}
        	   
           }
       }).start();
       
   }
	
	/**
	 * The request alone is sent here, and the answer is handled by the GLL branch of the receiver.
	 * On IOException the on-icon is hidden and the row is marked with error 1.
	 */
	private void getCurrentLightLevel(final EldeFenDevice eldeFenDevice, final int position) {
		
       new Thread(new Runnable() {
           public void run() {
        	   DeviceControlHolder holder = getDeviceControlHolder(eldeFenDevice.getMacAddress());
               try {
					BluetoothCommunication comm = new BluetoothCommunication(eldeFenDevice);
					comm.getActualLightLevel();
				} catch (IOException e) {
					setCurrentHeaterLevel(0, holder);
					holder.isError = 1;
				}
        	   
           }
       }).start();
       
   }

	
	/**
	 * Any IOException from the heater command sets error 1, which the UI runnable shows as the
	 * error overlay on its next pass.
	 */
	private void setHeaterLevel(final EldeFenDevice eldeFenDevice, final int level) {
		
       new Thread(new Runnable() {
           public void run() {
        	   DeviceControlHolder holder = getDeviceControlHolder(eldeFenDevice.getMacAddress());
               try {
					trySendSetHeaterLevelCommand(level, eldeFenDevice, holder);
				} catch (IOException e){
					holder.isError = 1;
				}
        	   
           }
       }).start();
       
   }

	/**
	 * Builds the message from isError. Value 1 stands for a Bluetooth failure set by this adapter,
	 * and any other value is read as the bitmask from a GER reply.
	 */
	private void showHeaterHasErrorDialog(EldeFenDevice eldeFenDevice, int position, DeviceControlHolder deviceControlHolder) {

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(mContext.getString(R.string.error));
        
        String errorMsg = "";
        
        // Only one of the three high bits is reported, checked from 0x00400000 down. The two bits
        // 0x00100000 and 0x00200000 both use the same message.
        if(deviceControlHolder.isError == 1){
    		errorMsg += mContext.getString(R.string.error_ble);
    	}else if((deviceControlHolder.isError & 0x00400000) != 0){
			errorMsg += mContext.getString(R.string.error_InternalTempsensOver);
		}else if((deviceControlHolder.isError & 0x00200000) != 0){
			errorMsg += mContext.getString(R.string.error_InternalTempsensHigh);
		}else if((deviceControlHolder.isError & 0x00100000) != 0){
			errorMsg += mContext.getString(R.string.error_InternalTempsensHigh);
		}
    	
    	// The 0x00004000 check is independent of the others. Of 0x00002000 and 0x00001000, only
    	// the first that is set is appended.
    	if((deviceControlHolder.isError & 0x00004000) != 0){
			errorMsg += mContext.getString(R.string.error_TempsensHightemp);
		}
		if((deviceControlHolder.isError & 0x00002000) != 0){
			errorMsg += mContext.getString(R.string.error_TempsensBattlow);
		}
		else if((deviceControlHolder.isError & 0x00001000) != 0){
			errorMsg += mContext.getString(R.string.error_TempsensNotFound);
		}
    	
        // When no known bit matched, the raw number is shown. For example, 0x00000001 with other
        // bits set would read as unknown plus the decimal value.
        if(errorMsg.equals("")){
        	errorMsg = mContext.getString(R.string.error_unknown) + " " + deviceControlHolder.isError;
        }
        
        alertDialogBuilder.setMessage(errorMsg);

        alertDialogBuilder.setNegativeButton(mContext.getString(R.string.ok_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Closing the dialog also disconnects the shared Bluetooth service held in
                        // Global.
                        g.gService.disconnect();
                    }
                });

        alertDialogBuilder.show();
	}

	/**
	 * After the level command, the next poll is moved up to 500 ms and the next UI pass to 5 s.
	 * Because each runnable reposts itself, the normal 120 s and 10 s periods resume after that.
	 */
	private void trySendSetHeaterLevelCommand(int level, EldeFenDevice eldeFenDevice, final DeviceControlHolder holder) throws IOException {

		BluetoothCommunication comm = new BluetoothCommunication(eldeFenDevice);
		  
		comm.setTempLevel(level);

    		getDataHandler.removeCallbacks(getDataRunnable);
    		getDataHandler.postDelayed(getDataRunnable, 500);
	    	UIHandler.removeCallbacks(UIRunnable);
	    	UIHandler.postDelayed(UIRunnable, 5000);
		
    	
	}
	
	/**
	 * Posts the visibility change through the Activity so that it can be called from a background
	 * thread.
	 */
	private void showProgressBar(final DeviceControlHolder deviceControlHolder, final boolean visible){
		((Activity)mContext).runOnUiThread(new Runnable() {
   			@Override
   			public void run() {
   				if(visible){
   					deviceControlHolder.DeviceCommunicationProgress.setVisibility(View.VISIBLE);
   				}else{
   					deviceControlHolder.DeviceCommunicationProgress.setVisibility(View.INVISIBLE);
   				}


   			}});
	}
	
	/**
	 * Only ever shows the overlay. Hiding it happens in showCurrentLevel and in the UI runnable.
	 */
	private void showErrorIcon(final DeviceControlHolder deviceControlHolder){
		((Activity)mContext).runOnUiThread(new Runnable() {
   			@Override
   			public void run() {
   					deviceControlHolder.DeviceErrorImageView.setVisibility(View.VISIBLE);

   			}});
	}
	
	/**
	 * Clears the error overlay, animates the slider to the level and sets the on-icon for level >
	 * 0. When called from the UI thread, runOnUiThread runs this at once.
	 */
	private void showCurrentLevel(final int level, final DeviceControlHolder deviceControlHolder){
		((Activity)mContext).runOnUiThread(new Runnable() {
   			@Override
   			public void run() {
   				deviceControlHolder.DeviceErrorImageView.setVisibility(View.INVISIBLE);
   				deviceControlHolder.DeviceSeekBar.setProgressToIndexWithAnimation(level);
   				if(level > 0){
					 deviceControlHolder.DeviceOnImageView.setVisibility(View.VISIBLE);
					}else{
						deviceControlHolder.DeviceOnImageView.setVisibility(View.INVISIBLE);
					}
   			}});
	}
	
	/**
	 * Only the on-icon is changed here. The slider position is left untouched.
	 */
	private void setCurrentHeaterLevel(final int level, final DeviceControlHolder holder){
		((Activity)mContext).runOnUiThread(new Runnable() {
   			@Override
   			public void run() {
   				if(level == 0){
   					holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
				}else{
					 holder.DeviceOnImageView.setVisibility(View.VISIBLE);
				}
   			}});
	}
	
	/**
	 * The device is passed as an extra, so EldeFenDevice has to be Parcelable or Serializable for
	 * putExtra to accept it.
	 */
	private void startSetUpHeaterDeviceActivity(EldeFenDevice eldeFenDevice){
		Intent intent = new Intent(mContext, DeviceSettingsActivity.class);
		intent.putExtra("EldeFenDevice", eldeFenDevice);
	    mContext.startActivity(intent);
	}
	
	/**
	 * Returns the last holder whose address matches, or null when none does. Recycled rows can
	 * leave several holders with one address, and the latest in the list wins.
	 */
	private DeviceControlHolder getDeviceControlHolder(String macAddress){
		DeviceControlHolder retHolder = null;
		for(int i=0; i< mHolders.size(); i++){
    		if(mHolders.get(i).deviceAddress.equals(macAddress)){
    			retHolder = mHolders.get(i);
    		}
    	}
		
		return retHolder;
	}
	
    /**
     * Per-row state shared by the main thread, the background command threads and the receiver.
     * The fields carry no synchronization.
     */
    static class DeviceControlHolder {
    	private String deviceAddress;
        private ImageButton DeviceImageButton;
        private TextView deviceNameTextView;
        private ImageView DeviceErrorImageView;
        private SnappingSeekBar DeviceSeekBar;
        private ImageView DeviceOnImageView;
        private ProgressBar DeviceCommunicationProgress;
        private Timer TestErrorTimer;
        /**
         * Heater index 0 to 3 or LED slider index, written by the receiver and applied by the UI
         * runnable.
         */
        private int currentLevel;
        /**
         * 0 means no error and 1 is set on communication failures or an ERROR broadcast. Any other
         * value is the 32-bit word from a GER reply.
         */
        private int isError;
        
        /**
         * Shown as "?" until a GTS reply fills the readings in.
         */
        private String currentTemperature = "?";
		private String currentHumidity = "?";
        
        private TextView deviceTemperatureTextView;
        private TextView deviceHumidityTextView;
    }
	
    /*
	 * UART status change receiver
	 */
    private final BroadcastReceiver UARTStatusChangeReceiverDevAdapter = new BroadcastReceiver() {
        // Every branch looks the holder up by the Bluetooth device's address. Broadcasts from
        // devices with no row are ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            
            
            if (action.equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE")) {
            	  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                  
                  // getParcelableExtra returns null if the broadcast lacks EXTRA_DEVICE, so
                  // senders must include it.
                  DeviceControlHolder holder = getDeviceControlHolder(device.getAddress());
                  if(holder != null){
                	  // The payload is decoded with the platform default charset and matched by
                	  // substring, so the first marker found in the order below decides the
                	  // branch.
                	  final byte[] txValue = intent.getByteArrayExtra("com.eldefen.control.EXTRA_DATA");
                      String rxStr = new String(txValue);
                      	
                	  // The four heater replies map to slider indexes 0, 1, 2 and 3 in the order
                	  // checked.
                	  if (rxStr.contains("H000")){
                           holder.currentLevel = (0);
                           Log.i(TAG, "Received H000 from: ? ");
                       }else if (rxStr.contains("H068")){
                    	   holder.currentLevel = (1);
                    	   Log.i(TAG, "Received H068 from: ? ");
                       }else if (rxStr.contains("H086")){
                    	   holder.currentLevel = (2);
                    	   Log.i(TAG, "Received H086 from: ? ");
                       }else if (rxStr.contains("H100")){
                    	   holder.currentLevel = (3);
                    	   Log.i(TAG, "Received H100 from: ? ");
                       }else if (rxStr.contains("GTS")){
                    	   // Temperature is characters 4 to 6 and humidity is characters 8 to 10,
                    	   // so a GTS payload must be at least 11 characters long.
                    	   holder.currentTemperature = rxStr.substring(4,7);
                    	   holder.currentHumidity = rxStr.substring(8,11);
                    	   
                       }else if (rxStr.contains("GLL")){
                    	   // Bytes 4 and 5 form a big-endian 16-bit value. Both parts are masked,
                    	   // so the result lies between 0 and 65535.
                    	   int lightLevelint = ((txValue[4] << 8) & 0xFF00);
                    	   lightLevelint |= (txValue[5] & 0xFF);
                    	   if (lightLevelint<0) Log.i(TAG, "Received wrong Lightlevel");
                    	   // Reverses the brightness mapping. A value of 1000 gives sqrt(2500) =
                    	   // 50, which becomes the slider index.
                    	   holder.currentLevel = (int) (Math.sqrt(lightLevelint*2.5));
                    	   Log.i(TAG, "Received Lightlevel");
                    }else if (rxStr.contains("GER")){
                    	   
                    	   // Bytes 4 to 7 form a big-endian 32-bit error word. For example, 00 40
                    	   // 00 00 gives 0x00400000, and the UI runnable shows the overlay for any
                    	   // non-zero word.
                    	   holder.isError = (((txValue[4] & 0xFF) << 24));
                    	   holder.isError |= ((txValue[5] & 0xFF) << 16);
                    	   holder.isError |= ((txValue[6] & 0xFF) << 8);
                    	   holder.isError |= (txValue[7] & 0xFF);
                    	   
                    }
                  }
                  
                
              }
            else if (action.equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_CONNECTED")){
         	  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         	  DeviceControlHolder holder = getDeviceControlHolder(device.getAddress());
         	  if(holder != null){
         		  Log.i(TAG, "Device Connected "+device.getAddress());
         	  }
           }
            else if (action.equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_ERROR"))
       	  	{
         	  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         	  DeviceControlHolder holder = getDeviceControlHolder(device.getAddress());
         	  if(holder != null){
         		 // Marks the row as failed. The overlay appears on the UI runnable's next pass.
         		 holder.isError = 1;
                 
         	  }
            }
        }
    };
    
}
