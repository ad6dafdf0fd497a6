/*
 * Binds a list of devices to rows that each show either a four-step heater bar or, for the
 * ExLEDdim type, a 100-step light bar, along with sensor readings and mode icons, and keeps the
 * rows in step with the devices through ble_senddata. getView creates one holder per inflated row
 * and adds it to mHolders, keyed by the device address. Timers started in the constructor, and
 * each row's listeners, send command frames to the holders' addresses. Replies come back through
 * handleDataResult, which finds the holder by address, stores the decoded level, error bits or
 * readings on it, and redraws the row on the UI thread. setInterface must be called before the
 * first timer fires at 15 seconds, and destroy cancels the constructor's timers.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.fragments.IMainActivity;
import com.eldefen.control.library.views.SnappingSeekBar;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceControlAdapter extends ArrayAdapter<EldeFenDevice> {

    private static final String TAG = "DeviceControlAdapter";

    Context mContext;
    int mLayoutResourceId;
    List<EldeFenDevice> mData = null;
    /**
     * This list only grows, by one entry each time getView inflates a new row. Each entry holds
     * the address of the device its row shows last, and the replies find it by that address.
     */
    List<DeviceControlHolder> mHolders = new CopyOnWriteArrayList<>();
    /**
     * Holder of the row most recently bound by getView; it is overwritten on every call, so
     * listeners capture a final copy instead of reading this field.
     */
    DeviceControlHolder mHolder;
    ViewGroup mParrent;
    IMainActivity mIMainActivity;

    /**
     * Shared Global instance; the error dialog uses its gService to disconnect.
     */
    private Global g;
    /**
     * All five are created and started in the constructor, and destroy cancels all five.
     */
    private Timer temptimer, timercheckact, timersettime, timercheckrtc, timerPlusWO;

    /**
     * Schedules five timers at fixed offsets: GHL polling from 15 s and GTS polling from 20 s,
     * both every 45 s; one clock push at 30 s; one SMC frame at 31 s; and RTC polling from 60 s,
     * every 30 s. Each timer walks mHolders when it fires, so it reaches only devices whose rows
     * have been inflated by then.
     */
    public DeviceControlAdapter(Activity context, List<EldeFenDevice> data) {
        super(context, R.layout.listview_item_device_groups, data);

        mContext = context;
        mLayoutResourceId = R.layout.listview_item_device_groups;
        mData = data;
        g = Global.getInstance();

        temptimer = new Timer();
        temptimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // mHolders is a CopyOnWriteArrayList, so this loop on the timer thread walks a
                // snapshot while getView may add holders on the UI thread.
                for (DeviceControlHolder tempHolder : mHolders) {
                    mIMainActivity.ble_senddata("GHL",
                            tempHolder.deviceAddress,
                            "DeviceControlFragment");
                }
            }
        }, 15000, 45000);

        timercheckact = new Timer();
        // Starts 5 s after the GHL timer with the same 45 s period, so the two requests reach each
        // device about 5 s apart.
        timercheckact.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHolders != null) {
                    for (DeviceControlHolder tempHolder : mHolders) {
                        mIMainActivity.ble_senddata("GTS",
                                tempHolder.deviceAddress,
                                "DeviceControlFragment");
                    }
                }
            }
        }, 20000, 45000);

        timersettime = new Timer();
        // One-shot: schedule is given no period, so the clock is pushed once, 30 s after the
        // adapter is built.
        timersettime.schedule(new TimerTask() {
            @Override
            public void run() {
                // A new DatabaseHandler on each run supplies the stored firmware string for each
                // address.
                DatabaseHandler db = new DatabaseHandler(MainActivity.getContext());
                if (mHolders != null) {
                    for (DeviceControlHolder tempHolder : mHolders) {
                        boolean btstatus = true;
                        try {
                            String deviceVersion = db.getDeviceFirmware(tempHolder.deviceAddress);
                            String[] deviceVersionParts = deviceVersion.split("\\.");
                            // Both parts are parsed in base 36. A major above 2 passes; a major of
                            // exactly 2 passes whenever the second part parses to zero or more.
                            // Example: "2.a" gives 2 and 10 and passes, "3.0" passes, and "1.9"
                            // falls through to the else branch.
                            if(2 < Integer.parseInt(deviceVersionParts[0], 36) ||
                                    (2 == Integer.parseInt(deviceVersionParts[0], 36) &&
                                            Integer.parseInt(deviceVersionParts[1], 36) >= 0))
                            {

                            }
                            else
                            {
                                // Older firmware is asked for GAV instead; clearing btstatus keeps
                                // it from getting the clock frame.
                                mIMainActivity.ble_senddata("GAV",
                                        tempHolder.deviceAddress,
                                        "DeviceControlFragment");
                                btstatus = false;
                            }
                        } catch (Exception e) {
                            // A firmware string without a dot, or with a part that is not base 36,
                            // throws above. continue then skips this device, and nothing is sent
                            // to it.
                            Log.e(TAG, "run: ", e);
                            continue;
                        }

                        if(btstatus) {
                            try {
                                byte[] btstring;
                                final Calendar instance = Calendar.getInstance(Locale.GERMANY);
                                // Ten-byte clock frame: the letters RTC, then second, minute,
                                // hour, day of month, weekday, month and year, one byte each.
                                btstring = new byte[10];
                                btstring[0] = 'R';
                                btstring[1] = 'T';
                                btstring[2] = 'C';
                                btstring[3] = (byte) instance.get(Calendar.SECOND);
                                btstring[4] = (byte) instance.get(Calendar.MINUTE);
                                btstring[5] = (byte) instance.get(Calendar.HOUR_OF_DAY);
                                btstring[6] = (byte) instance.get(Calendar.DAY_OF_MONTH);
                                //Java gibt bei Woche den Sonntag als 1 zurueck.  Wir brauchen Montag = 1
                                byte WeekDay = (byte) (instance.get(Calendar.DAY_OF_WEEK));
                                // Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1
                                // gives Monday 1 through Saturday 6, and Sunday becomes 0, which
                                // is then mapped to 7.
                                WeekDay = (byte) (WeekDay - 1);
                                if (WeekDay == 0) {
                                    WeekDay = 7;
                                }
                                btstring[7] = WeekDay;
                                // Calendar months start at 0, so January goes out as 1 and
                                // December as 12.
                                btstring[8] = (byte) (instance.get(Calendar.MONTH) + 1);
                                // The year is sent as its offset from 2000, so it fits in one
                                // byte.
                                btstring[9] = (byte) (instance.get(Calendar.YEAR) - 2000);

                                mIMainActivity.ble_senddata(btstring,
                                        tempHolder.deviceAddress,
                                        "DeviceControlFragment");
                            } catch (Exception e) {
                                try {
                                    Log.i(TAG, "SetCurrentTime Exception "+e.toString());
                                } catch (Exception f) {
                                    Log.e(TAG, "run: ", f);
                                }
                            }
                        }
                    }
                }
            }
        }, 30000);

        timercheckrtc = new Timer();
        // RTC polling asks each device with firmware major 2 or above for its clock.
        // handleDataResult compares the reply with the phone's time and resends the time when it
        // differs.
        timercheckrtc.schedule(new TimerTask() {
            @Override
            public void run() {
                DatabaseHandler db = new DatabaseHandler(MainActivity.getContext());
                if (mHolders != null) {
                    for (DeviceControlHolder tempHolder : mHolders) {
                        try {
                            String deviceVersion = db.getDeviceFirmware(tempHolder.deviceAddress);
                            //neue Version prüfen
                            String[] deviceVersionParts = deviceVersion.split("\\.");
                            // Same version test as the clock push, but older firmware simply gets
                            // nothing. A lookup or parse failure only logs, and the loop moves on
                            // to the next holder.
                            boolean btstatus = false;
                            if(2 < Integer.parseInt(deviceVersionParts[0], 36) ||
                                    (2 == Integer.parseInt(deviceVersionParts[0], 36) &&
                                            Integer.parseInt(deviceVersionParts[1], 36) >= 0))
                            {
                                btstatus = true;
                            }

                            if (btstatus) {
                                mIMainActivity.ble_senddata("RTC",
                                        tempHolder.deviceAddress,
                                        "DeviceControlFragment");
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "timerRTCcheck.schedule: ", e);
                        }
                    }
                }
            }
        }, 60000, 30000);


        timerPlusWO = new Timer();
        // One-shot, 31 s after construction. The ExpertValue check is repeated for each holder, so
        // nothing is sent while it is 0.
        timerPlusWO.schedule(new TimerTask() {
            @Override
            public void run() {
                DatabaseHandler db = new DatabaseHandler(mContext);

                for (DeviceControlHolder tempHolder : mHolders) {
                    if (Global.getInstance().ExpertValue != 0) {
                        byte[] btstring;
                        // Six-byte SMC frame. The last byte is 1 when getPWon100percent returns 1
                        // for the address; otherwise it is -1, which goes out as 0xFF.
                        btstring = new byte[6];
                        btstring[0] = 'S';
                        btstring[1] = 'M';
                        btstring[2] = 'C';
                        btstring[3] = 2;
                        btstring[4] = 4;
                        if (db.getPWon100percent(tempHolder.deviceAddress) == 1) {
                            btstring[5] = 1;
                        } else {
                            btstring[5] = -1;
                        }

                        mIMainActivity.ble_senddata(btstring,
                                tempHolder.deviceAddress,
                                "DeviceControlFragment");
                    }
                }
            }
        }, 31000);
    }


    /**
     * Supplies the object that all sends, enableWait and fragment switches go through; every timer
     * and listener in the adapter dereferences it.
     */
    public void setInterface(IMainActivity mainActivity) {
        mIMainActivity = mainActivity;
    }

    /**
     * A holder is created only when a new row is inflated. Recycled rows reuse the holder stored
     * in their tag, and the row's handlers use that holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Kept as the parent of the last bound row; the rest of the adapter does not read it.
        mParrent = parent;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(mLayoutResourceId, parent, false);

            // A fresh holder, with its own SnappingSeekBar, is created for each inflated row and
            // kept in mHolders, so the timers and handleDataResult can reach it by address.
            mHolder = new DeviceControlHolder();
            // The device address is bound here, and again below when a recycled row shows another
            // device.
            mHolder.deviceAddress = mData.get(position).getMacAddress();
            mHolders.add(mHolder);

            if(row != null) {
                mHolder.deviceNameTextView = (TextView) row.findViewById(R.id.textView_deviceDesc);
                mHolder.DeviceImageButton = (ImageButton) row.findViewById(R.id.DeviceButton);
                mHolder.DeviceErrorImageView = (ImageView) row.findViewById(R.id.DeviceButtonOverlayError);
                // The bar is built in code rather than found in the layout; it is placed into
                // SeekbarPlaceholder further down, only when that container is empty.
                mHolder.DeviceSeekBar = new SnappingSeekBar(mContext);
                mHolder.DeviceHomeAutomation = (TextView) row.findViewById(R.id.TVdeviceIsHomeAutomation);
                mHolder.DeviceCommunicationProgress = (ProgressBar) row.findViewById(R.id.DeviceButtonOverlayProgressBar);
                mHolder.DeviceCommunicationProgress.setVisibility(View.INVISIBLE);
                mHolder.deviceTemperatureTextView = (TextView) row.findViewById(R.id.TVSensorTemp);
                mHolder.deviceHumidityTextView = (TextView) row.findViewById(R.id.TVSensorHumidity);
                mHolder.deviceManuelMaxRunTimeTextView = (TextView) row.findViewById(R.id.TVManuelMaxRunTime);
                mHolder.DeviceAutomaticImageButton = (ImageView) row.findViewById(R.id.DeviceButtonOverlayLEDOnAutomatic);
                mHolder.DeviceAutomaticImageView = (ImageView) row.findViewById(R.id.IVAutomaticLable);
                mHolder.DeviceAntifreezeImageButton = (ImageView) row.findViewById(R.id.DeviceButtonOverlayLEDAntifreeze);
                mHolder.DeviceAntifreezeImageView = (ImageView) row.findViewById(R.id.IVAntifreezeLable);
                mHolder.DeviceHumidityImageView = (ImageView) row.findViewById(R.id.IVSensorHumidityLable);
                mHolder.DeviceTemperatureImageView = (ImageView) row.findViewById(R.id.IVSensorTemp);

                // The tag lets a recycled row get back this holder and its bar.
                row.setTag(mHolder);
            }
        } else {
            // On a recycled row the holder is reused, so rebinding the address sends replies for
            // the newly shown device to this row.
            mHolder = (DeviceControlHolder) row.getTag();
            mHolder.deviceAddress = mData.get(position).getMacAddress();
        }
        // Every listener below captures this final reference, tying it to this row's holder even
        // after mHolder moves on.
        final DeviceControlHolder holder = mHolder;


        // ExLEDdim rows get a 100-step bar with a colour gradient; every other type gets the
        // four-step heater bar.
        if (mData.get(position).getTypeArt().equals("ExLEDdim")) {
            // The on icon is looked up again on every bind because its view differs by type:
            // DeviceButtonOverlayLEDOn here and DeviceButtonOverlayHeatOn for heaters.
            mHolder.DeviceOnImageView = (ImageView) row.findViewById(R.id.DeviceButtonOverlayLEDOn);
            mHolder.DeviceSeekBar.setItemsAmount(100);
            mHolder.DeviceSeekBar.setIndicatorColorGradient(R.color.heatLevelOFF, R.color.ledLevelMin, R.color.ledLevelMax);
            mHolder.DeviceSeekBar.setIndicatorSize(5);
            mHolder.DeviceSeekBar.setIndicatorDrawable(R.drawable.circle_background);
            mHolder.DeviceSeekBar.setProgressDrawable(R.drawable.led_progress_drawable);
            mHolder.DeviceSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
                @Override
                public void onItemSelected(int itemNumber, String itemLabel) {
                    // Indexes 15 and below count as off: the row is redrawn at 0 and the on icon
                    // is hidden. Indexes from 16 to 34 light the icon and redraw at 35. Example: a
                    // drag to 20 shows 35, a drag to 10 shows 0, and a drag to 60 stays at 60.
                    if (holder.DeviceSeekBar.getSelectedItemIndex() > 15) {
                        holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                        if (holder.DeviceSeekBar.getSelectedItemIndex() < 35) {
                            showCurrentLevel(35, holder);
                        }
                    } else {
                        showCurrentLevel(0, holder);
                        holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                    }
                    // setLEDLevel redraws the row from a worker thread at the index read here.
                    setLEDLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
                    if (holder.isError != 0) {
                        showErrorIcon(holder);
                    }
                }
            });
            // Tapping the bar repeats the selection handling, so a tap without a drag still
            // applies the same thresholds.
            mHolder.DeviceSeekBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if (holder.DeviceSeekBar.getSelectedItemIndex() > 15) {
                        holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                        if (holder.DeviceSeekBar.getSelectedItemIndex() < 35) {
                            showCurrentLevel(35, holder);
                        }
                    } else {
                        showCurrentLevel(0, holder);
                        holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                    }
                    setLEDLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
                    if (holder.isError != 0) {
                        showErrorIcon(holder);
                    }
                }
            });
            // Asks the device for its light level once, when the row is made.
            if (convertView == null) {
                getCurrentLightLevel(mData.get(position), position);
            }
        } else {
            mHolder.DeviceOnImageView = (ImageView) row.findViewById(R.id.DeviceButtonOverlayHeatOn);

            // Index 0 is OFF and indexes 1 to 3 are the heater steps, which
            // trySendSetHeaterLevelCommand maps to SHL bytes.
            mHolder.DeviceSeekBar.setItems(new String[]{"OFF", "1", "2", "3"});
            mHolder.DeviceSeekBar.setIndicatorColorPerIndicator(new int[]{
                    R.color.heatLevelOFF,
                    R.color.heatLevel1,
                    R.color.heatLevel2,
                    R.color.heatLevel3
            });

            mHolder.DeviceSeekBar.setTextIndicatorTopMargin(27);
            mHolder.DeviceSeekBar.setIndicatorSize(30);

            mHolder.DeviceSeekBar.setIndicatorDrawable(R.drawable.circle_background);
            mHolder.DeviceSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
                @Override
               public void onItemSelected(int itemNumber, String itemLabel) {
                    // The chosen index goes out as an SHL frame followed by a GTS request. A
                    // selected index above 0 lights the on icon.
                    setHeaterLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
                    if (holder.DeviceSeekBar.getSelectedItemIndex() > 0) {
                        holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                        //Meldung Max Standzeit ausblenden, wenn ausgeschaltet und weder Automatik noch Frostschutz aktiv
                        if(holder.DeviceAutomaticImageButton.getVisibility() == View.INVISIBLE &&
                                holder.DeviceAntifreezeImageButton.getVisibility() == View.INVISIBLE){
                            holder.deviceManuelMaxRunTimeTextView.setVisibility(View.GONE);
                        }

                    }
                    if (holder.isError != 0) {
                        showErrorIcon(holder);
                    }
                }
            });
            // Same as the selection listener, except that switching off here leaves the max run
            // time text as it is.
            mHolder.DeviceSeekBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    setHeaterLevel(mData.get(position), holder.DeviceSeekBar.getSelectedItemIndex());
                    if (holder.DeviceSeekBar.getSelectedItemIndex() > 0) {
                        holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                    }
                    if (holder.isError != 0) {
                        showErrorIcon(holder);
                    }
                }
            });
            // The automatic icons start from the stored status when the row is made. Later A, F
            // or H replies override them.
            if (convertView == null) {
                if (mData.get(position).getAutomaticStatus()) {
                    holder.DeviceAutomaticImageButton.setVisibility(View.VISIBLE);
                    holder.DeviceAutomaticImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.DeviceAutomaticImageButton.setVisibility(View.INVISIBLE);
                    holder.DeviceAutomaticImageView.setVisibility(View.INVISIBLE);
                }
            }
        }


        // The emptiness check keeps a recycled row from getting a second seek bar. The bar added
        // is the one of this row's holder.
        if (((ViewGroup) row.findViewById(R.id.SeekbarPlaceholder)).getChildCount() == 0) {
            ((ViewGroup) row.findViewById(R.id.SeekbarPlaceholder)).addView(holder.DeviceSeekBar);
        }
        // Name, icon, visibility and sensor states are reapplied on every bind, including recycled
        // rows, so a reused row shows nothing left over from its previous device.
        mHolder.deviceNameTextView.setText(mData.get(position).getName());
        Long deviceTypeID = mData.get(position).getTypeId();
        // A DatabaseHandler per bind, used only to look up the icon of the device type.
        DatabaseHandler db = new DatabaseHandler(mContext);
        int iDeviceIconResourceID = db.getDeviceType(deviceTypeID).getIcon();
        mHolder.DeviceImageButton.setImageResource(iDeviceIconResourceID);
        mHolder.DeviceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the error icon is visible, a tap opens the error dialog and hides the on
                // icon. Otherwise the tap opens DeviceSettingFragment with this device's id as
                // DeviceID.
                if (holder.DeviceErrorImageView.getVisibility() == View.VISIBLE) {
                    showHeaterHasErrorDialog(mData.get(position), position, holder);
                    holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                } else {
                    // enableWait runs first; the new thread only posts the fragment switch back to
                    // the UI thread through runOnUiThread.
                    mIMainActivity.enableWait();
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        Bundle arguments = new Bundle();
                                        arguments.putLong("DeviceID", mData.get(position).getId());
                                        mIMainActivity.inflateFragment("DeviceSettingFragment", arguments, true);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.d(TAG, "run: " + ex);
                            }
                        }
                    };
                    t.start();
                }
            }
        });
        // A Hausautomation value of 1 replaces the bar with the home automation label; any other
        // value shows the bar and removes the label from layout.
        if (mData.get(position).getHausautomation() == 1) {
            mHolder.DeviceSeekBar.setVisibility(View.INVISIBLE);
            mHolder.DeviceHomeAutomation.setVisibility(View.VISIBLE);
        } else {
            mHolder.DeviceSeekBar.setVisibility(View.VISIBLE);
            mHolder.DeviceHomeAutomation.setVisibility(View.GONE);
        }
        // A max temperature of 254 or more greys both sensor icons with the disabled colour and
        // hides the readings. Below that, the filter is cleared, which a recycled row needs in
        // order to undo an earlier grey-out.
        if (mData.get(position).getMaxTemp() >= 254.0d) {
            mHolder.DeviceHumidityImageView.setColorFilter(mContext.getResources().getColor(R.color.disabled), PorterDuff.Mode.SRC_IN);
            mHolder.DeviceTemperatureImageView.setColorFilter(mContext.getResources().getColor(R.color.disabled), PorterDuff.Mode.SRC_IN);
            mHolder.deviceHumidityTextView.setVisibility(View.INVISIBLE);
            mHolder.deviceTemperatureTextView.setVisibility(View.INVISIBLE);
        } else {
            mHolder.DeviceHumidityImageView.clearColorFilter();
            mHolder.DeviceTemperatureImageView.clearColorFilter();
            mHolder.deviceHumidityTextView.setVisibility(View.VISIBLE);
            mHolder.deviceTemperatureTextView.setVisibility(View.VISIBLE);
        }
        // Any antifreeze value other than 255 shows the antifreeze icons; exactly 255 hides them.
        if(mData.get(position).getAntifreeze() != 255.0d)
        {
            mHolder.DeviceAntifreezeImageButton.setVisibility(View.VISIBLE);
            mHolder.DeviceAntifreezeImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            mHolder.DeviceAntifreezeImageButton.setVisibility(View.INVISIBLE);
            mHolder.DeviceAntifreezeImageView.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    /**
     * Sends GHL to every holder known so far at once, then GTS to every holder one second later
     * from a separate one-shot Timer.
     */
    public void connectDevices() {

        if (mHolders != null) {

            for (DeviceControlHolder tempHolder : mHolders) {
                mIMainActivity.ble_senddata("GHL",
                        tempHolder.deviceAddress,
                        "DeviceControlFragment");
            }
            Timer temptimer = new Timer();

            temptimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    for (DeviceControlHolder tempHolder : mHolders) {
                        mIMainActivity.ble_senddata("GTS",
                                tempHolder.deviceAddress,
                                "DeviceControlFragment");
                    }
                }
            }, 1000);
        }
    }

    /**
     * Runs on a new thread and only updates the row. It looks up the holder by the device address,
     * raises the error icon when isError is set, and redraws the row at level through
     * showCurrentLevel. An exception there marks the holder with isError 1.
     */
    private void setLEDLevel(final EldeFenDevice myDevice, int level) {
        final int mLevel = level;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceControlHolder holder = getDeviceControlHolder(myDevice.getMacAddress());
                try {
                    if (holder.isError != 0) {
                        showErrorIcon(holder);
                    }
                    showCurrentLevel(mLevel, holder);
                } catch (Exception ex) {
                    holder.isError = 1;
                }
            }
        });
        t.start();
    }

    /**
     * The reply to "GLL" sets currentLevel in handleDataResult and shows it on the row.
     */
    private void getCurrentLightLevel(final EldeFenDevice myDevice, final int position) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceControlHolder holder = getDeviceControlHolder(myDevice.getMacAddress());

                mIMainActivity.ble_senddata("GLL",
                        myDevice.getMacAddress(),
                        "DeviceControlFragment");
            }
        });
        t.start();
    }

    /**
     * Sends from a new thread. An IOException from the send marks the holder with isError 1, which
     * showHeaterHasErrorDialog reports as error_ble.
     */
    private void setHeaterLevel(final EldeFenDevice myDevice, int level) {
        final int mLevel = level;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceControlHolder holder = getDeviceControlHolder(myDevice.getMacAddress());
                try {
                    trySendSetHeaterLevelCommand(mLevel, myDevice, holder);
                } catch (IOException ex) {
                    holder.isError = 1;
                }
            }
        });
        t.start();
    }

    /**
     * Builds the message from isError. The value 1 gives error_ble. Otherwise the highest of the
     * bits 0x00400000, 0x00200000 and 0x00100000 picks one internal sensor text, and the latter
     * two both give error_InternalTempsensHigh.
     */
    private void showHeaterHasErrorDialog(EldeFenDevice myDevice, int position, DeviceControlHolder tholder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.error));
        String errormessages = "";

        if (tholder.isError == 1) {
            errormessages += mContext.getString(R.string.error_ble);
        } else if((tholder.isError & 0x00400000) != 0){
            errormessages += mContext.getString(R.string.error_InternalTempsensOver);
        } else if((tholder.isError & 0x00200000) != 0) {
            errormessages += mContext.getString(R.string.error_InternalTempsensHigh);
        } else if((tholder.isError & 0x00100000) != 0) {
            errormessages += mContext.getString(R.string.error_InternalTempsensHigh);
        }

        //TEMPERATUR
        if((tholder.isError & 0x00004000) != 0) {
            errormessages += mContext.getString(R.string.error_TempsensHightemp);
        }

        //AUSSEN-TEMPERATUR
        if((tholder.isError & 0x00002000) != 0) {
            errormessages += mContext.getString(R.string.error_TempsensBattlow);
        } else if((tholder.isError & 0x00001000) != 0){
            errormessages += mContext.getString(R.string.error_TempsensNotFound);
        }

        // When no known bit matched, the raw number is shown. Example: isError 2 gives
        // error_unknown followed by " 2".
        if (errormessages.equals("")) {
            errormessages = mContext.getString(R.string.error_unknown) + " " + tholder.isError;
        }

        builder.setMessage(errormessages);
        builder.setNegativeButton(mContext.getString(R.string.ok_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming the dialog also calls disconnect on g.gService.
                g.gService.disconnect();
            }
        });
        builder.show();
    }

    /**
     * Maps seek bar steps 0 to 3 onto the SHL bytes 0x00, 0x08, 0x20 and 0x38. Any other level
     * returns before anything is sent.
     */
    private void trySendSetHeaterLevelCommand(int level, EldeFenDevice myDevice, DeviceControlHolder holder) throws IOException {
        final byte newLevel;
        switch (level) {
            case 0:
                newLevel = 0x00;
                break;
            case 1:
                newLevel = 0x08;
                break;
            case 2:
                newLevel = 0x20;
                break;
            case 3:
                newLevel = 0x38;
                break;
            default:
                return;
        }
        byte[] btstring;
        btstring = new byte[4];
        btstring[0] = 'S';
        btstring[1] = 'H';
        btstring[2] = 'L';
        btstring[3] = newLevel;
        // The four-byte SHL frame is followed by a GTS request, whose reply updates the readings
        // through handleDataResult.
        mIMainActivity.ble_senddata(btstring,
                myDevice.getMacAddress(),
                "DeviceControlFragment");
        Log.i(TAG, "Temp level set to " + level + " from " + myDevice.getMacAddress());
        mIMainActivity.ble_senddata("GTS",
                myDevice.getMacAddress(),
                "DeviceControlFragment");
    }

    /**
     * Shows or hides the row's communication spinner; the change is posted to the UI thread
     * because callers may run on worker threads.
     */
    private void showProgressBar(final DeviceControlHolder holder, final boolean on) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    holder.DeviceCommunicationProgress.setVisibility(View.VISIBLE);
                } else {
                    holder.DeviceCommunicationProgress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Posted to the UI thread. Nothing in this adapter hides the icon again except
     * showCurrentLevel, which hides it on every redraw.
     */
    private void showErrorIcon(final DeviceControlHolder holder) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.DeviceErrorImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Redraws a row from a level on the UI thread and hides the error icon first. Levels up to 10
     * hide all mode icons; anything above 10, including a GLL light level such as 50, shows the
     * automatic icons.
     */
    private void showCurrentLevel(final int level, final DeviceControlHolder holder) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.DeviceErrorImageView.setVisibility(View.INVISIBLE);
               //-1 + 0 = Automatik 10
                //-2 + 0 = Antifreeze 10
               //-1 + 1 = Automatik 11
                //-2 + 1 = Antifreeze 11
                int LevelDecode = level;
                if(level <= 10)
                {
                    holder.DeviceAutomaticImageButton.setVisibility(View.INVISIBLE);
                    holder.DeviceAutomaticImageView.setVisibility(View.INVISIBLE);
                    holder.DeviceAntifreezeImageButton.setVisibility(View.INVISIBLE);
                    holder.DeviceAntifreezeImageView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    holder.DeviceAutomaticImageButton.setVisibility(View.VISIBLE);
                    holder.DeviceAutomaticImageView.setVisibility(View.VISIBLE);
                }
                // Level 10 is the mode reply with 000, so it moves the bar to 0 and leaves the on
                // icon dark.
                if (level == 10) {
                    LevelDecode = 0;
                }
                // Level 11 also moves the bar to 0, but LevelDecode stays 11, so the on icon is
                // lit. Example: an A reply without 000 gives automatic icons, bar at OFF and the
                // on icon visible. Level 2 gives bar step 2 with the icon lit.
                if (level == 11)
                {
                    holder.DeviceSeekBar.setProgressToIndex(0);

                }
                else {
                    holder.DeviceSeekBar.setProgressToIndex(LevelDecode);
                }if (LevelDecode > 0 ) {
                    holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Only toggles the on icon: hidden for level 0 and shown for any other level.
     */
    private void setCurrentHeaterLevel(final int level, final DeviceControlHolder holder) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (level == 0) {
                    holder.DeviceOnImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.DeviceOnImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Decodes one reply for the device at deviceAddress. It returns false when no holder has that
     * address, when decoding fails, or when a reply is none of H, A, F, GTS, RTC, GLL or GER. It
     * returns true for every reply it handled.
     */
    public boolean handleDataResult(byte[] txValue,String deviceAddress) {
        String text;
        DeviceControlHolder holder;

        boolean isOtherReply = false;
        boolean isAutomatic = false;
        boolean isAntifreeze = false;
        try {
            // The text form is used for matching; binary fields are read from txValue itself.
            text = new String(txValue, "UTF-8");

            holder = getDeviceControlHolder(deviceAddress);
            // Replies from a device whose row has never been bound are left unhandled.
            if (holder == null) {
                return false;
            }

            // Heater replies are matched by substring, in this order and before the A and F
            // prefixes: H000, H068, H086 and H100 give levels 0 to 3.
            if (text.contains("H000")) {
                holder.currentLevel = 0;
                Log.i(TAG, "Received H000 from: " + deviceAddress);
            } else if (text.contains("H068")) {
                holder.currentLevel = 1;
                Log.i(TAG, "Received H068 from: " + deviceAddress);
            } else if (text.contains("H086")) {
                holder.currentLevel = 2;
                Log.i(TAG, "Received H086 from: " + deviceAddress);
            } else if (text.contains("H100")) {
                holder.currentLevel = 3;
                Log.i(TAG, "Received H100 from: " + deviceAddress);
            } else if (text.startsWith("A")){
                // For A, and likewise F, any 000 in the text gives level 10, otherwise 11.
                // showCurrentLevel then turns 11 into the automatic icons with the on icon lit.
                if (text.contains("000")) {
                    holder.currentLevel = 10;
                }
                else
                {
                    holder.currentLevel = 11;
                }
                Log.i(TAG, "Received Automatic mode " + text.substring(1) + " from: " + deviceAddress);
                isAutomatic = true;
            } else if(text.startsWith("F")){
                if (text.contains("000")) {
                    holder.currentLevel = 10;
                }
                else
                {
                    holder.currentLevel = 11;
                }
                Log.i(TAG, "Received Antifreeze mode " + text.substring(1) + " from: " + deviceAddress);
                isAntifreeze = true;
            } else {
                // Every reply that is not H, A or F, such as GTS, RTC, GLL or GER, takes this
                // path. It is decoded below.
                isOtherReply = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleDataResult: ", ex);
            return false;
        }

        //Automatik anzeigen bzw. bei Frostschutz alle Symbole ausblenden
        if (isAutomatic || isAntifreeze) {
            try {
                if (isAutomatic) {
                    holder.DeviceAutomaticImageView.setVisibility(View.VISIBLE);
                    holder.DeviceAutomaticImageButton.setVisibility(View.VISIBLE);
                } else {
                    holder.DeviceAntifreezeImageView.setVisibility(View.INVISIBLE);
                    holder.DeviceAntifreezeImageButton.setVisibility(View.INVISIBLE);
                    holder.DeviceAutomaticImageView.setVisibility(View.INVISIBLE);
                    holder.DeviceAutomaticImageButton.setVisibility(View.INVISIBLE);
                }
                //Auslesen wie lange es noch läuft
                if(txValue.length == 6) {
                    int maxTime;
                    int maxTimeMin;
                    int maxTimeSec;
                    maxTime = (txValue[4] & 0xff) << 8;
                    maxTime += (txValue[5] & 0xff);
                    maxTime = maxTime / 16;
                    maxTimeMin = maxTime / 60;
                    maxTimeSec = maxTime - 60 * maxTimeMin;

                    if(maxTime != 0){
                        holder.deviceManuelMaxRunTimeTextView.setText(getContext().getString(R.string.manual_counter) +
                                String.format(" %02d:%02d", maxTimeMin, maxTimeSec));
                        holder.deviceManuelMaxRunTimeTextView.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.deviceManuelMaxRunTimeTextView.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.deviceManuelMaxRunTimeTextView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.e(TAG, "handleDataResult: ", ex);
                // A failure while updating these views still counts as handled.
                return true;
            }
        }

        try {
            // A heater reply always hides the mode icons, which overrides an earlier A or F reply
            // for the same row.
            if (text.startsWith("H")) {
                holder.DeviceAntifreezeImageView.setVisibility(View.INVISIBLE);
                holder.DeviceAntifreezeImageButton.setVisibility(View.INVISIBLE);
                holder.DeviceAutomaticImageView.setVisibility(View.INVISIBLE);
                holder.DeviceAutomaticImageButton.setVisibility(View.INVISIBLE);

                //maximale Restlaufzeit im manuellen Betrieb
                if(txValue.length == 6 && holder.currentLevel != 0){
                    int maxTime = ((txValue[4] & 0xff) << 8) + (txValue[5] & 0xff);
                    int maxTimeMin = maxTime / 60;
                    int maxTimeSec = maxTime - 60 * maxTimeMin;
                    if (maxTime != 0) {
                        holder.deviceManuelMaxRunTimeTextView.setText(getContext().getString(R.string.max_counter) +
                                String.format(" %02d:%02d", maxTimeMin, maxTimeSec));
                        holder.deviceManuelMaxRunTimeTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.deviceManuelMaxRunTimeTextView.setVisibility(View.GONE);
                    }
                } else {
                    holder.deviceManuelMaxRunTimeTextView.setVisibility(View.GONE);
                }
            }

            // H, A and F replies redraw the row from currentLevel here, GLL replies below.
            if (!isOtherReply) {

                showCurrentLevel(holder.currentLevel, holder);
            } else {
                // GTS readings are parsed and written inside the posted runnable, and true is
                // returned before that runnable may have run.
                if (text.contains("GTS")) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fixed text offsets: characters 4 to 7 are the temperature and 8 to
                            // 11 the humidity, so a reply shorter than 12 characters throws inside
                            // the runnable.
                            String temperature = text.substring(4, 8);
                            String humidity = text.substring(8, 12);
                            // Zero readings, either "0.0" or "00.0" in both fields, become "?". A
                            // temperature starting with 255 turns both into "x".
                            if ( (temperature.startsWith("0.0") && humidity.startsWith("0.0")) ||
                                    (temperature.startsWith("00.0") && humidity.startsWith("00.0")) ) {
                                temperature = "?";
                                humidity = "?";
                            }
                            else if( temperature.startsWith("255") ){
                                temperature = "x";
                                humidity = "x";
                            }

                            // A reading that fills the four characters only up to its decimal
                            // point, such as "21.", is cut to "21".
                            if (temperature.endsWith(".")) {
                               temperature = temperature.substring(0, temperature.length() - 1);
                            }

                            holder.currentTemperature = temperature;
                            holder.deviceTemperatureTextView.setText(temperature + "°C");
                            holder.currentHumidity = humidity;
                            holder.deviceHumidityTextView.setText(humidity + "%");

                            DatabaseHandler db = new DatabaseHandler(getContext());
                            // Bytes 12 to 17 are stored as two-digit upper-case hex pairs joined
                            // by colons; a byte 0x0A becomes "0A".
                            db.setTempsens(String.format("%02X", txValue[12]) + ":" +
                                            String.format("%02X", txValue[13]) + ":" +
                                            String.format("%02X", txValue[14]) + ":" +
                                            String.format("%02X", txValue[15]) + ":" +
                                            String.format("%02X", txValue[16]) + ":" +
                                            String.format("%02X", txValue[17]),
                                    deviceAddress);

                            // Byte 3 is stored as a signed decimal padded to three digits, so 5
                            // becomes "005".
                            db.setTempsensBat(String.format("%03d", txValue[3]), deviceAddress);
                        }


                    });
                    return true;

                }
                // Bytes 4, 5 and 6 are the device's minute, hour and day of month. The length
                // check keeps the byte reads in bounds.
                if (text.contains("RTC") && txValue.length >= 7) {
                    byte minute = txValue[4];
                    byte hour = txValue[5];
                    byte day = txValue[6];
                    Log.d(TAG, "handleDataResult: RTC " + hour + ":" + minute + " " + day + " from: " + deviceAddress);

                    try {

                        byte[] btstring;
                        final Calendar instance = Calendar.getInstance(Locale.GERMANY);
                        btstring = new byte[10];
                        btstring[0] = 'R';
                        btstring[1] = 'T';
                        btstring[2] = 'C';
                        btstring[3] = (byte) instance.get(Calendar.SECOND);
                        btstring[4] = (byte) instance.get(Calendar.MINUTE);
                        btstring[5] = (byte) instance.get(Calendar.HOUR_OF_DAY);
                        btstring[6] = (byte) instance.get(Calendar.DAY_OF_MONTH);
                        //Java gibt bei Woche den Sonntag als 1 zurueck.  Wir brauchen Montag = 1
                        byte WeekDay = (byte) (instance.get(Calendar.DAY_OF_WEEK));
                        WeekDay = (byte) (WeekDay - 1);
                        if (WeekDay == 0) {
                            WeekDay = 7;
                        }
                        btstring[7] = WeekDay;
                        btstring[8] = (byte) (instance.get(Calendar.MONTH) + 1);
                        btstring[9] = (byte) (instance.get(Calendar.YEAR) - 2000);


                        //wenn die Zeit der HCU mehr als 1 Minute abweicht, aktuelle Zeit senden
                        if ((day != instance.get(Calendar.DAY_OF_MONTH)) || (hour != instance.get(Calendar.HOUR_OF_DAY)) || (Math.abs(minute - instance.get(Calendar.MINUTE))) > 1) {
                            // A clock frame goes out when the day or hour differs, or when the
                            // minutes differ by more than one. Example: a device at 10:05 against
                            // a phone at 10:07 is corrected, while 10:06 is left alone.
                            mIMainActivity.ble_senddata(btstring,
                                    deviceAddress,
                                    "DeviceControlFragment");
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "handleDataResult: ", ex);
                    }
                    return true;
                }
                if (text.contains("GLL")) {
                    // Bytes 4 and 5 form a big-endian 16-bit value, and the level is the square
                    // root of value × 2.5, truncated. For example, 1000 gives 50 and 4000 gives
                    // 100. The row shows it as the H, A and F replies do.
                    int lightlevel = (txValue[4]) << 8 & 0xFF00;
                    // The 0xFF00 mask on the high byte and 0xFF on the low byte keep the value
                    // between 0 and 65535.
                    lightlevel = lightlevel | (txValue[5] & 0xFF);
                    if (lightlevel < 0) {
                        Log.i(TAG, "Received wrong Lightlevel  " + deviceAddress);
                    }
                    holder.currentLevel = (int) Math.sqrt(lightlevel * 2.5);
                    Log.i(TAG, "Received Lightlevel  " + deviceAddress);
                    showCurrentLevel(holder.currentLevel, holder);
                    return true;
                }
                // Bytes 4 to 7 form isError big-endian; for example 00 40 20 00 gives 0x00402000.
                // The value is only stored here. The row's listeners raise the error icon from it
                // on the next interaction, and the dialog decodes it.
                if (text.contains("GER")) {
                    holder.isError = (txValue[4] & 0xFF) << 24;
                    holder.isError |= (txValue[5] & 0xFF) << 16;
                    holder.isError |= (txValue[6] & 0xFF) << 8;
                    holder.isError |= (txValue[7] & 0xFF);
                    Log.e(TAG, "Received Error Level " + holder.isError + " from " + deviceAddress);
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleDataResult: ", ex);
            // Even when decoding fails, H, A and F replies still report true, because they were
            // recognised in the first pass.
            return !isOtherReply;
        }

        return !isOtherReply;
    }

    /**
     * Scans every holder and keeps the last one whose address matches, so a later holder wins.
     * Recycled holders get rebound, so two holders can share an address. Returns null when no
     * holder matches.
     */
    private DeviceControlHolder getDeviceControlHolder(String macAddress) {
        DeviceControlHolder ReturnHolder = null;
        for (int index = 0; index< mHolders.size();index++) {
            if(mHolders.get(index).deviceAddress.equals(macAddress)) {
                ReturnHolder = mHolders.get(index);
            }
        }
        return ReturnHolder;
    }

    /**
     * Stops the adapter's polling timers.
     */
    public void destroy() {
        temptimer.cancel();
        timercheckact.cancel();
        timersettime.cancel();
        timercheckrtc.cancel();
        timerPlusWO.cancel();
    }

    /**
     * Per-row state: the views of one inflated row plus the last decoded values for the device it
     * currently shows.
     */
    static class DeviceControlHolder {
        /**
         * Key used by the timers, handleDataResult and getDeviceControlHolder; getView rebinds it
         * whenever the row shows another device.
         */
        private String deviceAddress;
        private TextView deviceNameTextView;
        private TextView deviceTemperatureTextView;
        private TextView deviceHumidityTextView;
        private TextView deviceManuelMaxRunTimeTextView;
        private ImageButton DeviceImageButton;
        private ImageView DeviceOnImageView;
        private ImageView DeviceErrorImageView;
        private ImageView DeviceAutomaticImageButton;
        private ImageView DeviceAutomaticImageView;
        private ImageView DeviceAntifreezeImageButton;
        private ImageView DeviceAntifreezeImageView;
        private ImageView DeviceHumidityImageView;
        private ImageView DeviceTemperatureImageView;
        private SnappingSeekBar DeviceSeekBar;
        private TextView DeviceHomeAutomation;
        private ProgressBar DeviceCommunicationProgress;
        private Timer TestErrorTimer;
        /**
         * 0 to 3 for heater steps, 10 or 11 after an A or F reply, or a light level from a GLL
         * reply.
         */
        private int currentLevel;
        private String currentTemperature = "?";
        private String currentHumidity = "?";
        /**
         * 0 means no error, 1 is set when a send or redraw throws, and any other value is the bit
         * field from the last GER reply.
         */
        private int isError;

    }
}
