/*
 * Shows and edits the settings of one stored heater device in three tabs (weekly timers,
 * temperature limits, general and expert options) and exchanges byte commands with the device
 * through the activity's ble_senddata. CreateTab0, CreateTab1 and CreateTab2 each run once, on the
 * first selection of their tab, and fill the view fields that the save button reads later. A field
 * that is still null means its tab was never opened, and save then skips that setting. Requests
 * queued while tab0 is built are sent from onCreateView at 1.5-second intervals. Replies come back
 * through handleDataResult, which decodes them into the device model, the widgets and the database
 * sync flags.
 */
package com.eldefen.control.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.eldefen.control.DecimalPicker;
import com.eldefen.control.R;
import com.eldefen.control.TimerSettingInput;
import com.eldefen.control.activities.IntroTimer;
import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.adapters.SendJSON;
import com.eldefen.control.data.AutomaticTimer;
import com.eldefen.control.data.CommunicationSend;
import com.eldefen.control.data.DeviceType;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.library.views.CustomTimePickerDialog;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONObject;

/**
 * The host activity must implement IMainActivity, and the fragment must be created with a
 * "DeviceID" argument, because onCreate loads the device from it and every tab builder and the
 * save handler use eldeFenDevice without null checks.
 */
public class DeviceSettingFragment extends Fragment {
    private final static String TAG = "DeviceSettingFragment";
    /**
     * Database id read from the "DeviceID" argument and used once, in onCreate, to load the
     * device.
     */
    private Long mDeviceID;
    /**
     * Device model loaded in onCreate. The tabs, the save handler and handleDataResult all change
     * it in memory, and only the save handler writes it back through db.updateDevice.
     */
    private EldeFenDevice eldeFenDevice;
    private List<EldeFenGroup> eldeFenGroups;
    /**
     * Opened in onCreate and used by every tab. The delete and reset confirmations close it just
     * before they leave the fragment.
     */
    private DatabaseHandler db;
    /**
     * One input per timer: seven days of four timers each, so index = day * 4 + slot (Wednesday's
     * third timer is 2 * 4 + 2 = 10). The entries stay null until the timer views are built in
     * CreateTab0. Save falls back to the stored timers for null entries, while handleDataResult
     * and onTimerSettingChanged index into the array directly.
     */
    private TimerSettingInput[] TSIs = new TimerSettingInput[28];
    /**
     * Requests queued by CreateTab0 for the delayed startup send at the end of onCreateView. The
     * save button builds its own separate list of the same name.
     */
    private ArrayList<CommunicationSend> senddata;
    //these are generated when the automaticSwitch is pressed and the Timer tab is loading
    LinearLayout[] daysLL;

    //general
    private View view;
    /**
     * Set once the 28 timer views and the seven day tabs exist. Both build paths check it, so the
     * views and tabs are never added a second time when the switch is toggled again.
     */
    boolean TimerInitialized;
    /**
     * Each tabNInitialized flag makes its CreateTabN run only on the first selection of that tab.
     * Running one again would add listeners, grid icons and spinner adapters a second time.
     */
    private boolean tab0Initialized;
    private boolean tab1Initialized;
    private boolean tab2Initialized;
    /**
     * Set in onAttach from the host activity. It is used for the toolbar title, the wait
     * indicator, navigation and every Bluetooth send.
     */
    private IMainActivity mIMainActivity;

    //tab0
    Switch automaticSwitch;
    /**
     * Inner tab host with one tab per weekday. It is shown only while automaticSwitch is checked.
     */
    private TabHost tabHostDays;

    //tab1
    ImageView IV_Sync_Antifreeze, IV_Synced_Antifreeze;
    ImageView IV_Synced_Sensorsettings, IV_Sync_Sensorsettings;
    /**
     * Labels for the temperature sensor's MAC and battery level. They are hidden whenever the
     * sensor is switched off or a reply reports it off.
     */
    TextView TVTempsensMAC, TVTempsensBat;
    DecimalPicker dpAntifreeze;
    /**
     * SwitchTempsensorDeactivate works inverted to its name: checked means the sensor limits are
     * in use, unchecked makes the code store and send 255 for both max temperature and antifreeze.
     */
    SwitchCompat SwitchAntifreezeTemp, SwitchTempsensorDeactivate;
    ImageView IV_Sync_MaxTemp, IV_Synced_MaxTemp;
    /**
     * Upper temperature limit. Its range is 15 to 31, or 15 to 45 while the high-temperature
     * option is 1.
     */
    DecimalPicker dpMaxtemp;

    //tab2
    ImageView IV_Sync_MaxHeatTime, IV_Synced_MaxHeatTime;
    /**
     * Maximum heating time picker. The save handler reads its "h.mm" text and converts it to
     * minutes.
     */
    DecimalPicker dpMaxHeatTime;
    TextView TextViewDeviceName;
    SwitchCompat SwitchHausautomation;
    /**
     * Group selector. On save, the selected group name becomes the device's group relation.
     */
    private Spinner mGroupSpinner;
    ArrayAdapter<String> GroupAdapter;
    List<String> deviceGroupStrings;
    private ImageButton mNewGroup;
    protected Map<String, EldeFenGroup> mSelectedHeaterGroups;
    /**
     * Password fields. The current password is sent for checking when its field loses focus; new
     * and repeat only drive the hint texts.
     */
    EditText PWcurrent, PWnew, PWrepeat;

    private GridLayout GLDeviceTypes;
    /**
     * Type id of the selected device-type icon. It starts as the stored type, changes when an icon
     * is tapped, and is written to the model on save only if tab2 was built.
     */
    private long DeviceTypeID;

    //expert
    SwitchCompat SwitchPWon100;

    Spinner MaxHeatPowerSpinner;
    /**
     * Percent labels from 100% down to 50% in steps of 10. The save handler and the GMC reply both
     * map between these labels and the numeric max heat level.
     */
    List<String> MaxHeatPowerlist;
    private AlertDialog waitDialog;
    ImageButton BTNinfoTimer;

