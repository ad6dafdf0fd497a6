/*
 * Pairs a scanned Bluetooth LE device with the app by checking its four-digit password, then
 * stores the device in the local database. The device arrives as a Parcelable in the arguments.
 * Queries go out through the host's ble_senddata, and their replies come back through
 * handleDataResult, which fills the serial, type, app version, maximum time and module fields. The
 * save button first sends the password. Only after an RPWOK reply does handleDataResult swap its
 * listener, so the next tap writes the device, its group relation and any new group, then returns
 * to the main fragment.
 */
package com.eldefen.control.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceType;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.util.ArrayList;
import java.util.List;

public class DeviceSaveFragment extends Fragment {

    private IMainActivity mIMainActivity;
    private static final String TAG = "DeviceSaveFragment";

    /**
     * Filled from the GDT reply; the saved device uses DeviceTypeID, the user's grid choice,
     * instead.
     */
    private long mDeviceType;
    /**
     * ModulID, MaxTime and mDeviceAPPVersion are filled by replies to queries sent after the
     * password is accepted; a save before those replies arrive stores their defaults.
     */
    private int ModulID;
    /**
     * Comes from the arguments or a GSN reply; at save time a null value or one not six characters
     * long is replaced by "000000".
     */
    private String mSerial;
    private String MaxTime;
    private String mDeviceAPPVersion;

    private BluetoothDevice mBLEDevice;

    private ArrayAdapter<String> adapter;
    private List<String> deviceGroupStrings;
    private Spinner mGroupSpinner;
    private ImageButton mNewGroup;
    private EditText deviceDescription;

    /**
     * Opened in onCreate and closed after the device is saved.
     */
    private DatabaseHandler db;

    /**
     * Tracks whether the password is shown as plain text; it starts false, so the field starts
     * masked.
     */
    private boolean PW_visible;
    private EditText pwText;

    private GridLayout GLDeviceTypes;

    private Switch mHausautomation;

    private ProgressBar mProgressBar;

    private Button saveDevice;
    private long DeviceTypeID;
    private int pending_byte = 255;

    public DeviceSaveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mIMainActivity.setToolbarTitle(getString(R.string.save_action));

        if (args != null) {
            mBLEDevice = args.getParcelable("BLEdevice");
            mSerial = args.getString("Serial");
            // Without a serial in the arguments, one is requested at once; the GSN branch of
            // handleDataResult stores the reply in mSerial.
            if (mSerial == null) {
                mIMainActivity.ble_senddata("GSN", mBLEDevice.getAddress(), "DeviceSaveFragment");
            }
        }
        db = new DatabaseHandler(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_device_verify, container, false);

        //Get DeviceName from BLE Device
        if (mBLEDevice.getName() == null) {
            ((TextView) v.findViewById(R.id.textView_deviceName)).setText("EldeFen Heating");
        } else {
            ((TextView) v.findViewById(R.id.textView_deviceName)).setText(mBLEDevice.getName());
        }

        pwText = v.findViewById(R.id.editText_devicePW);
        pwText.setVisibility(View.VISIBLE);
        v.findViewById(R.id.editText_devicePWverification).setVisibility(View.GONE);
        v.findViewById(R.id.editText_deviceSN).setVisibility(View.GONE);
        // A non-zero ExpertValue pre-fills the password field with "0000".
        if (Global.getInstance().ExpertValue != 0) {
            pwText.setText("0000");
        }
        mGroupSpinner = (Spinner) v.findViewById(R.id.Spinner_deviceGroups);
        mNewGroup = (ImageButton) v.findViewById(R.id.imageButton_addGroup);
        deviceDescription = v.findViewById(R.id.editText_deviceDescription);
        deviceDescription.setText(mBLEDevice.getName());
        mProgressBar = (ProgressBar) v.findViewById(R.id.ProgressbarVerify);
        mHausautomation = (Switch) v.findViewById(R.id.HausautomationSwitch);


