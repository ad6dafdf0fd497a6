/*
 * Shows one timer entry: a name, a start time chosen in a time dialog, an on/off switch and a
 * temperature picker limited to -5..28, and packs time and temperature into single bytes.
 * Switching off hides the picker and stores 255 in it, which the picker lets past its maximum, and
 * the temperature methods treat 255 as off. Only a time picked in the dialog sets the changed flag
 * and notifies the host activity through IMainActivity. Callers poll isChanged and clear the flag
 * with resetChanged.
 */
package com.eldefen.control;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.fragments.IMainActivity;
import com.eldefen.control.library.views.CustomTimePickerDialog;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

public class TimerSettingInput extends RelativeLayout {

    /**
     * Receives TimerChanged after each time picked in the dialog.
     */
    IMainActivity mIMainActivity;
    /**
     * Start time shown and encoded by getTimeByte; 08:00 until setTime or the dialog changes it.
     */
    private int HH = 8;
    private int MM = 0;
    private Switch TimerSwitch;
    private DecimalPicker TempPicker;
    /**
     * Follows the switch, and also turns false when the temperature is the 255 off marker.
     */
    private boolean stateON = true;
    /**
     * Set only by a time picked in the dialog; cleared by the constructors, init, the switch and
     * resetChanged.
     */
    private boolean havechanged;
    private Context context;
    private TextView TimeText, NameText, ExpandText;
    private CustomTimePickerDialog mTimePicker;
    private ExpandableRelativeLayout ExpandableLayout;
    private ImageView ExpandButton;
    private AttributeSet attrs;

    public TimerSettingInput(Context context) {
        super(context);
        this.context = context;
        initView();
        havechanged = false;
    }

