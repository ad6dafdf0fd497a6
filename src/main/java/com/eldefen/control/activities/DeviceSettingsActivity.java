/*
 * Shows and edits one device's settings. onCreate builds a three-tab screen from the device passed
 * in the intent and from the groups the database links to it. It then calls refreshData, which
 * registers the broadcast receiver and connects through the shared Global.gService. The receiver
 * parses each tagged reply on the UI thread, stores the value on eldeFenDevice and often writes
 * the next request, so the read-out advances one reply at a time. The group dialogs read and add
 * groups through their own short-lived DatabaseHandler instances, and onDestroy unregisters the
 * receiver that refreshData registered.
 */
package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.DecimalPicker;
import com.eldefen.control.R;
import com.eldefen.control.TimerSettingInput;
import com.eldefen.control.data.AutomaticTimer;
import com.eldefen.control.data.DeviceType;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings screen for one EldeFenDevice. It builds three tabs (timers, temperatures,
 * settings), fills them from the device object and the database, then connects over
 * Global.gService and fills in values as the device answers a chain of UART requests.
 */
public class DeviceSettingsActivity extends AppCompatActivity {
    /**
     * Log tag shared by the receiver's connect, disconnect and parse-error messages.
     */
    private static String TAG = "DeviceSettingsActivity";
    /**
     * Holds the seven weekday tabs; it is hidden whenever the automatic timer switch is unchecked,
     * both at startup and on each switch click.
     */
    private TabHost tabHostDays;
    private ImageView ExpButMaxHeatTime;
    private ImageView ExpButModulsetting;
    private ImageView ExpButDeviceName;
    private ImageView ExpButDeviceInfo;
    private ImageView ExpButMaxTemp;
    private ImageView ExpButSensorsetting;
    private ImageView ExpButAntifreeze;
    /**
     * Of these expandable sections, onCreate binds and toggles four (max heat time, module
     * settings, device name, device info) as an accordion together with their arrow icons.
     */
    private ExpandableRelativeLayout expandableMaxHeatTime;
    private ExpandableRelativeLayout expandableModulsetting;
    private ExpandableRelativeLayout expandableDeviceInfo;
    private ExpandableRelativeLayout expandableDeviceName;
    private ExpandableRelativeLayout expandableMaxTemp;
    private ExpandableRelativeLayout expandableSensorsetting;
    private ExpandableRelativeLayout expandableAntifreeze;
    private GridLayout GLDeviceTypes;
    /**
     * Set only when a device type icon is tapped; until then it keeps its default 0, because the
     * device's current type is only highlighted, not copied here.
     */
    private long DeviceTypeID;
    /**
     * Reassigned from Global.getInstance() in several receiver branches; the receiver itself calls
     * the static Global.gService.
     */
    private Global g;
    /**
     * Comes from the intent in onCreate and is changed in place by the receiver as name, type,
     * firmware, time and temperature replies arrive.
     */
    private EldeFenDevice eldeFenDevice;
    private List<EldeFenGroup> eldeFenGroups;
    /**
     * Opened in onCreate and closed by the delete confirmation; the group dialogs open their own
     * handlers instead of using this one.
     */
    private DatabaseHandler db;
    /**
     * Reset to an empty map each time showSelectGroupsDialog runs.
     */
    protected Map<String,EldeFenGroup>  mSelectedHeaterGroups;

    /**
     * Seven days times four timer slots; the slot for day d (Monday = 0) and timer t sits at index
     * d*4 + t, so Wednesday's third timer is 2*4 + 2 = 10.
     */
    private TimerSettingInput[] TSIs = new TimerSettingInput[28];