        final ImageView pw_visibleView = (ImageView) v.findViewById(R.id.editText_devicePWverificationVisibility);
        // Each tap flips between masked and plain-text input and swaps the eye icon; setSelection
        // keeps the cursor at the end after the input type change.
        pw_visibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PW_visible) {
                    pw_visibleView.setImageResource(R.drawable.ic_eye_open);
                    pwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    pwText.setSelection(pwText.length());
                    PW_visible = false;
                } else {
                    pw_visibleView.setImageResource(R.drawable.ic_eye_close);
                    pwText.setInputType(InputType.TYPE_CLASS_TEXT);
                    pwText.setSelection(pwText.length());
                    PW_visible = true;
                }
            }
        });

        saveDevice = (Button) v.findViewById(R.id.button_deviceSave);
        saveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: "1234" builds the string "RPW41234". Its byte at index 3, the ASCII
                // digit '4', is then overwritten with the raw value 4, so the device receives R,
                // P, W, 0x04 and the four password bytes. Any other length shows the
                // wrong-password message instead.
                if(pwText.length() == 4){
                    byte[] data = ("RPW" + pwText.length() + pwText.getText()).getBytes();
                    data[3] =   (byte) pwText.length();
                    mIMainActivity.ble_senddata(data, mBLEDevice.getAddress(), "DeviceSaveFragment");
                    mProgressBar.setVisibility(View.VISIBLE);
                }else{
                    Snackbar.make(getView(), getString(R.string.str_wrongPW), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });
        mNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildDialogAndAddNewGroup();
            }
        });

        initSpinner();

        // Touching the password field hides the floating notification; returning false lets the
        // field still handle the touch itself.
        pwText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                v.findViewById(R.id.floating_notification).setVisibility(View.GONE);
                return false;
            }
        });

        GLDeviceTypes = (GridLayout) v.findViewById(R.id.GLDeviceType);
        List<DeviceType> deviceTypes = db.getAllDeviceType("ExHEAT");
        final List<ImageView> ivDeviceTypes = new ArrayList<>();

        // One image per device type. A tap clears every background, highlights the tapped image
        // and stores its ID in DeviceTypeID.
        for (DeviceType deviceType : deviceTypes) {
            final ImageView iv = new ImageView(getContext());
            iv.setImageDrawable(getContext().getDrawable(deviceType.getIcon()));
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.setGravity(Gravity.FILL);
            layoutParams.setMargins(20, 20, 20, 20);
            iv.setLayoutParams(layoutParams);
            final long ID = deviceType.getId();
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (ImageView imageView : ivDeviceTypes) {
                        imageView.setBackground(null);
                    }
                    view.setBackground(getContext().getDrawable(R.drawable.rounded_corner_background));
                    DeviceTypeID = ID;
                }
            });
            ivDeviceTypes.add(iv);
            GLDeviceTypes.addView(iv);
        }
        // Preselects the second type, so at least two types must be returned for ExHEAT.
        DeviceTypeID = deviceTypes.get(1).getId();
        ivDeviceTypes.get(1).setBackground(getContext().getDrawable(R.drawable.rounded_corner_background));

        mIMainActivity.setMenuDefault();
        return v;
    }

    /**
     * The adapter shares deviceGroupStrings with the dialog, so the dialog can add a name to the
     * list and then refresh the spinner.
     */
    protected void initSpinner() {
        deviceGroupStrings = db.getAllGroupStrings();
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, deviceGroupStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGroupSpinner.setAdapter(adapter);
    }

    private void buildDialogAndAddNewGroup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle("Neue Gruppe anlegen");
        builder.setMessage("Geben sie den Namen der neuen Gruppe an.");

        final EditText input = new EditText(this.getContext());
        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name or one already in the list resets the spinner to its first entry;
                // a duplicate also shows a message.
                if (input.getText() != null) {
                    String newGroup = input.getText().toString().trim();
                    if (TextUtils.isEmpty(newGroup)) {
                        mGroupSpinner.setSelection(0, true);
                    } else {
                        if (deviceGroupStrings.contains(newGroup)) {
                            mGroupSpinner.setSelection(0, true);
                            Snackbar.make(getView(), getString(R.string.group_already_exist_message), Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        } else {
                            // The new name goes before the last entry, and the spinner selects it.
                            // Example: [A, B, X] becomes [A, B, new, X]; the size is now 4, and
                            // index 4 - 2 = 2 is the new name.
                            deviceGroupStrings.add(deviceGroupStrings.size() - 1, newGroup);
                            db.addGroup(newGroup);

                            mIMainActivity.initGroups();

                            adapter.notifyDataSetChanged();
                            mGroupSpinner.setSelection(deviceGroupStrings.size() - 2, true);

                        }
                    }
                }
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mGroupSpinner.setSelection(0);
            }
        });

        builder.show();
    }

    /**
     * Decodes a reply as UTF-8 text and branches on the first command tag it contains, checked in
     * the order RPW, GDT, GAV, GMT, GAM, GSN, GDN. Returns true when one of these tags was
     * handled, and false for a rejected password, an unrecognised reply or any exception, which is
     * only logged.
     */
    public boolean handleDataResult(byte[] data, String deviceAdress) {
        boolean status = false;
        try {
            String value = new String(data, "UTF-8");

            if (value.contains("RPW")) {
                // Only the exact reply RPWOK counts as acceptance; any other RPW reply hides the
                // progress bar and shows the wrong-password message.
                if (value.equals("RPWOK")) {
                    if (mSerial == null) {
                        mIMainActivity.ble_senddata("GSN", mBLEDevice.getAddress(), "DeviceSaveFragment");
                    }
                    saveDevice.setText(R.string.save_action);
                    mProgressBar.setVisibility(View.GONE);
                    // Replacing the listener makes the next tap save the device instead of
                    // resending the password.
                    saveDevice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String groupname = "";
                            if (mGroupSpinner.getSelectedItem() != null) {
                                groupname = mGroupSpinner.getSelectedItem().toString().trim();
                                // A selected group missing from the database is created first, so
                                // the relation added below can refer to it by name.
                                if (!groupname.isEmpty() && !db.existGroup(groupname)) {
                                    db.addGroup(groupname);
                                    mIMainActivity.initGroups();
                                }
                            }

                            if(mSerial == null){
                                mSerial = "000000";
                            }else if( mSerial.length() != 6){
                                mSerial = "000000";
                            }

                            int haus = 0;
                            if (mHausautomation.isChecked()) {
                                haus = 1;
                            }

                            // After the insert, the database ID is read back with getIdOfDevice
                            // and set on the object, and addDeviceGroupRelation uses that ID.
                            EldeFenDevice eldeFenDevice = new EldeFenDevice(0l, deviceDescription.getText().toString(), mBLEDevice.getAddress(), mSerial, DeviceTypeID, pwText.getText().toString(), mDeviceAPPVersion, MaxTime, ModulID, haus, 0, 0, 0);
                            db.addDevice(eldeFenDevice);
                            eldeFenDevice.setId(db.getIdOfDevice(eldeFenDevice));

                            if (!groupname.isEmpty()) {
                                db.addDeviceGroupRelation(eldeFenDevice.getId(), groupname);
                            }
                            db.close();
                            Snackbar.make(getView(), getText(R.string.device_saved), Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            mIMainActivity.setMainFragment();
                        }
                    });
                    // Replies to these four queries arrive later and fill mDeviceType,
                    // mDeviceAPPVersion, MaxTime and ModulID through the branches below.
                    mIMainActivity.ble_senddata("GDT", mBLEDevice.getAddress(), "DeviceSaveFragment");
                    mIMainActivity.ble_senddata("GAV", mBLEDevice.getAddress(), DeviceSaveFragment.TAG);
                    mIMainActivity.ble_senddata("GMT", mBLEDevice.getAddress(), DeviceSaveFragment.TAG);
                    mIMainActivity.ble_senddata("GAM", mBLEDevice.getAddress(), DeviceSaveFragment.TAG);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(getView(), getString(R.string.str_wrongPW), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return status;
                }
            } else if (value.contains("GDT")) {
                // Byte 3 follows the three-letter tag; as a signed byte, a value above 127 becomes
                // negative.
                mDeviceType = data[3];
            } else if (value.contains("GAV")) {
                mDeviceAPPVersion = value.substring("GAV".length());
            } else if (value.contains("GMT")) {
                // Bytes 4 and 5 form a big-endian count of minutes. Example: 0x01 and 0x2C give
                // 300, so hours = 5, min = 0 and MaxTime = "05H:00M".
                int time = ((data[4] & 0xff) << 8 | (data[5] & 0xff));
                int hours = time / 60;
                int min = time - (hours * 60);
                MaxTime = String.format("%02d", hours) + "H:" + String.format("%02d", min) + "M";
            } else if (value.contains("GAM")) {
                ModulID = data[3];
            } else if (value.contains("GSN")) {
                // Everything after the tag becomes the serial; its length is checked only at save
                // time.
                mSerial = value.substring("GSN".length());
            } else if (value.contains("GDN")) {
                deviceDescription.setText("EldeFen Heating");
            }else{
                // An unrecognised reply returns with status still false.
                return status;
            }

            status = true;

        } catch (Exception e) {
            Log.e(TAG, "handleDataResult: ", e);
        }
        return status;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }

}