    public TimerSettingInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
        havechanged = false;
    }

    public TimerSettingInput(Context context, String name, int hour, int minute, double temp, boolean status) {
        super(context);
        this.context = context;
        initView();
        init(name, hour, minute, temp, status);
        havechanged = false;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The running MainActivity takes the timer changes, also where the older
        // DeviceSettingsActivity hosts the rows. The reference stays null until the view is attached.
        mIMainActivity = (IMainActivity) MainActivity.getContext();
    }

    private void initView() {
        inflate(context, R.layout.fragment_timer, this);
        getResources();
        TimeText = findViewById(R.id.timer_setting_time);
        TempPicker = findViewById(R.id.timer_setting_temp);
        NameText = findViewById(R.id.timer_setting_name);
        ExpandText = findViewById(R.id.timer_setting_expandText);
        TimerSwitch = findViewById(R.id.timer_setting_onOFF);
        ExpandableLayout = findViewById(R.id.timer_setting_expandableLayout);

        // Limits every later setNumber on the picker; 255 still passes above 28 as the off marker.
        TempPicker.setRange(-5.0, 28.0);
        TimeText.setText(String.format("%02d", HH) + ":" + String.format("%02d", MM));

        // Fires only on user clicks, not on setChecked, so init and setStatusOn never reach this
        // code.
        TimerSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TimerSwitch.isChecked()) {
                    TempPicker.setVisibility(VISIBLE);
                    // Turning on starts the temperature at 5.0, whatever it was before.
                    TempPicker.setNumber(5.0);
                    stateON = true;
                    havechanged = false;
                } else {
                    // 255 marks the timer as switched off
                    TempPicker.setVisibility(INVISIBLE);
                    TempPicker.setNumber(255.0);
                    stateON = false;
                    havechanged = false;
                }
            }
        });
        TimerSwitch.setChecked(stateON);

        mTimePicker = new CustomTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Takes the hour and minute from the dialog's getters, not from the callback
                // arguments.
                HH = mTimePicker.getTimeHH();
                MM = mTimePicker.getTimeMM();
                TimeText.setText(String.format("%02d", HH) + ":" + String.format("%02d", MM));
                havechanged = true;
                // The activity is told right after the flag is set, so it can read isChanged.
                mIMainActivity.TimerChanged();
            }
        }, HH, MM, true);
        TimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the stored time into the dialog each time it opens.
                mTimePicker.updateTime(HH, MM);
                mTimePicker.show();
            }
        });

    }

    /**
     * setTemp runs before setStatusOn, so a false status overwrites the given temperature:
     * init(name, 7, 0, 21.5, false) leaves the picker at 255.
     */
    public void init(String name, int HH, int MM, double temp, boolean status) {
        setName(name);
        setTime(HH, MM);
        setTemp(temp);
        setStatusOn(status);
        havechanged = false;
    }

    public void setName(String name) {
        NameText.setText(name);
        ExpandText.setText(name);
    }

    public void setTime(int HH, int MM) {
        this.HH = HH;
        this.MM = MM;
        // Keeps the dialog in step so it opens on this time.
        mTimePicker.updateTime(HH, MM);
        TimeText.setText(String.format("%02d", HH) + ":" + String.format("%02d", MM));
    }

    public int getTimeHour() {
        return HH;
    }

    public int getTimeMinute() {
        return MM;
    }

    // hour in the upper bits, minutes in tens in the lower three bits
    public byte getTimeByte() {
        // The cast keeps the low 8 bits, so hours of 16 and above set bit 7 and give a negative
        // byte. The minute part uses integer division, which drops remainders, and must stay below
        // 8 to keep clear of the hour bits.
        return (byte) ((HH << 3) | (MM / CustomTimePickerDialog.MINUTE_STEP));
    }

    public void setTemp(double temp) {
        // Goes through the picker's clamp, so values outside -5..28 other than 255 are limited and
        // raise a toast.
        TempPicker.setNumber(temp);
        // 255 turns the timer off and hides the picker, but leaves the switch as it is.
        if (temp == 255) {
            stateON = false;
            TempPicker.setVisibility(INVISIBLE);
        }

    }

    public double getTemp() {
        return TempPicker.getNumberDouble();
    }

    // sign in bit 7, twice the whole degrees above, bit 0 set for a half degree
    public byte getTempByte() {
        byte temp;
        // Splits the picker's text at the dot, so "21.5" gives 21 and 5.
        String[] t = TempPicker.getNumber().split("\\.");
        int ti = Integer.parseInt(t[0]);
        int td = Integer.parseInt(t[1]);
        // The 255 off marker also turns the state off and hides the picker before returning 255,
        // which is -1 as a Java byte.
        if (ti == 255) {
            stateON = false;
            TempPicker.setVisibility(INVISIBLE);
            return (byte) 255;
        } else if (ti < 0 || t[0].startsWith("-")) {
            temp = (byte) (128 | (byte) (2 * ti * (-1)));
            if (td == 5) temp = (byte) (temp | 1);
            return temp;
        } else {
            // 21.5 gives 2 * 21 = 42 plus the half bit, 43; only a fraction digit of exactly 5
            // counts, so 21.3 encodes like 21.0.
            temp = (byte) (2 * ti);
            if (td == 5) temp = (byte) (temp | 1);
            return temp;
        }
    }

    /**
     * Turning on only shows the picker and keeps its value, while the switch's click handler also
     * sets 5.0; turning off stores 255.
     */
    public void setStatusOn(boolean status) {
        TimerSwitch.setChecked(status);
        if (status) {
            TempPicker.setVisibility(VISIBLE);
            stateON = true;
        } else {
            TempPicker.setVisibility(INVISIBLE);
            TempPicker.setNumber(255.0);
            stateON = false;
        }
    }

    public boolean getStatusON() {
        return stateON;
    }

    public boolean isExpand() {
        return ExpandableLayout.isExpanded();
    }

    public void setExpand(boolean ex) {
        if (ex) {
            ExpandableLayout.expand();
        } else {
            ExpandableLayout.collapse();
        }
    }

    /**
     * True after a time was picked in the dialog, until resetChanged or init runs.
     */
    public boolean isChanged() {
        return havechanged;
    }

    public void resetChanged() {
        havechanged = false;
    }
}