    /**
     * Undoes the registerReceiver call in refreshData; LocalBroadcastManager keeps a reference to
     * the receiver and would otherwise keep delivering to it after the activity is gone.
     */
    @Override
    public void onDestroy() {
        //unRegister the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiverSettings);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_settings);
        // Everything below dereferences eldeFenDevice, so the intent must carry a parcelable
        // under the key "EldeFenDevice".
        eldeFenDevice = getIntent().getParcelableExtra("EldeFenDevice");
        db = new DatabaseHandler(MainActivity.getContext());
        // Used only to build the group name text on the settings tab.
        eldeFenGroups = db.getAllGroupsForDevice(eldeFenDevice);
        TabHost host = (TabHost) findViewById(R.id.TimerTab);
        // A TabHost found by id must be set up before addTab, or adding tabs fails.
        host.setup();
        host.getTabWidget();
        host.getTabContentView();
        TabHost.TabSpec spec = host.newTabSpec("tab0");
        spec.setIndicator("",getDrawable(R.drawable.ic_timer_black_24dp));
        spec.setContent(R.id.tabTimerclock);
        host.addTab(spec);
        LinearLayout llmon = (LinearLayout) findViewById(R.id.tabcontentMonday);
        LinearLayout lltue = (LinearLayout) findViewById(R.id.tabcontentTuesday);
        LinearLayout llwen = (LinearLayout) findViewById(R.id.tabcontentWednesday);
        LinearLayout llthu = (LinearLayout) findViewById(R.id.tabcontentThursday);
        LinearLayout llfri = (LinearLayout) findViewById(R.id.tabcontentFriday);
        LinearLayout llsat = (LinearLayout) findViewById(R.id.tabcontentSaturday);
        LinearLayout llsun = (LinearLayout) findViewById(R.id.tabcontentSunday);

        // Each day's four rows are added to that day's layout in timer order, so the index math on
        // TSIs matches what is shown on screen.
        TSIs[0] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llmon.addView(TSIs[0]);
        TSIs[1] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llmon.addView(TSIs[1]);
        TSIs[2] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llmon.addView(TSIs[2]);
        TSIs[3] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llmon.addView(TSIs[3]);

        TSIs[4] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        lltue.addView(TSIs[4]);
        TSIs[5] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        lltue.addView(TSIs[5]);
        TSIs[6] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        lltue.addView(TSIs[6]);
        TSIs[7] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        lltue.addView(TSIs[7]);

        TSIs[8] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llwen.addView(TSIs[8]);
        TSIs[9] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llwen.addView(TSIs[9]);
        TSIs[10] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llwen.addView(TSIs[10]);
        TSIs[11] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llwen.addView(TSIs[11]);

        TSIs[12] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llthu.addView(TSIs[12]);
        TSIs[13] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llthu.addView(TSIs[13]);
        TSIs[14] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llthu.addView(TSIs[14]);
        TSIs[15] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llthu.addView(TSIs[15]);

        TSIs[16] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llfri.addView(TSIs[16]);
        TSIs[17] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llfri.addView(TSIs[17]);
        TSIs[18] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llfri.addView(TSIs[18]);
        TSIs[19] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llfri.addView(TSIs[19]);

        TSIs[20] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llsat.addView(TSIs[20]);
        TSIs[21] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llsat.addView(TSIs[21]);
        TSIs[22] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llsat.addView(TSIs[22]);
        TSIs[23] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llsat.addView(TSIs[23]);

        TSIs[24] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer0),0,10,5,false);
        llsun.addView(TSIs[24]);
        TSIs[25] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer1),0,10,5,false);
        llsun.addView(TSIs[25]);
        TSIs[26] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer2),0,10,5,false);
        llsun.addView(TSIs[26]);
        TSIs[27] = new TimerSettingInput(DeviceSettingsActivity.this,getString(R.string.timer3),0,10,5,false);
        llsun.addView(TSIs[27]);

        // Copies each stored timer into its row by number; a number outside 0..27 would throw
        // here, because TSIs has only 28 slots.
        for (AutomaticTimer at : eldeFenDevice.getTimers()) {
            TSIs[at.getNumber()].setTime(at.getHH(),at.getMM());
            TSIs[at.getNumber()].setTemp(at.getTemperature());
            TSIs[at.getNumber()].setStatusOn(at.getStatus());
        }

        // The inner day host also needs setup() before its seven tabs are added; tag "tabN" and
        // content id pair day N with the layout that holds TSIs[4N..4N+3].
        tabHostDays = (TabHost) findViewById(R.id.TimerTabDays);
        tabHostDays.setup();
        TabHost.TabSpec spec1 = tabHostDays.newTabSpec("tab0");
        spec1.setIndicator(getString(R.string.monday));
        spec1.setContent(R.id.tabcontentMonday);
        tabHostDays.addTab(spec1);
        TabHost.TabSpec spec2 = tabHostDays.newTabSpec("tab1");
        spec2.setIndicator(getString(R.string.tuesday));
        spec2.setContent(R.id.tabcontentTuesday);
        tabHostDays.addTab(spec2);
        TabHost.TabSpec spec3 = tabHostDays.newTabSpec("tab2");
        spec3.setIndicator(getString(R.string.wednesday));
        spec3.setContent(R.id.tabcontentWednesday);
        tabHostDays.addTab(spec3);
        TabHost.TabSpec spec4 = tabHostDays.newTabSpec("tab3");
        spec4.setIndicator(getString(R.string.thursday));
        spec4.setContent(R.id.tabcontentThursday);
        tabHostDays.addTab(spec4);
        TabHost.TabSpec spec5 = tabHostDays.newTabSpec("tab4");
        spec5.setIndicator(getString(R.string.friday));
        spec5.setContent(R.id.tabcontentFriday);
        tabHostDays.addTab(spec5);
        TabHost.TabSpec spec6 = tabHostDays.newTabSpec("tab5");
        spec6.setIndicator(getString(R.string.saturday));
        spec6.setContent(R.id.tabcontentSaturday);
        tabHostDays.addTab(spec6);
        TabHost.TabSpec spec7 = tabHostDays.newTabSpec("tab6");
        spec7.setIndicator(getString(R.string.sunday));
        spec7.setContent(R.id.tabcontentSunday);
        tabHostDays.addTab(spec7);

        // The initial visibility follows the stored automatic status; after that the listener
        // below keeps visibility in step with the switch.
        Switch sw = (Switch) findViewById(R.id.TimerclockSwitch);
        sw.setChecked(eldeFenDevice.getAutomaticStatus());
        if (sw.isChecked()==false) tabHostDays.setVisibility(View.GONE);
                              else tabHostDays.setVisibility(View.VISIBLE);


        // Only toggles visibility; the checked state is not written back to eldeFenDevice here.
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Switch)v).isChecked()) tabHostDays.setVisibility(View.VISIBLE);
                else tabHostDays.setVisibility(View.GONE);
            }
        });


        // The second and third tabs are added to the outer host created above, giving icon-only
        // tabs for timers, temperatures and settings in that order.
        TabHost.TabSpec spec21 = host.newTabSpec("tab1");
        spec21.setIndicator("",getDrawable(R.drawable.ic_temperatur));
        spec21.setContent(R.id.tabTemperatursetting);
        host.addTab(spec21);
        // The antifreeze picker accepts -5 to 8, and only this picker is given a context before
        // its value is set.
        DecimalPicker dpanti = (DecimalPicker) findViewById(R.id.dp_Antifreeze);
        dpanti.setRange(-5.,8.);
        dpanti.setContext(getBaseContext());
        dpanti.setNumber(eldeFenDevice.getAntifreeze());
        DecimalPicker dpmaxtemp = (DecimalPicker) findViewById(R.id.dp_MaxTemp);
        // Range is set before setNumber on each picker, so the stored value is applied within the
        // limits that are already in place.
        dpmaxtemp.setRange(15.,30.);
        dpmaxtemp.setNumber(eldeFenDevice.getMaxTemp());
        DecimalPicker dpmaxheattime = (DecimalPicker) findViewById(R.id.dp_MaxHeatTime);
        // The heat-time picker steps by 0.1 between 0.1 and 12 and shows its value in "##:##" form
        // with the TIME unit; setNumber receives the device's time string in HH:MM form.
        dpmaxheattime.setFormat("##:##");
        dpmaxheattime.setRange(0.1,12.);
        dpmaxheattime.setStep(0.1);
        dpmaxheattime.setUnit("TIME");
        dpmaxheattime.setNumber(eldeFenDevice.getMaxTime());

        TabHost.TabSpec spec22 = host.newTabSpec("tab2");
        spec22.setIndicator("",getDrawable(R.drawable.ic_settings_black_24dp));
        spec22.setContent(R.id.tabSettings);
        host.addTab(spec22);

        //================================================================SETTINGS===================================================================================================
        TextView tvSerial = (TextView) findViewById(R.id.TVSerial);
        tvSerial.setText(eldeFenDevice.getSerialNumber());
        TextView tvFirmware = (TextView) findViewById(R.id.TVFirmware);
        tvFirmware.setText(eldeFenDevice.getFirmwarversion());
        TextView mac = (TextView) findViewById(R.id.TVMAC);
        mac.setText(eldeFenDevice.getMacAddress());

        // Group names are joined in the order the database returned them, with nothing between
        // them; with no groups the label stays empty.
        String displayGroups = "";
        for(int i = 0; i<eldeFenGroups.size(); i++)
        {
            displayGroups += eldeFenGroups.get(i).getName();
        }

        TextView tvGroups = (TextView) findViewById(R.id.textView_deviceGroups);
        tvGroups.setText(displayGroups);

        TextView tvName = (TextView) findViewById(R.id.TVName);
        tvName.setText(eldeFenDevice.getName());

        // These bindings must happen before the click listeners below run, since each listener
        // reads all four sections and icons.
        ExpButMaxHeatTime = findViewById(R.id.ExpButMaxHeatTime);
        ExpButModulsetting = findViewById(R.id.ExpButModulsetting);
        ExpButDeviceName = findViewById(R.id.ExpButDeviceName);
        ExpButDeviceInfo = findViewById(R.id.ExpButDeviceInfo);
        expandableMaxHeatTime = findViewById(R.id.expandableMaxHeatTime);
        expandableModulsetting = findViewById(R.id.expandableModulsetting);
        expandableDeviceName = findViewById(R.id.expandableDeviceName);
        expandableDeviceInfo = findViewById(R.id.expandableDeviceInfo);

        // Accordion behaviour: collapsing touches only this section, but expanding it also
        // collapses the other three and resets their arrows; the three blocks below repeat this
        // pattern for their own sections.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.RL_MaxHeatTime_Expand);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandableMaxHeatTime.isExpanded()) {
                    expandableMaxHeatTime.collapse();
                    ExpButMaxHeatTime.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    expandableMaxHeatTime.expand();
                    ExpButMaxHeatTime.setImageResource(R.drawable.ic_expand_less_black_48dp);
                    expandableModulsetting.collapse();
                    ExpButModulsetting.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceInfo.collapse();
                    ExpButDeviceInfo.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceName.collapse();
                    ExpButDeviceName.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
            }
        });
        RelativeLayout rlmset = (RelativeLayout) findViewById(R.id.RL_Modulsetting_Expand);
        rlmset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandableModulsetting.isExpanded()) {
                    expandableModulsetting.collapse();
                    ExpButModulsetting.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    expandableModulsetting.expand();
                    ExpButModulsetting.setImageResource(R.drawable.ic_expand_less_black_48dp);
                    expandableMaxHeatTime.collapse();
                    ExpButMaxHeatTime.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceInfo.collapse();
                    ExpButDeviceInfo.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceName.collapse();
                    ExpButDeviceName.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
            }
        });

        RelativeLayout rlname = (RelativeLayout) findViewById(R.id.RL_DeviceName_Expand);
        rlname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandableDeviceName.isExpanded()) {
                    expandableDeviceName.collapse();
                    ExpButDeviceName.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    expandableDeviceName.expand();
                    ExpButDeviceName.setImageResource(R.drawable.ic_expand_less_black_48dp);
                    expandableMaxHeatTime.collapse();
                    ExpButMaxHeatTime.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableModulsetting.collapse();
                    ExpButModulsetting.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceInfo.collapse();
                    ExpButDeviceInfo.setImageResource(R.drawable.ic_expand_more_black_48dp);

                }
            }
        });

        // Opens the group picker built by showSelectGroupsDialog.
        ImageButton btnOpenGroupsDialoag = (ImageButton) findViewById(R.id.imageButton_selectGroups);
        btnOpenGroupsDialoag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectGroupsDialog();
            }
        });

        RelativeLayout rlinfo = (RelativeLayout) findViewById(R.id.RL_DeviceInfo_Expand);
        rlinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandableDeviceInfo.isExpanded()) {
                    expandableDeviceInfo.collapse();
                    ExpButDeviceInfo.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    expandableDeviceInfo.expand();
                    ExpButDeviceInfo.setImageResource(R.drawable.ic_expand_less_black_48dp);
                    expandableModulsetting.collapse();
                    ExpButModulsetting.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableMaxHeatTime.collapse();
                    ExpButMaxHeatTime.setImageResource(R.drawable.ic_expand_more_black_48dp);
                    expandableDeviceName.collapse();
                    ExpButDeviceName.setImageResource(R.drawable.ic_expand_more_black_48dp);

                }
            }
        });


        // Builds one icon per device type from the database, in the order getAllDeviceType returns
        // them.
        GLDeviceTypes = (GridLayout) findViewById(R.id.GLDeviceType);

        final List<DeviceType> all_DeviceTypes = db.getAllDeviceType();
        final ArrayList<ImageView> IVDeviceTypes = new ArrayList<>();
        for (final DeviceType dt : all_DeviceTypes) {

            final ImageView iv = new ImageView(getBaseContext());
            iv.setImageDrawable(getDrawable(dt.getIcon()));
            GridLayout.LayoutParams gll = new GridLayout.LayoutParams();
            gll.setGravity(Gravity.FILL);
            gll.setMargins(20,20,20,20);
            iv.setLayoutParams(gll);
            // The id is captured per icon so each listener stores its own type id.
            final long ID = dt.getId();
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the highlight on every icon before marking the tapped one, so at most
                    // one icon looks selected at a time.
                    for (ImageView iv: IVDeviceTypes) iv.setBackground(null);
                    v.setBackground(getDrawable(R.drawable.rounded_corner_background));
                    DeviceTypeID = ID;
                }
            });
            IVDeviceTypes.add(iv);
            GLDeviceTypes.addView(iv);
        }
        // Highlights by list position typeId - 1, which assumes type ids start at 1 and follow the
        // list order; a type id of 0 or beyond the list size throws here. For example, type 3
        // highlights the third icon.
        IVDeviceTypes.get(eldeFenDevice.getTypeId().intValue()-1).setBackground(getDrawable(R.drawable.rounded_corner_background));

        // Asks for confirmation first; only the positive button removes anything.
        FloatingActionButton BTNdelete = (FloatingActionButton) findViewById(R.id.BTNdelete);                        //delete Device
        BTNdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingsActivity.this);
                builder.setTitle(getString(R.string.delete_device_confirmation_message));
                builder.setMessage(String.format(getString(R.string.device_x_will_be_deleted_message), eldeFenDevice.getName()));
                builder.setPositiveButton(getString(R.string.ok_action),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the device, closes the handler, disconnects the shared service,
                        // shows a toast and finishes, in that order; the name for the toast is
                        // still read from the in-memory device after the database row is gone.
                        db.deleteDevice(eldeFenDevice);
                        db.close();
                        Global.gService.disconnect();
                        Toast.makeText(getBaseContext(), String.format(getString(R.string.device_x_deleted_message), eldeFenDevice.getName()), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });


        FloatingActionButton BTNsave = (FloatingActionButton) findViewById(R.id.BTNsave);
        BTNsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // Called last, so every view the receiver looks up already exists before any reply can
        // arrive.
        refreshData();
    }

    /**
     * Lists every group by name in a multi-choice dialog; checking and unchecking edit a local
     * map, and the neutral button opens the new-group dialog with the same map for its duplicate
     * check.
     */
    public void showSelectGroupsDialog(){
        final Map<String, EldeFenGroup> heaterGroups = getHeaterGroups();
        // Names come from a HashMap key set, so the list order is not the database order and may
        // differ between openings.
        final String[] heaterGroupNamesArr = heaterGroups.keySet().toArray(new String[heaterGroups.size()]);
        final boolean[] checkedItems = new boolean[heaterGroupNamesArr.length];
        final Map<String,EldeFenGroup> selectedGroupsMap = new HashMap<>();
        // Because the field is reset just before being copied, each opening starts with no items
        // checked.
        mSelectedHeaterGroups = new HashMap<>();
        selectedGroupsMap.putAll(mSelectedHeaterGroups);
        for(int i = 0; i < heaterGroupNamesArr.length; i++){
            if(selectedGroupsMap.containsKey(heaterGroupNamesArr[i])){
                checkedItems[i] = true;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_group_title));
        // With no groups, the dialog shows a message with an OK button instead of a list; the
        // add-group button is still added below.
        if(heaterGroups.isEmpty()){
            builder.setMessage(getString(R.string.no_groups_exist_message));
            builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else {
            builder.setMultiChoiceItems(heaterGroupNamesArr, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The which index maps into the same array that was passed to
                    // setMultiChoiceItems, so it names the tapped group.
                    String heaterGroupName = heaterGroupNamesArr[which];
                    if (isChecked) {
                        selectedGroupsMap.put(heaterGroupName, heaterGroups.get(heaterGroupName));
                    }
                    else {
                        if (selectedGroupsMap.containsKey(heaterGroupName)) {
                            selectedGroupsMap.remove(heaterGroupName);
                        }
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        // Passes the snapshot taken when this dialog opened, so a group added elsewhere after that
        // is not part of the duplicate check.
        builder.setNeutralButton(getString(R.string.add_new_group_actionmin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               showAddNewGroupDialog(heaterGroups);
            }
        });
        builder.show();
    }

    /**
     * Keys groups by name; if two groups share a name, the later one in the list replaces the
     * earlier one, so only one entry shows in the dialog.
     */
    private Map<String,EldeFenGroup> getHeaterGroups(){
        DatabaseHandler db = new DatabaseHandler(this);
        Map<String,EldeFenGroup> heaterGroups = new HashMap<>();
        List<EldeFenGroup> heaterGroupsList = db.getAllGroups();
        for(EldeFenGroup room: heaterGroupsList){
            heaterGroups.put(room.getName(),room);
        }
        db.close();
        return heaterGroups;
    }

    /**
     * Shows a text field for the new name and hands the text to saveNewGroup on OK; Cancel closes
     * without saving.
     */
    private void showAddNewGroupDialog(final Map<String,EldeFenGroup> heaterGroups){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_group_title));
        builder.setMessage(getString(R.string.name_of_the_new_group_message));
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               saveNewGroup(input.getText().toString(),heaterGroups);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog is created before it is shown so its window can be told to open the soft
        // keyboard together with the dialog.
        AlertDialog alertDialogAddNewRoom = builder.create();
        alertDialogAddNewRoom.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialogAddNewRoom.show();
    }

    /**
     * Trims the name first, so " Kitchen " is stored as "Kitchen"; a blank result is dropped with
     * no message, and an exact, case-sensitive match against the given map shows the
     * already-exists toast instead of saving.
     */
    private void saveNewGroup(String newGroupNameUntrimmed, Map<String,EldeFenGroup> groups){
        String newGroupName = newGroupNameUntrimmed.trim();
        if(!newGroupName.isEmpty()){
            if (groups.containsKey(newGroupName)) {
                Toast.makeText(this,getString(R.string.group_already_exist_message), Toast.LENGTH_LONG).show();
            } else {
                DatabaseHandler db = new DatabaseHandler(this);
                db.addGroup(new EldeFenGroup(newGroupName));
                db.close();
                Toast.makeText(this, String.format(getString(R.string.group_x_was_saved_message), newGroupName), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers the receiver before connecting, so the connected broadcast that starts the request
     * chain cannot be missed.
     */
    private void refreshData() {

        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiverSettings, makeGattUpdateIntentFilter());
        g = Global.getInstance();
        Global.gService.connect(eldeFenDevice.getMacAddress());
    }


    /**
     * Drives the read-out chain. Connect sends "GDN" and "GDT". A "GDT" reply requests "GAV" and "GMT".
     * "GMT" requests "GTA" and "GTM". "GTM" requests "GTS" and "GTI0". Each "GTI" reply requests
     * the next index.
     */
    public final BroadcastReceiver UARTStatusChangeReceiverSettings = new BroadcastReceiver() {
        // Sequence byte of the last name packet appended; -1 after a first packet, so any
        // follow-up numbered 0 to 32 is accepted next.
        private int pending_byte;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Runs on the broadcast thread; only the log line is posted to the UI thread, and the
            // two opening requests are written directly from here.
            if (action.equals("com.eldefen.control.ACTION_GATT_CONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "UART_CONNECT_MSG");
                    }
                });
                Global.gService.writeData("GDN");
                Global.gService.writeData("GDT");
            }
            // Closing the service is posted to the UI thread together with the log line.
            if (action.equals("com.eldefen.control.ACTION_GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "UART_DISCONNECT_MSG");
                        g = Global.getInstance();
                        Global.gService.close();
                    }
                });
            }

            if (action.equals("com.eldefen.control.ACTION_GATT_SERVICES_DISCOVERED")) {
                g = Global.getInstance();
            }

            if (action.equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE")) {
                // Raw reply bytes; the tag tests below read the decoded text, while the numeric
                // fields are taken from fixed byte positions in this array.
                final byte[] txValue = intent.getByteArrayExtra("com.eldefen.control.EXTRA_DATA");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception while decoding or parsing, such as a reply shorter
                            // than the indices read below, is caught at the end and only logged,
                            // so one bad packet does not stop the receiver.
                            String receivedData = new String(txValue, "UTF-8");
                            g = Global.getInstance();
                            // The branches are tested in this fixed order on the whole decoded
                            // text, so a reply containing more than one tag is handled only by the
                            // first branch that matches.
                            if (receivedData.contains("GDN")) {
                                // the first name packet starts with 'G', follow-up packets carry a sequence number
                                if (txValue[0]=='G') {
                                    pending_byte = -1;
                                    eldeFenDevice.setName(receivedData.substring(4));
                                    TextView tvName = (TextView) findViewById(R.id.TVName);
                                    tvName.setText(eldeFenDevice.getName());
                                }else if (txValue[0]<=32 && pending_byte<txValue[0]) {
                                    pending_byte = txValue[0];
                                    eldeFenDevice.setName(eldeFenDevice.getName() + receivedData.substring(4));
                                    TextView tvName = (TextView) findViewById(R.id.TVName);
                                    tvName.setText(eldeFenDevice.getName());
                                }
                            }else if (receivedData.contains("GDT")) {
                                // The type id is updated only for byte values 1 to 6; other values
                                // keep the type from the intent. In either case this reply
                                // triggers the firmware and max-time requests.
                                if (txValue[3]>0 && txValue[3]<=6) eldeFenDevice.setTypeId((long) txValue[3]);
                                Global.gService.writeData("GAV");
                                Global.gService.writeData("GMT");
                            }else if (receivedData.contains("GAV")) {
                                // Everything after the three tag characters becomes the firmware
                                // text; it is stored on the device only, and no view is updated
                                // here.
                                eldeFenDevice.setFirmwarversion(receivedData.substring(3));
                            }else if (receivedData.contains("GMT")) {
                                // Bytes 4 and 5 form a big-endian minute count that is split into
                                // zero-padded hours and minutes; bytes 0x01 and 0x2C give 300
                                // minutes, stored as "05:00".
                                int mt = (txValue[4]&0xFF) << 8| (txValue[5]&0xFF);
                                int mtHH = mt / 60;
                                eldeFenDevice.setMaxTime(String.format("%02d", mtHH)+":"+String.format("%02d",mt-mtHH*60));
                                Global.gService.writeData("GTA");
                                Global.gService.writeData("GTM");
                            }else if (receivedData.contains("GTA")) {
                                // Byte 3 holds half-degree steps in its low seven bits and the
                                // sign in its top bit: 0x85 gives 5/2 = 2.5 and becomes -2.5, 0x14
                                // gives 10.0, and 255 is passed through as 255.0.
                                float val = (((txValue[3]&0xFF)!=255) ? ((txValue[3]&0x7f)/2f)*(((txValue[3]&0x80)==0x80) ? -1 : 1 ): 255f);
                                eldeFenDevice.setAntifreeze(val);
                            }else if (receivedData.contains("GTM")) {
                                // Same half-degree encoding as the antifreeze reply; this reply
                                // then moves the chain on to the sensor and timer requests.
                                float val = (((txValue[3]&0xFF)!=255) ? ((txValue[3]&0x7f)/2f)*(((txValue[3]&0x80)==0x80) ? -1 : 1 ): 255f);
                                eldeFenDevice.setMaxTemp(val);
                                Global.gService.writeData("GTS");
                                Global.gService.writeData("GTI0");
                            }else if (receivedData.contains("GTS")) {
                                byte sensorFlags = txValue[3];
                                String temp_idx  = receivedData.substring(4,8).replace(".$","");
                                String roomName = receivedData.substring(9,12);
                                String sensorName = receivedData.substring(13);
                            }else if (receivedData.contains("GTI")) {
                                int hour;
                                int minute;
                                float temperature;
                                hour = txValue[4];
                                minute = ((txValue[5]&0xFF)!=255)?txValue[5]:0;
                                temperature = (((txValue[5]&0xFF)!=255)?txValue[5]:0);
                                // Byte 3 is the timer index; the next index is written as decimal
                                // text, so index 9 requests "GTI10", and the chain stops once a
                                // reply carries index 28 or more.
                                if (txValue[3] <28) {
                                    Global.gService.writeData("GTI" + (txValue[3] + 1));
                                }
                            }else if (receivedData.contains("GMC")) {
                                int get_multical = 0;
                                float temperature = 0.0f;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }

            // If the device reports no UART support, the connection is dropped and no requests are
            // sent.
            if (action.equals("com.eldefen.control.DEVICE_DOES_NOT_SUPPORT_UART")){
                g = Global.getInstance();
                Global.gService.disconnect();
            }
        }
    };
    /**
     * Every action tested in onReceive must be listed here, or its broadcast never reaches the
     * receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.eldefen.control.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.eldefen.control.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.eldefen.control.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.eldefen.control.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.eldefen.control.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE");
        return intentFilter;
    }
}
