package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceType;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that stores the device from the "EldeFenDevice" intent extra, together with the
 * groups picked in the dialog. Groups are held by name, so the name is the only key used for both
 * selection and duplicate checks.
 */
public class SaveDeviceActivity extends AppCompatActivity {
    protected TextView mDeviceGroupsTextView;
    private TextView mDeviceNameTextView;
    private EditText mDeviceDescriptionEditText;
    private Button mSaveDeviceButton;
    private ImageButton mSelectGroupsImageButton;
    private List<DeviceType> mDeviceTypes;
    private EldeFenDevice mEldeFenDevice;
    protected Map<String, EldeFenGroup> mSelectedHeaterGroups;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_save);
        // The extra must be present. The name label, the description hint and the save all read
        // this object.
        mEldeFenDevice = getIntent().getParcelableExtra("EldeFenDevice");

        mSelectGroupsImageButton = (ImageButton) findViewById(R.id.imageButton_selectGroups);
        mSelectGroupsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectGroupsDialog();
            }
        });

        mDeviceGroupsTextView = (TextView) findViewById(R.id.textView_deviceGroups);
        mDeviceGroupsTextView.setText(getString(R.string.no_group_selected_message));
        mDeviceGroupsTextView.setSelected(true);

        mDeviceNameTextView = (TextView) findViewById(R.id.textView_deviceName);
        mDeviceNameTextView.setText(mEldeFenDevice.getName());


        mDeviceDescriptionEditText = (EditText) findViewById(R.id.editText_deviceDescription);
        // The device name is used as the hint, so an empty description field still shows a name.
        mDeviceDescriptionEditText.setHint(mEldeFenDevice.getName());

        mSaveDeviceButton = (Button) findViewById(R.id.button_saveDevice);
        mSaveDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHeaterDevice();
            }
        });


        // Created before any click can reach it: listeners only fire after onCreate has returned.
        mSelectedHeaterGroups = new HashMap<>();

        DatabaseHandler db = new DatabaseHandler(this);
        mDeviceTypes = db.getAllDeviceType();
    }

    /**
     * Shows a dialog to select the groups the device will be assigned to.
     * It also allows adding a new group.
     */
    public void showSelectGroupsDialog() {

        //Get all the groups from the database and convert the resulted list into an array so it can be used as a dialog menu
        final Map<String, EldeFenGroup> heaterGroups = getHeaterGroups();
        // HashMap key order is unspecified, so the list may not follow database order. checked[]
        // and the click handler index this same array, so all three must stay built from it.
        final String[] heaterGroupNamesArr = heaterGroups.keySet().toArray(new String[heaterGroups.size()]);
        //Create a boolean array which will hold the checked state of all the groups.
        final boolean checked[] = new boolean[heaterGroupNamesArr.length];

        //We clone the selected heater groups to another map so when we cancel the selection it will not interfere with the original selection.
        final Map<String, EldeFenGroup> selectedGroupsMap = new HashMap<>();
        selectedGroupsMap.putAll(mSelectedHeaterGroups);

        //Go through all the groups and mark selected ones.
        for (int i = 0; i < heaterGroupNamesArr.length; i++) {
            if (selectedGroupsMap.containsKey(heaterGroupNamesArr[i])) {
                checked[i] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_group_title));

        // With no groups there are no checkboxes and no Cancel. OK changes nothing, and the only
        // other way on is adding a group.
        if (heaterGroups.isEmpty()) {
            builder.setMessage(getString(R.string.no_groups_exist_message));
            builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            //In case there are groups, build the group list into a menu with checkboxes.
            builder.setMultiChoiceItems(heaterGroupNamesArr, checked, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    String currentGroupName = heaterGroupNamesArr[which];

                    //On selecting a group, save that group into the selected groups map.
                    if (isChecked) {
                        EldeFenGroup heaterGroup = heaterGroups.get(currentGroupName);
                        selectedGroupsMap.put(currentGroupName, heaterGroup);
                    } else if (selectedGroupsMap.containsKey(currentGroupName)) {
                        selectedGroupsMap.remove(currentGroupName);
                    }
                }
            });

            // Cancel drops the working copy, and mSelectedHeaterGroups keeps what it held before.
            builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });


            builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //On pressing OK save the selected groups map into the selected groups
                    saveSelectedDeviceGroups(selectedGroupsMap);
                }
            });
        }

        // Offered in both branches. A group added here does not appear in this open dialog.
        // Reopening the dialog reloads the groups from the database.
        builder.setNeutralButton(getString(R.string.add_new_group_actionmin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAddNewGroupDialog(heaterGroups);
            }
        });

        builder.show();
    }

    /**
     * Obtains a key-value map of all the current groups. The key is the group's name
     *
     * @return Map of all current groups
     */
    private Map<String, EldeFenGroup> getHeaterGroups() {
        DatabaseHandler db = new DatabaseHandler(this);
        List<EldeFenGroup> originalHeaterGroups = db.getAllGroups();

        // If two groups share a name, the later one in the list replaces the earlier one.
        Map<String, EldeFenGroup> heaterGroups = new HashMap<>();
        for (EldeFenGroup hg : originalHeaterGroups) {
            heaterGroups.put(hg.getName(), hg);
        }

        db.close();
        return heaterGroups;
    }

    /**
     * Saves the selected heater groups. It will iterate the map assigned to the function and
     * add each key-value pair to the selected heater groups map
     *
     * @param selectedHeaterGroups
     */
    private void saveSelectedDeviceGroups(Map<String, EldeFenGroup> selectedHeaterGroups) {
        // Clearing first makes the dialog's result replace the old selection rather than merge
        // with it, so unticked groups are dropped.
        mSelectedHeaterGroups.clear();
        mSelectedHeaterGroups.putAll(selectedHeaterGroups);

        showSelectedDeviceGroups();
    }

    /**
     * Falls back to the same placeholder text set in onCreate when nothing is selected.
     */
    protected void showSelectedDeviceGroups() {
        if (mSelectedHeaterGroups.isEmpty()) {
            mDeviceGroupsTextView.setText(getString(R.string.no_group_selected_message));
        } else {
            buildSelectedDeviceGroupsString();
        }
    }

    private void buildSelectedDeviceGroupsString() {
        //Display the selected groups on the device groups text view
        String groupsString = "";
        //Go through all the groups and add the current group name to the string.
        for (Map.Entry<String, EldeFenGroup> entry : mSelectedHeaterGroups.entrySet()) {
            groupsString += entry.getKey() + ", ";
        }
        mDeviceGroupsTextView.setText(groupsString);
    }


    /**
     * Displays an add group dialog, which will contain a textbox to enter group's name
     */
    private void showAddNewGroupDialog(final Map<String, EldeFenGroup> heaterGroups) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_group_title));
        builder.setMessage(getString(R.string.name_of_the_new_group_message));

        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveNewGroup(input.getText().toString(), heaterGroups);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog saveDialog = builder.create();

        // Set on the created dialog before show() so the keyboard opens with it and the name can
        // be typed at once.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    /**
     * Saves a new heater group into the databse
     *
     * @param groupName    The name for the new group
     * @param heaterGroups A map of the existing heater groups
     */
    private void saveNewGroup(String groupName, Map<String, EldeFenGroup> heaterGroups) {
        // Input is trimmed, so blank or whitespace-only input saves nothing and gives no message.
        // The duplicate check is an exact, case-sensitive match against the groups read when the
        // select dialog opened. For example, "Kitchen " becomes "Kitchen" and is rejected if
        // "Kitchen" exists.
        groupName = groupName.trim();
        if (!groupName.isEmpty()) {
            if (heaterGroups.containsKey(groupName)) {
                Toast.makeText(this, getString(R.string.group_already_exist_message), Toast.LENGTH_LONG).show();
            } else {
                DatabaseHandler db = new DatabaseHandler(this);
                // The new group is stored but not added to the current selection.
                db.addGroup(new EldeFenGroup(groupName));
                db.close();

                Toast.makeText(this, String.format(getString(R.string.group_x_was_saved_message), groupName), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Saves the new heater device into the database
     */
    private void saveHeaterDevice() {
        DatabaseHandler db = new DatabaseHandler(this);

        String deviceDescription = mDeviceDescriptionEditText.getText().toString().trim();

        //Save the heater device into the database
        db.addDevice(mEldeFenDevice);
        // The relations below use the device as read back from the database by MAC address, not
        // the object from the intent.
        mEldeFenDevice = db.getDevice(mEldeFenDevice.getMacAddress());
        // An empty description keeps the name that the field shows as its hint.
        if (!deviceDescription.isEmpty()) {
            mEldeFenDevice.setName(deviceDescription);
        }
        // Add the selected groups relation to the device in the database
        for (Map.Entry<String, EldeFenGroup> entry : mSelectedHeaterGroups.entrySet()) {
            db.addDeviceGroupRelation(mEldeFenDevice, entry.getValue());
        }

        db.close();

        Toast.makeText(this, String.format(getString(R.string.device_x_saved), mEldeFenDevice.getName()), Toast.LENGTH_LONG).show();
        // RESULT_OK tells the calling activity the device was stored, then the screen closes.
        setResult(RESULT_OK);
        finish();
    }
}