    /**
     * Loads the device, its groups and its type before any view exists, so the tab builders can
     * read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With a missing or empty bundle nothing is loaded and eldeFenDevice stays null. Every
        // later use of it would then throw.
        if (arguments != null && !arguments.isEmpty()) {
            mDeviceID = arguments.getLong("DeviceID");
            db = new DatabaseHandler(getContext());
            eldeFenDevice = db.getDevice(mDeviceID);
            eldeFenGroups = db.getAllGroupsForDevice(eldeFenDevice);
            // mIMainActivity is already set here, because the fragment lifecycle calls onAttach
            // before onCreate.
            mIMainActivity.setToolbarTitle(getString(R.string.action_settings) + " " + eldeFenDevice.getName());
            DeviceTypeID = eldeFenDevice.getTypeId();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ends the wait indicator that was shown while this fragment loaded.
        mIMainActivity.disableWait();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: started");

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_device_settings, container, false);

        // Hides both floating buttons while the soft keyboard is open, so they do not cover text
        // fields, and shows them again when it closes.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen)
                        {
                            ((FloatingActionButton) view.findViewById(R.id.BTNsave)).hide();
                            ((FloatingActionButton) view.findViewById(R.id.BTNdelete)).hide();
                        }
                        else
                        {
                            ((FloatingActionButton) view.findViewById(R.id.BTNsave)).show();
                            ((FloatingActionButton) view.findViewById(R.id.BTNdelete)).show();
                        }
                    }
                });

        // Fresh queue for this view. CreateTab0 fills it during the first addTab call below,
        // before the startup task at the end of this method reads it.
        senddata = new ArrayList<CommunicationSend>();
        final TabHost tabHost = (TabHost) view.findViewById(R.id.TimerTab);
        tabHost.setup();
        tabHost.getTabWidget();
        tabHost.getTabContentView();

        // The listener is registered before any addTab. Adding the first tab selects it and fires
        // onTabChanged("tab0"), so CreateTab0 runs inside this method. The other two tabs are
        // built only when the user first selects them.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId){
                    case "tab0":
                        if (!tab0Initialized) {
                            CreateTab0();
                            tab0Initialized = true;
                        }
                        break;
                    case "tab1":
                        if (!tab1Initialized) {
                            CreateTab1();
                            tab1Initialized = true;
                        }
                        break;
                    case "tab2":
                        if (!tab2Initialized) {
                            CreateTab2();
                            tab2Initialized = true;
                        }
                        break;
                }
            }
        });

        // Three tabs with icon-only indicators. The ids "tab0" to "tab2" must match the cases in
        // the listener above, or the tab's builder never runs.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab0");
        tabSpec.setIndicator("", getContext().getDrawable(R.drawable.ic_timer_black_24dp));
        tabSpec.setContent(R.id.tabTimerclock);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tab1");
        tabSpec.setIndicator("", getContext().getDrawable(R.drawable.ic_temperatur));
        tabSpec.setContent(R.id.tabTemperatursetting);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tab2");
        tabSpec.setIndicator("", getContext().getDrawable(R.drawable.ic_settings_black_24dp));
        tabSpec.setContent(R.id.tabSettings);
        tabHost.addTab(tabSpec);

        // Delete asks for confirmation first. Cancel only dismisses the dialog, and OK removes the
        // device from the database and returns to the main screen.
        FloatingActionButton delete = (FloatingActionButton) view.findViewById(R.id.BTNdelete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(getString(R.string.delete_device_confirmation_message));
                alertDialog.setMessage(String.format(
                        getString(R.string.device_x_will_be_deleted_message),
                        eldeFenDevice.getName()));
                alertDialog.setPositiveButton(
                        getString(R.string.ok_action),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The database is closed straight after the delete, which is safe
                                // because setMainFragment leaves this fragment right away. Only
                                // the name already in memory is used for the message.
                                db.deleteDevice(eldeFenDevice);
                                db.close();
                                Snackbar.make(view,
                                        String.format(getString(R.string.device_x_deleted_message),
                                                eldeFenDevice.getName()), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                mIMainActivity.setMainFragment();
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.cancel_action),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        });

        FloatingActionButton save = (FloatingActionButton) view.findViewById(R.id.BTNsave);
        save.setOnClickListener(new View.OnClickListener() {
            // Converts every setting whose tab was built into byte commands and model values, in
            // this order: max time, antifreeze, max temperature, timers, name and type, home
            // automation, group, expert options. It then stores the device, posts the JSON
            // summary, starts sending the commands and leaves the screen.
            public void onClick(final View view) {
                // Local list, separate from the field of the same name. Only commands added here
                // are sent by the OneShotTask started at the end of this handler.
                final ArrayList<CommunicationSend> senddata = new ArrayList<CommunicationSend>();
                // Null until tab2 is built, so the max heating time is sent only after that tab
                // was opened.
                if (dpMaxHeatTime != null) {
                    String maxTime = dpMaxHeatTime.getNumber();
                    // A picker value of 0.0 is stored and sent as 12.0, the top of the 0.1 to 12.0
                    // range set in CreateTab2.
                    if (maxTime.equals("0.0"))
                    {
                        maxTime = "12.0";
                        eldeFenDevice.setMaxTime("12.0");
                    }
                    // Frame layout: 'S','M','T', the length byte 2, then the minutes as a
                    // big-endian 16-bit value in bytes 4 and 5.
                    byte[] bData = new byte[6];
                    bData[0] = 'S'; bData[1] = 'M'; bData[2] = 'T'; bData[3] = 2;
                    String[] time = maxTime.split("\\.");
                    // The digits after the point are read as minutes, padded or cut to two places.
                    // "1.30" gives 60 + 30 = 90 (bytes 0x00, 0x5A); "1.5" becomes "50" and gives
                    // 110; "12.0" becomes "00" and gives 720 (0x02, 0xD0).
                    int minutes = Integer.parseInt(time[0]) * 60 + Integer.parseInt((time[1] + "0").substring(0, 2));
                    bData[4] = (byte)((minutes >> 8) & 0xFF);
                    bData[5] = (byte)(minutes & 0xFF);
                    senddata.add(new CommunicationSend(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                    eldeFenDevice.setMaxTime(maxTime);
                }

                // Antifreeze frame: 'S','T','A' and one temperature byte. 255 means off; otherwise
                // bit 7 is the sign, and the rest is the absolute value in half degrees.
                if (dpAntifreeze != null) {
                    String antifreeze = dpAntifreeze.getNumber();
                    byte[] bData1 = new byte[]{'S', 'T', 'A', 0};
                    // A disabled antifreeze switch sends and stores 255, whatever the picker
                    // shows.
                    if (!SwitchAntifreezeTemp.isChecked()) {
                        bData1[3] = (byte) 255;
                        eldeFenDevice.setAntifreeze(255);
                    }
                    else {
                        String[] temp = antifreeze.split("\\.");

                        int celsius = Integer.parseInt(temp[0]);
                        int tenths = Integer.parseInt(temp[1]);
                        // The string check also catches "-0.5": parseInt("-0") is 0, so only the
                        // leading minus shows that the value is negative.
                        if (celsius < 0 || temp[0].startsWith("-")) {
                            bData1[3] |= 0x80;
                            celsius = celsius * -1;
                        }
                        // 7.5 gives 14 | 1 = 0x0F, and -3.5 gives 0x80 | 6 | 1 = 0x87. Only a
                        // tenths digit of 5 adds the half degree; any other digit is dropped, so
                        // 3.7 goes out as 3.0.
                        bData1[3] |= (byte)(celsius * 2);
                        if (tenths == 5) {
                            bData1[3] |= 1;
                        }
                        eldeFenDevice.setAntifreeze(dpAntifreeze.getNumberDouble());
                    }
                    senddata.add(new CommunicationSend(bData1, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                }
                // Max temperature frame: 'S','T','M' plus one byte, in the same half-degree and
                // sign encoding as antifreeze.
                if (dpMaxtemp != null) {
                    byte[] bData1 = new byte[]{'S', 'T', 'M', 0};
                    // Unchecked means the sensor is treated as off. The device gets 255, the model
                    // keeps 255, and the sensor labels are hidden.
                    if (!SwitchTempsensorDeactivate.isChecked()) {
                        if (eldeFenDevice.isFirmwarversionNewerAs("02.03")) {
                            eldeFenDevice.setMaxTemp(254);
                        }
                        eldeFenDevice.setMaxTemp(255);
                        bData1[3] = (byte) 255;
                        TVTempsensBat.setVisibility(View.GONE);
                        TVTempsensMAC.setVisibility(View.GONE);
                    } else {
                        String[] temp = dpMaxtemp.getNumber().split("\\.");

                        int celsius = Integer.parseInt(temp[0]);
                        int tenths = Integer.parseInt(temp[1]);
                        if (celsius < 0) {
                            bData1[3] |= 0x80;
                            celsius = celsius * -1;
                        }
                        // This uses the same encoding as antifreeze: 22.5 gives 44 | 1 = 0x2D.
                        bData1[3] |= (byte)(celsius * 2);
                        if (tenths == 5) {
                            bData1[3] |= 0x01;
                        }
                        eldeFenDevice.setMaxTemp(dpMaxtemp.getNumberDouble());
                    }
                    senddata.add(new CommunicationSend(bData1, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                }
                // Timers are sent only to firmware newer than 02.00, and only if tab0 was built,
                // which is when automaticSwitch is assigned.
                if (eldeFenDevice.isFirmwarversionNewerAs("02.00") && automaticSwitch != null) {
                    eldeFenDevice.setAutomaticStatus(automaticSwitch.isChecked());
                    if (automaticSwitch.isChecked()) {
                        // Each block has 18 bytes: the 4-byte header plus seven (time,
                        // temperature) byte pairs. progress counts the bytes already filled after
                        // the header.
                        byte[] bData = new byte[18];
                        int progress = 0;
                        for (int i = 0; i < 28; i++) {
                            if (TSIs[i] != null) {
                                // Values come from the on-screen input when it exists. The model
                                // is updated from the same input a few lines below.
                                bData[progress + 4] = TSIs[i].getTimeByte();
                                // Inactive timers are set to temperature 255 so that the value
                                // stored through updateTimer marks them as off.
                                if (!TSIs[i].getStatusON())
                                    TSIs[i].setTemp(255);
                                if (TSIs[i].getStatusON()) {
                                    bData[progress + 5] = TSIs[i].getTempByte();
                                } else {
                                    bData[progress + 5] = (byte) 255;
                                }
                                progress += 2;
                                eldeFenDevice.updateTimer(i,TSIs[i].getStatusON(),TSIs[i].getTemp(),TSIs[i].getTimeHour(),TSIs[i].getTimeMinute());
                            }
                            else
                            {
                                // Fallback for inputs that were never built, using the stored
                                // timers, which need 28 entries for get(i). The hour goes into the
                                // upper five bits and minutes / MINUTE_STEP into the low three,
                                // the layout that handleDataResult decodes.
                                bData[progress + 4] = (byte)((eldeFenDevice.getTimers().get(i).getHH() << 3) | (eldeFenDevice.getTimers().get(i).getMM() / CustomTimePickerDialog.MINUTE_STEP));
                                double temperature = eldeFenDevice.getTimers().get(i).getTemperature();
                                int celsius = (int) temperature;
                                // tenths is taken from the absolute fractional part, so -2.5 gives
                                // celsius -2 and tenths 5.
                                int tenths = (int) Math.abs((temperature - celsius)*10);
                                // 255 is the stored marker for an inactive timer and is sent as
                                // the raw byte 0xFF.
                                if (celsius == 255) {
                                    bData[progress + 5] = (byte)255;
                                } else {
                                    int sign = 0;
                                    if (temperature < 0) {
                                        sign = 0x80;
                                        celsius = celsius * -1;
                                    }
                                    // -2.5 gives celsius 2 after the sign flip, so (2 * 2) | 0x80
                                    // = 0x84, and the half degree then makes 0x85.
                                    int tempByte = (byte)(celsius * 2) | sign;
                                    if (tenths == 5) {
                                        tempByte |= 1;
                                    }
                                    bData[progress + 5] = (byte) tempByte;
                                }
                                progress += 2;
                            }
                            //send one block per day after its last timer
                            if (i==6||i==13||i==20||i==27) {
                                // A block is closed after timers 6, 13, 20 and 27, so each holds
                                // seven consecutive timers. Byte 3, i - 6, is the index of the
                                // block's first timer: 0, 7, 14 or 21. A fresh array and progress
                                // = 0 start the next block.
                                bData[0] = 83; //S
                                bData[1] = 84; //T
                                bData[2] = 73; //I
                                bData[3] = (byte)(i-6);
                                senddata.add(new CommunicationSend(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                                bData = new byte[18];
                                progress = 0;
                            }
                        }
                        // Final 'S','T','I' frame with index 28: a last byte of 1 turns automatic
                        // mode on, and the else branch sends 0 to turn it off without sending
                        // timer blocks.
                        bData = new byte[]{'S', 'T', 'I', 28, 1};
                        senddata.add(new CommunicationSend(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                    } else {
                        byte[] bData = new byte[]{'S', 'T', 'I', 28, 0};
                        senddata.add(new CommunicationSend(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                    }
                }
                // Name and device type are taken over only when tab2 was built. Otherwise the
                // model keeps its stored values.
                if (TextViewDeviceName != null) {
                    eldeFenDevice.setName(TextViewDeviceName.getText().toString());
                    eldeFenDevice.setTypeId(DeviceTypeID);
                }
                if (SwitchHausautomation!=null) {
                    eldeFenDevice.setHausautomation(SwitchHausautomation.isChecked());
                }
                // The relation is stored by group name, the same strings the group spinner shows.
                if (mGroupSpinner != null && mGroupSpinner.getSelectedItem()!=null) {
                    db.updateDeviceGroupRelation(eldeFenDevice,mGroupSpinner.getSelectedItem().toString());
                }
                // IVPWok becomes visible only when handleDataResult receives an RPWOK reply to the
                // RPW frame sent from the current-password field.
                if (((ImageView)getView().findViewById(R.id.IVPWok)).getVisibility()==View.VISIBLE) {
                    if (PWnew.getText().toString().equals(PWrepeat.getText().toString()) &&  PWnew.length()==4) {
                        // the command that sets the new password is blank: not sent, not stored (README)
                    }
                }
                // Expert settings are sent only while expert mode is on and the firmware is newer
                // than 02.09. The nested if has no braces, so everything up to the fix heat level
                // belongs to both conditions.
                if (Global.getInstance().ExpertValue != 0)
                    if (eldeFenDevice.isFirmwarversionNewerAs("02.09"))
                    {
                        // Frame 'S','M','C', length 2, sub-index 4, then 1 for on or 0xFF for off.
                        // The model keeps 1 or 0.
                        byte[] bData1 = new byte[6];
                        bData1[0] = 'S'; bData1[1]='M'; bData1[2]='C'; bData1[3]=2; bData1[4]=4;
                        if (SwitchPWon100!=null) {
                            if (SwitchPWon100.isChecked()) {
                                bData1[5]=1;
                                eldeFenDevice.setPWon100percent(1);
                            }
                            else
                            {
                                bData1[5]=(byte)255;
                                eldeFenDevice.setPWon100percent(0);
                            }
                            senddata.add(new CommunicationSend(bData1, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                        }
                        if (getView().findViewById(R.id.switch_HighTemp)!=null) {
                            if (((SwitchCompat)getView().findViewById(R.id.switch_HighTemp)).isChecked())
                                eldeFenDevice.setHighTemp(1);
                            else
                                eldeFenDevice.setHighTemp(0);
                        }
                        if (getView().findViewById(R.id.switch_NoLED)!=null) {
                            ((SwitchCompat)getView().findViewById(R.id.switch_NoLED)).isChecked();
                        }
                        // RF mode frame 'C','F','G' and one letter for the chosen radio button. It
                        // is sent only when a button in the group is checked.
                        if (getView().findViewById(R.id.radioGroupRF)!=null) {
                            if (((RadioGroup) getView().findViewById(R.id.radioGroupRF)).getCheckedRadioButtonId() != -1) {
                                byte[] rf = new byte[4];
                                rf[0] = 'C'; rf[1] = 'F'; rf[2] = 'G';
                                if (((RadioButton) getView().findViewById(R.id.radioButtonRFModeBLE)).isChecked()) {
                                    rf[3] = 'O';
                                }
                                else if (((RadioButton) getView().findViewById(R.id.radioButtonRFModeExRemote)).isChecked()) {
                                    rf[3] = 'X';
                                }
                                else if (((RadioButton) getView().findViewById(R.id.radioButtonRFModeElsner)).isChecked()) {
                                    rf[3] = 'E';
                                }
                                else if (((RadioButton) getView().findViewById(R.id.radioButtonRFModeSomfy)).isChecked()) {
                                    rf[3] = 'S';
                                }
                                senddata.add(new CommunicationSend(rf, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                            }
                        }
                        // A spinner label such as "70%" loses its last character and becomes 70.
                        // That value is sent as 'S','M','C', 2, 0, 70.
                        Spinner maxHeat = (Spinner) getView().findViewById(R.id.spinnerMaxPower);
                        if (maxHeat!=null && maxHeat.getSelectedItem()!=null) {
                            String percentText = maxHeat.getSelectedItem().toString();
                            int selectedMaxHeatLevel = Integer.parseInt(percentText.substring(0, percentText.length()-1));
                            eldeFenDevice.setMaxHeatLevel(selectedMaxHeatLevel);
                            byte[] bData11 = new byte[]{'S', 'M', 'C', 2, 0, (byte) selectedMaxHeatLevel};
                            senddata.add(new CommunicationSend(bData11, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                        }
                        // 255 is sent when the fix-level switch is off or no level is chosen.
                        // Otherwise it is 100, 86 or 68 from the checked radio button, sent with
                        // sub-index 2. This step casts the switch and radio group without null
                        // checks, so those views must exist in the layout.
                        int fixHeatLevel = 255;
                        if (((SwitchCompat)getView().findViewById(R.id.switch_FixHeatLevel)).isChecked())
                            if (((RadioGroup) getView().findViewById(R.id.radioGroupFixHeatLevel)).getCheckedRadioButtonId() != -1) {
                                if (((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel100)).isChecked())
                                {
                                    fixHeatLevel = 100;
                                }
                                else if (((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel86)).isChecked())
                                {
                                    fixHeatLevel = 86;
                                }
                                else if (((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel68)).isChecked())
                                {
                                    fixHeatLevel = 68;
                                }
                            }
                        eldeFenDevice.setFixHeatLevel(fixHeatLevel);
                        byte[] bData11 = new byte[]{'S', 'M', 'C', 2, 2, (byte) fixHeatLevel};
                        senddata.add(new CommunicationSend(bData11, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
                    }

                // The device is stored before the JSON and the Bluetooth sends. Everything else
                // below reads the updated model.
                db.updateDevice(eldeFenDevice);

                //send json data about the device settings to the server
                final Handler mHandler = new Handler();
                try
                {
                    JSONObject json = new JSONObject();
                    json.put("uid", Global.getInstance().UID);
                    json.put("serial", eldeFenDevice.getSerialNumber());
                    json.put("mac", eldeFenDevice.getMacAddress());
                    json.put("maxHeatTime", eldeFenDevice.getMaxTime());
                    json.put("maxTemp", eldeFenDevice.getMaxTemp());
                    json.put("tempsens", eldeFenDevice.getTempsens());
                    json.put("tempsensBat", eldeFenDevice.getTempsensBat());
                    json.put("antifreeze", eldeFenDevice.getAntifreeze());
                    json.put("firmware", eldeFenDevice.getFirmwarversion());
                    json.put("maxHeatLevel", eldeFenDevice.getMaxHeatLevel());
                    json.put("fixHeatLevel", eldeFenDevice.getFixHeatLevel());
                    json.put("highTemp", eldeFenDevice.getHighTemp());
                    json.put("", eldeFenDevice.getPWon100percent());
                    json.put("automaticState", eldeFenDevice.getAutomaticStatus());
                    // Each timer becomes "day#number#HH.MM#status#temperature+": for example, a
                    // timer at 8:00, off, 5.0 degrees gives "d#n#8.0#false#5.0+". Minutes are
                    // written without padding.
                    String JSONTimerSettings = "";
                    for (AutomaticTimer timer : eldeFenDevice.getTimers())
                    {
                        JSONTimerSettings += Integer.toString(timer.getDay());
                        JSONTimerSettings += "#" + Integer.toString(timer.getNumber());
                        JSONTimerSettings += "#" + Integer.toString(timer.getHH()) + "." + Integer.toString(timer.getMM());
                        JSONTimerSettings += "#" + Boolean.toString(timer.getStatus());
                        JSONTimerSettings += "#" + Double.toString(timer.getTemperature());
                        JSONTimerSettings += "+";
                    }
                    json.put("timersettings", JSONTimerSettings);
                    // SendJSON receives the target address and the JSON text. Any exception while
                    // building the object is only logged, and the Bluetooth sending below still
                    // runs.
                    new SendJSON().execute("https://app.heater-vendor.example/app_dev_setting.php", json.toString());
                }
                catch (Exception e)
                {
                    Log.d(TAG, "JSON send device settings: " + e);
                }

                // Sends the queued commands one at a time: the first at once, then one every 1500
                // ms, so four commands go out at 0, 1.5, 3 and 4.5 seconds. length is fixed when
                // the task is built, and the list is complete by then.
                class OneShotTask implements Runnable {
                    ArrayList<CommunicationSend> data = new ArrayList<CommunicationSend>();
                    int i = 0; int length = 0;
                    OneShotTask(ArrayList<CommunicationSend> data) { this.data = data; length=data.size(); }
                    /**
                     * The started thread only posts the first runnable. The sends themselves run
                     * on mHandler's main-thread looper, and the runnable posts itself again until
                     * i reaches length.
                     */
                    public void run() {
                        Runnable r = new Runnable() {
                            public void run() {
                                if (i < length) {
                                    mIMainActivity.ble_senddata(data.get(i).getData(), data.get(i).getADD(), "DeviceSettingFragment");
                                    i++;
                                    mHandler.postDelayed(this, 1500);
                                }
                            }
                        };
                        mHandler.post(r);
                    }
                }
                new Thread(new OneShotTask(senddata)).start();
                // The screen is left at once. The posted sends keep running through mIMainActivity
                // after the fragment is gone.
                mIMainActivity.setMainFragment();
            }
        });

        // Startup send of the requests queued by CreateTab0. It is like the save task, except that
        // the first send waits 1000 ms.
        final Handler handler = new Handler();
        class OneShotTask implements Runnable {
            ArrayList<CommunicationSend> data = new ArrayList<CommunicationSend>();
            int i = 0; int length = 0;
            /**
             * length is read here, so only entries added before this point are ever sent, which
             * means only those from CreateTab0 during the first addTab. Requests added to senddata
             * later are ignored.
             */
            OneShotTask(ArrayList<CommunicationSend> data) { this.data = data; length=data.size(); }
            public void run() {
                Runnable r = new Runnable() {
                    public void run() {
                        if (i < length) {
                            mIMainActivity.ble_senddata(data.get(i).getData(), data.get(i).getADD(), "DeviceSettingFragment");
                            i++;
                            handler.postDelayed(this, 1500);
                        }
                    }
                };
                handler.postDelayed(r, 1000);
            }
        }
        new Thread(new OneShotTask(senddata)).start();
        return view;
    }

    /**
     * Builds the timer tab. It wires the automatic switch, builds the 28 timer inputs and seven
     * day tabs at most once, and queues the CFG and GTI 28 requests for firmware newer than 02.04.
     * Older firmware gets only a notice.
     */
    private void CreateTab0()
    {
        automaticSwitch = (Switch) view.findViewById(R.id.TimerclockSwitch);
        tabHostDays = (TabHost) view.findViewById(R.id.TimerTabDays);
        tabHostDays.setup();
        // The timer views are built on the first check only. Later checks just show the day tabs,
        // and unchecking hides them without removing anything.
        automaticSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (automaticSwitch.isChecked()) {
                    tabHostDays.setVisibility(View.VISIBLE);
                    if (!TimerInitialized) {
                        mIMainActivity.enableWait();
                        // The thread only hands the work to the UI thread, since views must be
                        // built there. If the fragment is already detached, getActivity() is null
                        // and the resulting exception is only printed.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            daysLL = new LinearLayout[7];
                                            daysLL[0] = (LinearLayout) view.findViewById(R.id.tabcontentMonday);
                                            daysLL[1] = (LinearLayout) view.findViewById(R.id.tabcontentTuesday);
                                            daysLL[2] = (LinearLayout) view.findViewById(R.id.tabcontentWednesday);
                                            daysLL[3] = (LinearLayout) view.findViewById(R.id.tabcontentThursday);
                                            daysLL[4] = (LinearLayout) view.findViewById(R.id.tabcontentFriday);
                                            daysLL[5] = (LinearLayout) view.findViewById(R.id.tabcontentSaturday);
                                            daysLL[6] = (LinearLayout) view.findViewById(R.id.tabcontentSunday);

                                            List<AutomaticTimer> timers = eldeFenDevice.getTimers();
                                            // Stored timers are reused only when there are exactly
                                            // 28. Any other count is replaced by the default
                                            // schedule below.
                                            if (timers.size()==28)  //already initialized
                                                for (int i = 0; i < 28; i++) {
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer0), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                    // i / 4 picks the day container: indexes 0 to 3 go
                                                    // to Monday, 4 to 7 to Tuesday, and so on up to 24
                                                    // to 27 on Sunday.
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer1), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer2), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer3), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                    daysLL[i /4].addView(TSIs[i]);
                                                }
                                            else {
                                                // Default schedule for every day: 8:00, 10:00, 12:00
                                                // and 16:00, all at 5.0 degrees and off. The same
                                                // values go into the model, so the save fallback and
                                                // the GTI replies find 28 timers.
                                                List<AutomaticTimer> newTimers = new ArrayList<AutomaticTimer>();
                                                for (int i = 0; i < 28; i++) {
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer0), 8, 0, 5.0, false);
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    newTimers.add(new AutomaticTimer(0L,false, i,5.0,8,0,eldeFenDevice.getId()));
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer1), 10, 0, 5.0, false);
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    newTimers.add(new AutomaticTimer(0L,false, i,5.0,10,0,eldeFenDevice.getId()));
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer2), 12, 0, 5.0, false);
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    newTimers.add(new AutomaticTimer(0L,false, i,5.0,12,0,eldeFenDevice.getId()));
                                                    i++;
                                                    TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer3), 16, 0, 5.0, false);
                                                    daysLL[i /4].addView(TSIs[i]);
                                                    newTimers.add(new AutomaticTimer(0L,false, i,5.0,16,0,eldeFenDevice.getId()));
                                                }
                                                eldeFenDevice.setTimers(newTimers);
                                            }

                                            // Each day tab's content is the LinearLayout filled
                                            // above. The tab ids "tab0" to "tab6" belong to this
                                            // inner host and are separate from the outer tabs.
                                            TabHost.TabSpec tabSpec = tabHostDays.newTabSpec("tab0");
                                            tabSpec.setIndicator(getString(R.string.monday));
                                            tabSpec.setContent(R.id.tabcontentMonday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab1");
                                            tabSpec.setIndicator(getString(R.string.tuesday));
                                            tabSpec.setContent(R.id.tabcontentTuesday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab2");
                                            tabSpec.setIndicator(getString(R.string.wednesday));
                                            tabSpec.setContent(R.id.tabcontentWednesday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab3");
                                            tabSpec.setIndicator(getString(R.string.thursday));
                                            tabSpec.setContent(R.id.tabcontentThursday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab4");
                                            tabSpec.setIndicator(getString(R.string.friday));
                                            tabSpec.setContent(R.id.tabcontentFriday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab5");
                                            tabSpec.setIndicator(getString(R.string.saturday));
                                            tabSpec.setContent(R.id.tabcontentSaturday);
                                            tabHostDays.addTab(tabSpec);

                                            tabSpec = tabHostDays.newTabSpec("tab6");
                                            tabSpec.setIndicator(getString(R.string.sunday));
                                            tabSpec.setContent(R.id.tabcontentSunday);
                                            tabHostDays.addTab(tabSpec);

                                            // The flag is set only after all views and tabs are
                                            // added, and the wait indicator started before the
                                            // thread is then cleared.
                                            TimerInitialized =true;
                                            mIMainActivity.disableWait();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
                else
                {
                    tabHostDays.setVisibility(View.GONE);
                }
            }

        });
        // blank request: not sent (README)
        if (eldeFenDevice.isFirmwarversionNewerAs("02.04"))
        {
            // Only firmware newer than 02.04 gets the timer UI. Both requests added to the field
            // list here go out through onCreateView's delayed startup task.
            senddata.add(new CommunicationSend("CFG", eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
            // setChecked does not call the OnClickListener, so the visibility and the first build
            // of the timers are repeated here for a stored automatic status of true.
            automaticSwitch.setChecked(eldeFenDevice.getAutomaticStatus());
            if (!automaticSwitch.isChecked())
                tabHostDays.setVisibility(View.GONE);
            else {
                tabHostDays.setVisibility(View.VISIBLE);
                // This is the same construction as in the click listener, so the saved timers are
                // visible as soon as the tab opens.
                if (!TimerInitialized) {
                    mIMainActivity.enableWait();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        daysLL = new LinearLayout[7];
                                        daysLL[0] = (LinearLayout) view.findViewById(R.id.tabcontentMonday);
                                        daysLL[1] = (LinearLayout) view.findViewById(R.id.tabcontentTuesday);
                                        daysLL[2] = (LinearLayout) view.findViewById(R.id.tabcontentWednesday);
                                        daysLL[3] = (LinearLayout) view.findViewById(R.id.tabcontentThursday);
                                        daysLL[4] = (LinearLayout) view.findViewById(R.id.tabcontentFriday);
                                        daysLL[5] = (LinearLayout) view.findViewById(R.id.tabcontentSaturday);
                                        daysLL[6] = (LinearLayout) view.findViewById(R.id.tabcontentSunday);

                                        List<AutomaticTimer> timers = eldeFenDevice.getTimers();
                                        if (timers.size()==28)  //already initialized
                                            for (int i = 0; i < 28; i++) {
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer0), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                daysLL[i /4].addView(TSIs[i]);
                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer1), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                daysLL[i /4].addView(TSIs[i]);
                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer2), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                daysLL[i /4].addView(TSIs[i]);
                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer3), timers.get(i).getHH(), timers.get(i).getMM(), timers.get(i).getTemperature(), timers.get(i).getStatus());
                                                daysLL[i /4].addView(TSIs[i]);
                                            }
                                        else {
                                            List<AutomaticTimer> newTimers = new ArrayList<AutomaticTimer>();
                                            for (int i = 0; i < 28; i++) {
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer0), 8, 0, 5.0, false);
                                                daysLL[i /4].addView(TSIs[i]);
                                                newTimers.add(new AutomaticTimer(0L,false,i,5.0,8,0,eldeFenDevice.getId()));

                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer1), 10, 0, 5.0, false);
                                                daysLL[i /4].addView(TSIs[i]);
                                                newTimers.add(new AutomaticTimer(0L,false,i,5.0,10,0,eldeFenDevice.getId()));

                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer2), 12, 0, 5.0, false);
                                                daysLL[i /4].addView(TSIs[i]);
                                                newTimers.add(new AutomaticTimer(0L,false,i,5.0,12,0,eldeFenDevice.getId()));

                                                i++;
                                                TSIs[i] = new TimerSettingInput(getContext(), getString(R.string.timer3), 16, 0, 5.0, false);
                                                daysLL[i /4].addView(TSIs[i]);
                                                newTimers.add(new AutomaticTimer(0L,false,i,5.0,16,0,eldeFenDevice.getId()));
                                            }
                                            eldeFenDevice.setTimers(newTimers);
                                        }

                                        TabHost.TabSpec tabSpec = tabHostDays.newTabSpec("tab0");
                                        tabSpec.setIndicator(getString(R.string.monday));
                                        tabSpec.setContent(R.id.tabcontentMonday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab1");
                                        tabSpec.setIndicator(getString(R.string.tuesday));
                                        tabSpec.setContent(R.id.tabcontentTuesday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab2");
                                        tabSpec.setIndicator(getString(R.string.wednesday));
                                        tabSpec.setContent(R.id.tabcontentWednesday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab3");
                                        tabSpec.setIndicator(getString(R.string.thursday));
                                        tabSpec.setContent(R.id.tabcontentThursday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab4");
                                        tabSpec.setIndicator(getString(R.string.friday));
                                        tabSpec.setContent(R.id.tabcontentFriday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab5");
                                        tabSpec.setIndicator(getString(R.string.saturday));
                                        tabSpec.setContent(R.id.tabcontentSaturday);
                                        tabHostDays.addTab(tabSpec);

                                        tabSpec = tabHostDays.newTabSpec("tab6");
                                        tabSpec.setIndicator(getString(R.string.sunday));
                                        tabSpec.setContent(R.id.tabcontentSunday);
                                        tabHostDays.addTab(tabSpec);

                                        TimerInitialized =true;
                                        mIMainActivity.disableWait();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }

            // Asks for the automatic state with index 28. handleDataResult then reads timers 0 to
            // 27 one after the other.
            byte[] bData = new byte[]{'G', 'T', 'I', 28};
            senddata.add(new CommunicationSend(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment"));
        }
        else
        {
            // blank request: not sent (README)
            automaticSwitch.setVisibility(View.INVISIBLE);
            // Older firmware hides the switch and the day tabs and shows the compatibility text
            // instead, and no timer requests are queued.
            tabHostDays.setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.TimerFimwareCompatiblity)).setVisibility(View.VISIBLE);
        }

        //info starten
        BTNinfoTimer = (ImageButton) view.findViewById(R.id.BTNinfo_Timer);
        // Opens the timer introduction screen.
        BTNinfoTimer.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.getContext(),IntroTimer.class)); } });
    }

    /**
     * Builds the temperature tab: antifreeze and max temperature pickers with firmware-dependent
     * ranges, mutual limits, sync icons, and the two switches that enable or block them.
     */
    private void CreateTab1()
    {
        TVTempsensBat = (TextView) view.findViewById(R.id.TVSensorBatterie);
        TVTempsensMAC = (TextView) view.findViewById(R.id.TVSensorMAC);
        dpAntifreeze = (DecimalPicker) view.findViewById(R.id.dp_Antifreeze);
        // Antifreeze range: -5 to 32 for firmware newer than 02.15 with high temperature on, -5 to
        // 18 for firmware newer than 02.02, and -5 to 8 otherwise.
        if (eldeFenDevice.isFirmwarversionNewerAs("02.02")) {
            if (eldeFenDevice.isFirmwarversionNewerAs("02.15")) {
                if (eldeFenDevice.getHighTemp()==1)
                    dpAntifreeze.setRange(-5., 32.);
                else
                    dpAntifreeze.setRange(-5., 18.);
            } else
                dpAntifreeze.setRange(-5., 18.);
        }
        else
            dpAntifreeze.setRange(-5., 8.);
        dpAntifreeze.setContext(getContext());
        dpAntifreeze.setNumber(eldeFenDevice.getAntifreeze());
        // Keeps antifreeze below max temperature. With max at 20.0, choosing 20.0 resets
        // antifreeze to 19.0 and shows an error. dpMaxtemp is assigned further down, but the
        // listener runs only on later user changes.
        dpAntifreeze.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(DecimalPicker picker, double oldVal, double newVal) {
                if (newVal >= dpMaxtemp.getNumberDouble()) {
                    dpAntifreeze.setNumber(dpMaxtemp.getNumberDouble() - 1);
                    Snackbar.make(getView(), getString(R.string.error_input), Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            }
        });
        IV_Sync_Antifreeze = (ImageView) view.findViewById(R.id.IV_Sync_Antifreeze);
        IV_Synced_Antifreeze= (ImageView) view.findViewById(R.id.IV_Synced_Antifreeze);
        // The database flag tells whether the device has confirmed the antifreeze value.
        // handleDataResult sets it when a GTA reply arrives, which swaps the pending icon for the
        // synced icon.
        if (db.getUpdateAntifreezeTemp(eldeFenDevice.getId())) {
            IV_Sync_Antifreeze.setVisibility(View.INVISIBLE);
            IV_Synced_Antifreeze.setVisibility(View.VISIBLE);
        } else {
            IV_Sync_Antifreeze.setVisibility(View.VISIBLE);
            IV_Synced_Antifreeze.setVisibility(View.INVISIBLE);
        }

        dpMaxtemp = (DecimalPicker) view.findViewById(R.id.dp_MaxTemp);
        // The high-temperature option sets the max range and, on newer firmware, sets the
        // antifreeze range again. This must stay after the block above, or the earlier antifreeze
        // range would win.
        if (eldeFenDevice.getHighTemp()==1) {
            dpMaxtemp.setRange(15., 45.);
            if (eldeFenDevice.isFirmwarversionNewerAs("02.15"))
                dpAntifreeze.setRange(-5., 32.);
        }
        else {
            dpMaxtemp.setRange(15., 31.);
            if (eldeFenDevice.isFirmwarversionNewerAs("02.02"))
                dpAntifreeze.setRange(-5., 18.);
        }
        dpMaxtemp.setNumber(eldeFenDevice.getMaxTemp());
        // Pushes max temperature above antifreeze, but only while antifreeze is enabled. With
        // antifreeze at 10.0, choosing 9.5 resets max to 11.0.
        dpMaxtemp.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(DecimalPicker picker, double oldVal, double newVal) {
                if (dpAntifreeze.getNumberDouble() >= newVal && SwitchAntifreezeTemp.isChecked()) {
                    dpMaxtemp.setNumber(dpAntifreeze.getNumberDouble() + 1);
                    Snackbar.make(getView(), getString(R.string.error_input), Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            }
        });
        IV_Sync_MaxTemp = (ImageView) view.findViewById(R.id.IV_Sync_MaxTemp);
        IV_Synced_MaxTemp= (ImageView) view.findViewById(R.id.IV_Synced_MaxTemp);
        IV_Sync_Sensorsettings = (ImageView) view.findViewById(R.id.IV_Sync_Sensorsettings);
        IV_Synced_Sensorsettings = (ImageView) view.findViewById(R.id.IV_Synced_Sensorsettings);
        // One stored flag drives both the max temperature icons and the sensor-settings icons.
        if (db.getUpdateMaxTemp(eldeFenDevice.getId())) {
            IV_Sync_MaxTemp.setVisibility(View.INVISIBLE);
            IV_Sync_Sensorsettings.setVisibility(View.INVISIBLE);
            IV_Synced_MaxTemp.setVisibility(View.VISIBLE);
            IV_Synced_Sensorsettings.setVisibility(View.VISIBLE);
        } else {
            IV_Sync_MaxTemp.setVisibility(View.VISIBLE);
            IV_Sync_Sensorsettings.setVisibility(View.VISIBLE);
            IV_Synced_MaxTemp.setVisibility(View.INVISIBLE);
            IV_Synced_Sensorsettings.setVisibility(View.INVISIBLE);
        }

        SwitchAntifreezeTemp = (SwitchCompat) view.findViewById(R.id.SwitchAntifreezeTemp);
        // 255 is the marker for antifreeze off. Otherwise the switch starts checked and the picker
        // can be used.
        if (eldeFenDevice.getAntifreeze() != 255) {
            SwitchAntifreezeTemp.setChecked(true);
            dpAntifreeze.setClickable(true);
        } else
        {
            dpAntifreeze.setClickable(false);
            eldeFenDevice.setAntifreeze(255);
        }
        // Turning the switch off sets the model to 255 right away, and turning it back on only
        // makes the picker usable again.
        SwitchAntifreezeTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dpAntifreeze.setClickable(true);
                } else {
                    dpAntifreeze.setClickable(false);
                    eldeFenDevice.setAntifreeze(255);
               }
            }
        });

        SwitchTempsensorDeactivate = (SwitchCompat) view.findViewById(R.id.SwitchTempsensorDeactivate);
        // Firmware up to 02.03 cannot switch the sensor off, so the switch is forced on and hidden
        // together with its label.
        if(!eldeFenDevice.isFirmwarversionNewerAs("02.03")){
            SwitchTempsensorDeactivate.setChecked(true);
            SwitchTempsensorDeactivate.setVisibility(View.INVISIBLE);
            TextView textview = (TextView) view.findViewById(R.id.TextSensorDeactivateLable);
            textview.setVisibility(View.INVISIBLE);
        }
        else {
            // A stored max temperature of 255 means the sensor was switched off.
            if (eldeFenDevice.getMaxTemp() == 255) {
                SwitchTempsensorDeactivate.setChecked(false);
            } else {
                SwitchTempsensorDeactivate.setChecked(true);
            }
        }
        // With the sensor off, both pickers and the antifreeze switch are blocked, and both values
        // become 255, so the next save sends 255 for each.
        if (!SwitchTempsensorDeactivate.isChecked()) {
            SwitchAntifreezeTemp.setClickable(false);
            dpAntifreeze.setClickable(false);
            dpMaxtemp.setClickable(false);
            eldeFenDevice.setMaxTemp(255);
            eldeFenDevice.setAntifreeze(255);
            TVTempsensBat.setVisibility(View.GONE);
            TVTempsensMAC.setVisibility(View.GONE);
        } else {
            if (SwitchAntifreezeTemp.isChecked())
                dpAntifreeze.setClickable(true);
            else
                eldeFenDevice.setAntifreeze(255);
            dpMaxtemp.setClickable(true);
            SwitchAntifreezeTemp.setClickable(true);
        }
        // Switching the sensor off needs confirmation on newer firmware. Yes applies the off
        // state, and No re-checks the switch.
        SwitchTempsensorDeactivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if (eldeFenDevice.isFirmwarversionNewerAs("02.03")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.tempsens_deactivate_dialog_title))
                                .setMessage(R.string.tempsens_deactivate_dialog_text)
                                .setPositiveButton(getString(R.string.yes_action), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SwitchAntifreezeTemp.setChecked(false);
                                        SwitchAntifreezeTemp.setClickable(false);
                                        dpAntifreeze.setClickable(false);
                                        dpMaxtemp.setClickable(false);
                                        eldeFenDevice.setMaxTemp(255);
                                        eldeFenDevice.setAntifreeze(255);
                                        TVTempsensBat.setVisibility(View.GONE);
                                        TVTempsensMAC.setVisibility(View.GONE);
                                    }
                                })
                                .setNegativeButton(getString(R.string.no_action), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // setChecked(true) fires this listener again with
                                        // isChecked true, so the else branch unblocks the pickers.
                                        SwitchTempsensorDeactivate.setChecked(true);
                                    }
                                })
                                .show();
                    }
                } else {
                    if (SwitchAntifreezeTemp.isChecked())
                        dpAntifreeze.setClickable(true);
                    else
                        eldeFenDevice.setAntifreeze(255);
                    dpMaxtemp.setClickable(true);
                    SwitchAntifreezeTemp.setClickable(true);
                }
            }
        });
        TVTempsensMAC.setText(eldeFenDevice.getTempsens());
        // Without a sensor address the battery value and its label are hidden. Otherwise the
        // battery level is shown with a percent sign.
        if (eldeFenDevice.getTempsens() == null) {
            TVTempsensBat.setVisibility(View.GONE);
            TextView textview = (TextView) view.findViewById(R.id.TVSensorBatterieLable);
            textview.setVisibility(View.GONE);
        } else
            TVTempsensBat.setText(eldeFenDevice.getTempsensBat() + " %");
    }

    /**
     * Builds the general tab: max heating time, device info, name, home automation, group choice,
     * password fields and device-type icons, plus the expert controls when expert mode is on.
     */
    private void CreateTab2()
    {
        if(eldeFenDevice.getSerialNumber().endsWith("")||eldeFenDevice.getSerialNumber().endsWith("")) {
            view.findViewById(R.id.expandableisHausautomation).setVisibility(View.VISIBLE);
            view.findViewById(R.id.RL_isHausautomation_Expand).setVisibility(View.VISIBLE);
        }

        dpMaxHeatTime = (DecimalPicker) view.findViewById(R.id.dp_MaxHeatTime);
        // The heating time picker is configured only when the 100-percent option is off; otherwise
        // it and its section are hidden. The picker shows hours and minutes in steps of 0.1 from
        // 0.1 to 12.0.
        if (eldeFenDevice.getPWon100percent()==0) {
            dpMaxHeatTime.setFormat("##:##");
            dpMaxHeatTime.setRange(0.1, 12.0);
            dpMaxHeatTime.setStep(0.1);
            dpMaxHeatTime.setUnit("TIME");
            dpMaxHeatTime.setNumber(eldeFenDevice.getMaxTime());
        }
        else {
            dpMaxHeatTime.setVisibility(View.GONE);
            view.findViewById(R.id.RL_MaxHeatTime_Expand).setVisibility(View.GONE);
        }

        // On firmware newer than 02.15, values below 1 use a finer step of 0.02, and values of 1
        // or more go back to 0.1.
        dpMaxHeatTime.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(DecimalPicker picker, double oldVal, double newVal) {
                if(eldeFenDevice.isFirmwarversionNewerAs("02.15")){
                    if (newVal >= 1) {
                        dpMaxHeatTime.setStep(0.1);
                    } else {
                        dpMaxHeatTime.setStep(0.02);
                    }
                }
            }
        });

        IV_Sync_MaxHeatTime = (ImageView) view.findViewById(R.id.IV_Sync_MaxHeatTime);
        IV_Synced_MaxHeatTime= (ImageView) view.findViewById(R.id.IV_Synced_MaxHeatTime);
        // Same sync-icon scheme as in tab1, using the database's max time flag.
        if (db.getUpdateMaxTime(eldeFenDevice.getId())) {
            IV_Sync_MaxHeatTime.setVisibility(View.INVISIBLE);
            IV_Synced_MaxHeatTime.setVisibility(View.VISIBLE);
        } else {
            IV_Sync_MaxHeatTime.setVisibility(View.VISIBLE);
            IV_Synced_MaxHeatTime.setVisibility(View.INVISIBLE);
        }
        ((TextView)view.findViewById(R.id.TVSerial)).setText(eldeFenDevice.getSerialNumber());
        ((TextView)view.findViewById(R.id.TVFirmware)).setText(eldeFenDevice.getFirmwarversion());
        ((TextView)view.findViewById(R.id.TVMAC)).setText(eldeFenDevice.getMacAddress());

        ((TextView)view.findViewById(R.id.TVFirmware)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                    }
                });
        TextViewDeviceName = ((TextView)view.findViewById(R.id.TVName));
        TextViewDeviceName.setText(eldeFenDevice.getName());
        SwitchHausautomation = ((SwitchCompat)view.findViewById(R.id.switch_HausautomationSwitch));
        // Only a stored value of 1 counts as on.
        if (eldeFenDevice.getHausautomation()==1) {
            SwitchHausautomation.setChecked(true);
        }
        else {
            SwitchHausautomation.setChecked(false);
        }
        if(eldeFenDevice.getSerialNumber().endsWith("")||eldeFenDevice.getSerialNumber().endsWith("")) {
            ((RelativeLayout) view.findViewById(R.id.RL_isHausautomation_Expand)).setVisibility(View.GONE);
            ((RelativeLayout) view.findViewById(R.id.expandableisHausautomation)).setVisibility(View.GONE);
            SwitchHausautomation.setChecked(false);
        }


        // Lists every group name. The device's first group is preselected by looking up its name
        // in that list.
        mGroupSpinner = (Spinner) view.findViewById(R.id.Spinner_deviceGroups);
        deviceGroupStrings = db.getAllGroupStrings();
        GroupAdapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.simple_spinner_item, deviceGroupStrings);
        GroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGroupSpinner.setAdapter(GroupAdapter);
        if (db.getAllGroupsForDevice(eldeFenDevice).size() > 0) {
            mGroupSpinner.setSelection(deviceGroupStrings.indexOf(db.getAllGroupsForDevice(eldeFenDevice).get(0).getName()));
            }

        PWcurrent = (EditText)  view.findViewById(R.id.ETPWold);
        PWnew = (EditText)  view.findViewById(R.id.ETPWnew);
        PWrepeat = (EditText)  view.findViewById(R.id.ETPWrepeat);
        // When the current-password field loses focus with exactly four characters, the password
        // is sent to the device for checking. An RPWOK reply then shows IVPWok.
        PWcurrent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (PWcurrent.getText().length() == 4) {
                        // For input "1234" the string is "RPW41234". Byte 3 is then replaced by
                        // the number 4 in place of the character '4', giving the frame
                        // 'R','P','W', 4, then the four characters.
                        byte[] bData1 = ("RPW" + PWcurrent.length() + PWcurrent.getText()).getBytes();
                        bData1[3] = (byte) PWcurrent.length();
                        mIMainActivity.ble_senddata(bData1, eldeFenDevice.getMacAddress(), "DeviceSettingFragment");
                    }
                }
            }
        });
        // Shows the too-short hint while the new password has fewer than four characters.
        PWnew.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (PWnew.getText().length() < 4) {
                    ((TextView) view.findViewById(R.id.TVPWtoShort)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view.findViewById(R.id.TVPWtoShort)).setVisibility(View.INVISIBLE);
                }
            }
        });
        // Shows the mismatch hint whenever the repeat differs from the new password, checked after
        // each edit of the repeat field.
        PWrepeat.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!PWnew.getText().toString().equals(s.toString())) {
                    ((TextView) view.findViewById(R.id.TVPWnotmatch)).setVisibility(View.VISIBLE);
                }
                else {
                    ((TextView) view.findViewById(R.id.TVPWnotmatch)).setVisibility(View.INVISIBLE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Creates a group from a dialog. Empty or cancelled input selects the first spinner entry,
        // and a name that already exists selects it too and shows a message.
        mNewGroup = (ImageButton) view.findViewById(R.id.imageButton_selectGroups);
        mNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Neue Gruppe anlegen");
                alert.setMessage("Geben sie den Namen der neuen Gruppe an.");

                final EditText input = new EditText(getContext());
                alert.setView(input);

                alert.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (input.getText() != null) {
                            String groupText = input.getText().toString().trim();
                            if (!TextUtils.isEmpty(groupText)) {
                                if (deviceGroupStrings.contains(groupText)) {
                                    mGroupSpinner.setSelection(0, true);
                                    Snackbar.make(getView(), getString(R.string.group_already_exist_message), Snackbar.LENGTH_SHORT)
                                            .setAction("Action", null).show();
                                } else {
                                    // The new name goes in before the last entry: [A, B, C]
                                    // becomes [A, B, New, C], and size - 2 = 2 then selects New.
                                    // The group is also stored, and the activity reloads its
                                    // groups.
                                    if (deviceGroupStrings.size()==0)
                                        deviceGroupStrings.add(0,groupText);
                                    else
                                        deviceGroupStrings.add(deviceGroupStrings.size() - 1, groupText);
                                    db.addGroup(groupText);
                                    mIMainActivity.initGroups();
                                    GroupAdapter.notifyDataSetChanged();
                                    mGroupSpinner.setSelection(deviceGroupStrings.size() - 2, true);
                                }
                            } else {
                                mGroupSpinner.setSelection(0, true);
                            }
                        }
                    }
                });

                alert.setNegativeButton("Abbrechen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mGroupSpinner.setSelection(0);
                            }
                        });

                alert.show();
            }
        });


        GLDeviceTypes = ((GridLayout)view.findViewById(R.id.GLDeviceType));
        // One icon per device type from the database. The device's current type gets the rounded
        // background.
        List<DeviceType> deviceTypes = db.getAllDeviceType("ExHEAT");
        final ArrayList<ImageView> IVDeviceTypes = new ArrayList<ImageView>();
        for (DeviceType deviceType : deviceTypes)
        {
            ImageView typeIcon = new ImageView(getContext());
            typeIcon.setImageDrawable(getContext().getDrawable(deviceType.getIcon()));

            GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
            glp.setGravity(Gravity.FILL);
            glp.setMargins(20,20,20,20);
            typeIcon.setLayoutParams(glp);
            final long TypeID = deviceType.getId();
            if (TypeID == eldeFenDevice.getTypeId()) typeIcon.setBackground(getContext().getDrawable(R.drawable.rounded_corner_background));
            typeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an icon clears every background, highlights the tapped one, and sets
                    // DeviceTypeID, which save writes to the model.
                    for (ImageView iv : IVDeviceTypes) {
                        iv.setBackground(null);
                    }
                    v.setBackground(getContext().getDrawable(R.drawable.rounded_corner_background));
                    DeviceTypeID = TypeID;
                }
            });
            IVDeviceTypes.add(typeIcon);
            GLDeviceTypes.addView(typeIcon);
        }

        /* Expert value */
        int ExpertValue = Global.getInstance().ExpertValue;
        // Outside expert mode, devices whose serial ends in "O" get the two learn buttons. Their
        // handlers only show a message.
        if (ExpertValue==0&&eldeFenDevice.getSerialNumber().endsWith("O")) {
            ((Button) getView().findViewById(R.id.ButtonBLELearnActivate)).setVisibility(View.VISIBLE);
            ((Button) getView().findViewById(R.id.ButtonBLELearnActivate)).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Snackbar.make(v, getString(R.string.ble_learn_activate), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            // blank BLE learn request: not sent (README)
                        }
                    });
            ((Button) getView().findViewById(R.id.ButtonBLELearnDeactivate)).setVisibility(View.VISIBLE);
            ((Button) getView().findViewById(R.id.ButtonBLELearnDeactivate)).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Snackbar.make(v, getString(R.string.ble_learn_deactivate), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            // blank BLE learn request: not sent (README)
                        }
                    });
        }
        // In expert mode the expert switch is shown checked. Turning it off sets ExpertValue to 0
        // and saves it under "IsExpertKey", but controls already shown stay visible.
        if (ExpertValue!=0) {
            SwitchCompat switchExpertEnabled = (SwitchCompat) getView().findViewById(R.id.switch_ExpertEnabled);
            switchExpertEnabled.setVisibility(View.VISIBLE);
            switchExpertEnabled.setChecked(true);
            switchExpertEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        Global.getInstance().ExpertValue = 0;
                    } else {
                        Global.getInstance().ExpertValue = 1;
                    }
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putInt("IsExpertKey", Global.getInstance().ExpertValue);
                    // commit writes synchronously, so the preference is on disk before the
                    // callback returns.
                    editor.commit();
                }
            });
            // The expert sections need firmware newer than 02.12. All three switches are first
            // reset to off and then set from the model.
            if (eldeFenDevice.isFirmwarversionNewerAs("02.12")) {
                ((SwitchCompat)view.findViewById(R.id.switch_PWON100percent)).setChecked(false);
                ((SwitchCompat) view.findViewById(R.id.switch_HighTemp)).setChecked(false);
                ((SwitchCompat) view.findViewById(R.id.switch_NoLED)).setChecked(false);
                view.findViewById(R.id.settings_expert).setVisibility(View.VISIBLE);
                view.findViewById(R.id.RL_PWON_Expand).setVisibility(View.VISIBLE);
                view.findViewById(R.id.expandablePWON).setVisibility(View.VISIBLE);

                if (eldeFenDevice.getPWon100percent()==1) {
                    ((SwitchCompat) view.findViewById(R.id.switch_PWON100percent)).setChecked(true);
                }
                else
                    ((SwitchCompat)view.findViewById(R.id.switch_PWON100percent)).setChecked(false);
                view.findViewById(R.id.RL_HighTemp_Expand).setVisibility(View.VISIBLE);
                view.findViewById(R.id.expandableDeviceHighTemp).setVisibility(View.VISIBLE);
                if (eldeFenDevice.getHighTemp()==1)
                    ((SwitchCompat)view.findViewById(R.id.switch_HighTemp)).setChecked(true);
                // Toggling high temperature widens or narrows the max temperature range at once if
                // tab1 was built. Narrowing clamps a value above 31, such as 40, down to 31.
                view.findViewById(R.id.switch_HighTemp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((SwitchCompat)v).isChecked()) {
                            eldeFenDevice.setHighTemp(1);
                            if (dpMaxtemp!=null) {
                                dpMaxtemp.setRange(15., 45.);
                             }
                        } else {
                            eldeFenDevice.setHighTemp(0);
                            if (dpMaxtemp!=null) {
                                dpMaxtemp.setRange(15., 31.);
                                if (dpMaxtemp.getNumberDouble() > 31) dpMaxtemp.setNumber(31.);

                            }
                        }
                    }
                });
                // Any stored fix level from 1 to 100 turns the switch on and shows the radio
                // group. Only 100, 86 and 68 have a button; any other value leaves all three
                // unchecked.
                if (eldeFenDevice.getFixHeatLevel() > 0 && eldeFenDevice.getFixHeatLevel() <= 100) {
                    ((SwitchCompat) view.findViewById(R.id.switch_FixHeatLevel)).setChecked(true);
                    view.findViewById(R.id.radioGroupFixHeatLevel).setVisibility(View.VISIBLE);
                    switch (eldeFenDevice.getFixHeatLevel()) {
                        case 100:
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel100)).setChecked(true);
                            break;
                        case 86:
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel86)).setChecked(true);
                            break;
                        case 68:
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel68)).setChecked(true);
                            break;
                        default:
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel100)).setChecked(false);
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel86)).setChecked(false);
                            ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel68)).setChecked(false);
                    }
                }
                // The radio group is shown only while the fix-level switch is on. Save also
                // ignores the radio buttons while the switch is off.
                view.findViewById(R.id.switch_FixHeatLevel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((SwitchCompat)v).isChecked())
                            getView().findViewById(R.id.radioGroupFixHeatLevel).setVisibility(View.VISIBLE);
                        else
                            getView().findViewById(R.id.radioGroupFixHeatLevel).setVisibility(View.GONE);
                    }
                });

                view.findViewById(R.id.RL_MaxHeatLevel_Expand).setVisibility(View.VISIBLE);
                view.findViewById(R.id.expandableDeviceMaxHeatLevel).setVisibility(View.VISIBLE);

                view.findViewById(R.id.RL_RFmode_Expand).setVisibility(View.VISIBLE);
                view.findViewById(R.id.expandableDeviceRFmode).setVisibility(View.VISIBLE);
                // The RF mode is preselected from the last character of the serial number: O, X, E
                // or S. The expert learn buttons appear only for O.
                if(eldeFenDevice.getSerialNumber().endsWith("O")) {
                    ((RadioButton) getView().findViewById(R.id.radioButtonRFModeBLE)).setChecked(true);
                    ((Button) getView().findViewById(R.id.ButtonExpertBLELearnActivate)).setVisibility(View.VISIBLE);
                    ((Button) getView().findViewById(R.id.ButtonExpertBLELearnDeactivate)).setVisibility(View.VISIBLE);
                }
                else if (eldeFenDevice.getSerialNumber().endsWith("X")){
                    ((RadioButton) getView().findViewById(R.id.radioButtonRFModeExRemote)).setChecked(true);
                }
                else if (eldeFenDevice.getSerialNumber().endsWith("E")){
                    ((RadioButton) getView().findViewById(R.id.radioButtonRFModeElsner)).setChecked(true);
                }
                else if (eldeFenDevice.getSerialNumber().endsWith("S")){
                    ((RadioButton) getView().findViewById(R.id.radioButtonRFModeSomfy)).setChecked(true);
                }
                view.findViewById(R.id.ButtonExpertReset).setVisibility(View.VISIBLE);
                view.findViewById(R.id.border_ExpertReset).setVisibility(View.VISIBLE);



                SwitchPWon100=((SwitchCompat)view.findViewById(R.id.switch_PWON100percent));
                MaxHeatPowerlist = new ArrayList<String>();
                MaxHeatPowerlist.add("100%");
                MaxHeatPowerlist.add("90%");
                MaxHeatPowerlist.add("80%");
                MaxHeatPowerlist.add("70%");
                MaxHeatPowerlist.add("60%");
                MaxHeatPowerlist.add("50%");
                MaxHeatPowerSpinner = (Spinner) view.findViewById(R.id.spinnerMaxPower);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_item, MaxHeatPowerlist);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                MaxHeatPowerSpinner.setAdapter(dataAdapter);

                // A stored level without a matching label, such as 75, selects position 0, which
                // is 100%.
                int MHPspinnerPosition = MaxHeatPowerlist.indexOf(eldeFenDevice.getMaxHeatLevel() + "%");
                if (MHPspinnerPosition==-1)
                    MHPspinnerPosition = 0;
                MaxHeatPowerSpinner.setSelection(MHPspinnerPosition);


                ((Button) getView().findViewById(R.id.ButtonExpertBLELearnActivate)).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Snackbar.make(v, getString(R.string.ble_learn_activate), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                // blank BLE learn request: not sent (README)
                            }
                        });
                ((Button) getView().findViewById(R.id.ButtonExpertBLELearnDeactivate)).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Snackbar.make(v, getString(R.string.ble_learn_deactivate), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                // blank BLE learn request: not sent (README)
                            }
                        });



                // Reset asks for confirmation, then deletes the device from the database, closes
                // it and returns to the main screen, like the delete button.
                view.findViewById(R.id.ButtonExpertReset).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                        alertDialog.setTitle(getString(R.string.reset_device_confirmation_message));
                        alertDialog.setMessage(String.format(
                                getString(R.string.reset_device_confirmation_message) + System.getProperty("line.separator") + getString(R.string.and) + System.getProperty("line.separator") + getString(R.string.device_x_will_be_deleted_message),
                                eldeFenDevice.getName()));
                        alertDialog.setPositiveButton(
                                getString(R.string.ok_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // blank reset request: not sent (README)
                                        Snackbar.make(v, getString(R.string.reseting_device_message), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        db.deleteDevice(eldeFenDevice);
                                        db.close();
                                        Snackbar.make(v,
                                                String.format(getString(R.string.device_x_deleted_message),
                                                        eldeFenDevice.getName()), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        //notify main
                                        mIMainActivity.setMainFragment();
                                    }
                                });

                        alertDialog.setNegativeButton(getString(R.string.cancel_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Handles one Bluetooth reply. The tests run in order on the decoded text, and the first
     * header found anywhere in it wins. It returns true for GMT, GTM, GTA, GSN, GAV and CFG, and
     * false for GTI, GMC, RPWOK, unknown replies and any exception, which is logged. Several
     * branches use views from tab1 or tab0, which must already be built.
     */
    public boolean handleDataResult(byte[] result, String address) {
        try {
            // Decoding the bytes as UTF-8 is used only to find the text headers. All numeric
            // fields are read from the raw bytes.
            String result_str = new String(result, "UTF-8");
            if (result_str.contains("GMT")) {
                // Max time in minutes, big-endian in bytes 4 and 5: 0x00, 0x5A gives 90, which is
                // 1 hour 30 and is stored and shown as "01H:30M".
                int totalMinutes = (result[4]&0x000000FF) << 8;
                totalMinutes |= result[5]&0x000000FF;
                int hour = totalMinutes / 60;
                int minutes = totalMinutes - (hour * 60);
                eldeFenDevice.setMaxTime(String.format("%02d", hour) + "H:" + String.format("%02d", minutes) + "M");
                dpMaxHeatTime.setNumber(String.format("%02d", hour) + "H:" + String.format("%02d", minutes) + "M");

                IV_Sync_MaxHeatTime.setVisibility(View.INVISIBLE);
                IV_Synced_MaxHeatTime.setVisibility(View.VISIBLE);
                db.setUpdatedMaxTime(eldeFenDevice.getId());
                return true;
            }
            if (result_str.contains("GTM")) {
                double newMaxTemp;
                // 0xFF and 0xFE are kept as the raw values 255 and 254, which mark the sensor as
                // off. Any other byte is decoded from half degrees with bit 7 as the sign, so 0x2D
                // gives 22.5.
                if (result[3] == (byte) (0xFF) || result[3] == (byte) (0xFE)) {
                    newMaxTemp = result[3] & 0xFF;
                } else {
                    newMaxTemp = ((float) (result[3] & 0x7F) / 2);
                    if ((result[3]&(byte)0x80)==(byte)0x80)
                        newMaxTemp *= -1;
                }
                // The model and widgets change only when the value differs by more than 0.09. The
                // sync icons and database flag below are updated in either case.
                if (Math.abs(eldeFenDevice.getMaxTemp() - newMaxTemp) > 0.09) {
                    eldeFenDevice.setMaxTemp(newMaxTemp);
                    if (result[3] == (byte)(0xFF) || result[3] == (byte)(0xFE))
                    {
                        // setChecked fires the sensor switch's listener, so on firmware newer than
                        // 02.03 this also opens the deactivate confirmation dialog.
                        SwitchTempsensorDeactivate.setChecked(false);
                        TVTempsensBat.setVisibility(View.GONE);
                        TVTempsensMAC.setVisibility(View.GONE);
                    }
                    else
                    {
                        SwitchTempsensorDeactivate.setChecked(true);
                        dpMaxtemp.setNumber(newMaxTemp);
                        TVTempsensBat.setVisibility(View.VISIBLE);
                        TVTempsensMAC.setVisibility(View.VISIBLE);
                    }
                }
                IV_Sync_MaxTemp.setVisibility(View.INVISIBLE);
                IV_Synced_MaxTemp.setVisibility(View.VISIBLE);
                db.setUpdatedMaxTemp(eldeFenDevice.getId());
                return true;
            }
            // Antifreeze reply, in the same encoding as GTM except that only 0xFF means off. 0x87
            // gives -3.5.
            if (result_str.contains("GTA")) {
                float temp;
                if (result[3] == (byte) (0xFF)) { // 0xFF = antifreeze disabled
                    temp = 0xFF;
                } else {
                    temp = (float) (result[3] & 0x7F) / 2; // remove sign
                    if ((result[3]&(byte)0x80)==(byte)0x80)
                        temp *= -1;
                }
                eldeFenDevice.setAntifreeze(temp);
                // 255 switches the antifreeze switch off, whose listener blocks the picker.
                // Otherwise the value is shown, and the switch follows the sensor switch's state.
                if (temp==255)
                    SwitchAntifreezeTemp.setChecked(false);
                else
                {
                    dpAntifreeze.setNumber(temp);
                    if (SwitchTempsensorDeactivate.isChecked()) {
                        SwitchAntifreezeTemp.setChecked(true);
                        TVTempsensBat.setVisibility(View.VISIBLE);
                        TVTempsensMAC.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        SwitchAntifreezeTemp.setChecked(false);
                        TVTempsensBat.setVisibility(View.GONE);
                        TVTempsensMAC.setVisibility(View.GONE);
                    }
                }
                IV_Sync_Antifreeze.setVisibility(View.INVISIBLE);
                IV_Synced_Antifreeze.setVisibility(View.VISIBLE);
                db.setUpdatedAntifreezeTemp(eldeFenDevice.getId());
                return true;
            }


            // Everything after the three-character header is taken as the serial number.
            if (result_str.contains("GSN")) {
                eldeFenDevice.setSerialNumber(result_str.substring(3));
                return true;
            }

            if (result_str.contains("GTI")) {
                // Index 28 carries the automatic state. When it is on, the read of timer 0 is
                // requested, and each timer reply then asks for the next one.
                if (result[3]==28) {
                    if (result[4]==1) {
                        automaticSwitch.setChecked(true);
                        eldeFenDevice.setAutomaticStatus(true);
                        byte[] bData = new byte[]{'G', 'T', 'I', 0};
                        mIMainActivity.ble_senddata(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment");
                    }
                    else
                    {
                        automaticSwitch.setChecked(false);
                        eldeFenDevice.setAutomaticStatus(false);
                    }
                }
                else {
                    // Timer reply: byte 3 is the timer index 0 to 27, byte 4 the packed time, and
                    // byte 5 the temperature, where 0xFF means off.
                    if (result[3] <= 27) {//Timer
                        double temp = 255;
                        int hh = 0;
                        int mm = 0;
                        boolean status = false;
                        boolean changeMode = false;
                        if (result[5] != (byte) (0xFF))
                        {
                            temp = (double) (result[5] & 0x7F) / 2; // remove sign
                            if ((result[5]&(byte)0x80)==(byte)0x80)
                                temp *= -1;
                            status = true;

                            // Out-of-range temperatures are clamped to the range the app uses, and
                            // the corrected byte is stored. 0x8A is -5 (0x80 | 10), and 0x38 is 28
                            // (56 half degrees).
                            if (temp < -5) {
                                temp = -5;
                                result[5] = (byte)0x8A;
                                changeMode = true;
                            }
                            if (temp > 28) {
                                temp = 28;
                                result[5] = (byte)0x38;
                                changeMode = true;
                            }
                        }

                        // Unpacks the time byte: the upper five bits are hours, and the low three
                        // bits times MINUTE_STEP are minutes. Hours above 23 become 23 and minutes
                        // of 60 or more become 50.
                        hh = (result[4] & 0xF8) >> 3;
                        mm = (result[4] & 0x07) * CustomTimePickerDialog.MINUTE_STEP;
                        if (hh >= 24) {
                            hh = 23;
                            changeMode = true;
                        }
                        if (mm >= 60) {
                            mm = 50;
                            changeMode = true;
                        }
                        // The time byte is rebuilt from the clamped values, so the correction
                        // frame below carries valid data.
                        result[4] = (byte)((hh << 3) | (mm / CustomTimePickerDialog.MINUTE_STEP));

                        // Clamped values are written back to the device with the same 'S','T','I'
                        // layout: index, time byte, temperature byte.
                        if (changeMode)
                            mIMainActivity.ble_senddata(new byte[]{'S', 'T', 'I', result[3], result[4], result[5]}, eldeFenDevice.getMacAddress(), "DeviceSettingFragment");

                        // The model is updated before the on-screen input. If TSIs is still empty,
                        // the following lines throw, and the outer catch logs the exception and
                        // returns false.
                        eldeFenDevice.updateTimer(result[3], status, temp, hh, mm);
                        TSIs[result[3]].setStatusOn(status);
                        TSIs[result[3]].setTemp(temp);
                        TSIs[result[3]].setTime(hh, mm);

                        // Requests the next timer, so one GTI 28 reply with state 1 walks through
                        // indexes 0 to 27. After timer 27 the chain stops.
                        if (result[3] <= 26) {
                            byte[] bData = new byte[]{'G', 'T', 'I', (byte)(result[3]+1)};
                            mIMainActivity.ble_senddata(bData, eldeFenDevice.getMacAddress(), "DeviceSettingFragment");
                        }
                        return false;
                    }
                }
                return false;
            }


          else if (result_str.contains("GMC")) {
                // Only replies with 5 in byte 3 are decoded. The PW-100% option and LED are first
                // reset to off and then set from the flags in byte 8, unless that byte is 0xFF.
                if (result[3] == 5) {
                    eldeFenDevice.setPWon100percent(0);
                    eldeFenDevice.setLED(0);
                    if (SwitchPWon100!=null)
                        SwitchPWon100.setChecked(false);
                    // Byte 8 flags: 0x01 sets the PW-100% option, 0x10 sets high temperature and
                    // widens the max range to 45, and 0x20 sets LED.
                    if (!(result[8] == (byte) (0xFF) || result[8] == -1)) {
                        if ((result[8]&(byte)0x01)==(byte)0x01) {
                            eldeFenDevice.setPWon100percent(1);
                            if (SwitchPWon100!=null)
                                SwitchPWon100.setChecked(true);
                        }
                        if ((result[8]&(byte)0x10)==(byte)0x10) {
                            eldeFenDevice.setHighTemp(1);
                            if(getView().findViewById(R.id.switch_HighTemp)!=null)
                                ((SwitchCompat)getView().findViewById(R.id.switch_HighTemp)).setChecked(true);
                            if (dpMaxtemp!=null) dpMaxtemp.setRange(15.,45.);
                        }
                        if ((result[8]&(byte)0x20)==(byte)0x20) {
                            eldeFenDevice.setLED(1);
                        }
                    }
                    // Byte 4 is the max heat level. Values from 1 to 100 are stored, and the
                    // spinner shows the matching label or falls back to 100%.
                    if (result[4] > 0 && result[4] <= 100) {
                        eldeFenDevice.setMaxHeatLevel(result[4]);
                        if (MaxHeatPowerSpinner!=null) {
                            int MHPspinnerPosition = MaxHeatPowerlist.indexOf(eldeFenDevice.getMaxHeatLevel() + "%");
                            if (MHPspinnerPosition == -1)
                                MHPspinnerPosition = 0;
                            MaxHeatPowerSpinner.setSelection(MHPspinnerPosition);
                        }
                    }
                    // Byte 6 is the fix heat level. Only 68, 86 and 100 are taken over; they turn
                    // the switch on and check the matching radio button. Other values leave
                    // everything unchanged.
                    if (result[6]==68||result[6]==86||result[6]==100) {
                        eldeFenDevice.setFixHeatLevel(result[6]);
                        if(getView().findViewById(R.id.switch_FixHeatLevel)!=null)
                            ((SwitchCompat)getView().findViewById(R.id.switch_FixHeatLevel)).setChecked(true);
                        if(getView().findViewById(R.id.radioGroupFixHeatLevel)!=null)
                            getView().findViewById(R.id.radioGroupFixHeatLevel).setVisibility(View.VISIBLE);
                        switch (result[6]) {
                            case 100:
                                if(getView().findViewById(R.id.radioButtonFixHeatLevel100)!=null)
                                    ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel100)).setChecked(true);
                                break;
                            case 86:
                                if(getView().findViewById(R.id.radioButtonFixHeatLevel86)!=null)
                                    ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel86)).setChecked(true);
                                break;
                            case 68:
                                if(getView().findViewById(R.id.radioButtonFixHeatLevel68)!=null)
                                    ((RadioButton) getView().findViewById(R.id.radioButtonFixHeatLevel68)).setChecked(true);
                                break;
                        }
                    }
                }
                return false;
            }

            else if (result_str.contains("RPWOK")) {
                ((ImageView) getView().findViewById(R.id.IVPWok)).setVisibility(View.VISIBLE);
                // The visible IVPWok is what the save button checks before any password change.
                return false;
            }

            else if (result_str.contains("GAV")) {
                // Everything after the header is the firmware version. It is stored first, so a
                // failure while updating the sensor switch cannot lose it.
                eldeFenDevice.setFirmwarversion(result_str.substring(3));
                // the firmware is stored even if updating the views fails
                try {
                    if (eldeFenDevice.isFirmwarversionNewerAs("02.03")) {
                        SwitchTempsensorDeactivate.setVisibility(View.VISIBLE);
                        TextView textview = (TextView) getView().findViewById(R.id.TextSensorDeactivateLable);
                        textview.setVisibility(View.VISIBLE);
                    }
                    else {
                        SwitchTempsensorDeactivate.setChecked(true);
                        SwitchTempsensorDeactivate.setVisibility(View.INVISIBLE);
                        TextView textview2 = (TextView) getView().findViewById(R.id.TextSensorDeactivateLable);
                        textview2.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "handleDataResult: ", e);
                }
                return true;
            }

            else if (result_str.contains("CFG")) {
                // CFG layout: characters 3 to 8 and the byte at index 10 form the serial number,
                // and the text from index 11 on is the firmware version. The last serial character
                // then preselects the RF mode in expert mode.
                eldeFenDevice.setFirmwarversion(result_str.substring(11));
                eldeFenDevice.setSerialNumber(result_str.substring(3, 9) + (char)result[10]);
                if (Global.getInstance().ExpertValue != 0) {
                    if (eldeFenDevice.getSerialNumber().endsWith("O")) {
                        ((RadioButton) getView().findViewById(R.id.radioButtonRFModeBLE)).setChecked(true);
                    } else if (eldeFenDevice.getSerialNumber().endsWith("X")) {
                        ((RadioButton) getView().findViewById(R.id.radioButtonRFModeExRemote)).setChecked(true);
                    } else if (eldeFenDevice.getSerialNumber().endsWith("E")) {
                        ((RadioButton) getView().findViewById(R.id.radioButtonRFModeElsner)).setChecked(true);
                    } else if (eldeFenDevice.getSerialNumber().endsWith("S")) {
                        ((RadioButton) getView().findViewById(R.id.radioButtonRFModeSomfy)).setChecked(true);
                    }
                }
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, "handleDataResult: ", e);
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement IMainActivity.
        mIMainActivity = (IMainActivity) getActivity();
    }

    /**
     * Keeps each day's four timers in ascending order after an edit. A timer that is not later
     * than the one before it is moved after it. The first timer of each day (i % 4 == 0) is never
     * compared with the previous day. All 28 entries of TSIs must exist.
     */
    public void onTimerSettingChanged()
    {
        int last_hh = 0;
        int last_mm = 0;
        for (int i = 0; i < 28; i++) {
            int hh = TSIs[i].getTimeHour();
            int mm = TSIs[i].getTimeMinute();
            // Timer 0 of a day is skipped. For the others, an earlier or equal time counts as out
            // of order.
            if (i % 4 != 0 && (last_hh > hh || (last_hh == hh && last_mm >= mm))) {
                // Usually the timer moves to the next hour and keeps its own minutes. With the
                // previous timer at 10:00, an entry of 9:30 becomes 11:30.
                if (last_hh < 23)
                    TSIs[i].setTime(last_hh + 1, mm);
                else {
                    // In the last hour of the day it moves one MINUTE_STEP past the previous
                    // timer. If the previous timer already sits at 50 minutes or later, this timer
                    // takes that time instead, and the previous timer moves back one step.
                    if (last_mm < 50) {
                        TSIs[i].setTime(last_hh, last_mm + CustomTimePickerDialog.MINUTE_STEP);
                    } else {
                        TSIs[i].setTime(last_hh, last_mm);
                        TSIs[i - 1].setTime(last_hh, last_mm - CustomTimePickerDialog.MINUTE_STEP);
                    }
                }
            }
            // The values are read back after any correction, so the next timer is compared with
            // the adjusted time.
            last_hh = TSIs[i].getTimeHour();
            last_mm = TSIs[i].getTimeMinute();
        }
    }

}
