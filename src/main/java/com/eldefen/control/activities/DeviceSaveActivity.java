/*
 * Lets the user save a discovered device under a chosen group, together with a description. The
 * device's name and address arrive as intent extras. The spinner lists the group names stored in
 * DeviceConfigurationFile, followed by an add-group entry. Choosing that entry, or saving while it
 * is selected, opens a dialog that checks a new name, stores it and selects it. Saving writes
 * group, name, address and description through a new DeviceConfigurationFile.
 */
package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.models.DeviceConfigurationFile;

import java.util.ArrayList;
import java.util.List;

public class DeviceSaveActivity extends AppCompatActivity {


    private EditText deviceDescription;
    private TextView deviceName;
    private TextView deviceAddress;
    /**
     * The saved group names followed by the add-group title, which always stays last. New groups
     * are inserted just before it.
     */
    private List<String> deviceGroups;
    private ArrayAdapter<String> adapter;
    private Button saveDevice;
    private Button testConnection;
    private Spinner deviceGroup;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_save);

        initUiElements();
        initSpinner();

        // Name and address come from the intent extras, and are saved exactly as shown in these
        // views.
        deviceName.setText(getIntent().getStringExtra("deviceName"));
        deviceAddress.setText(getIntent().getStringExtra("deviceAddress"));



        //test connection
        testConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTestConnection();
            }
        });

        //save device
        saveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveDeviceClick();
            }
        });

        // Choosing the add-group entry opens the new-group dialog. Any other choice simply stays
        // selected for saving.
        deviceGroup.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onDeviceGroupItemSelect();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );



    }


    private void initUiElements() {
        deviceName = (TextView) findViewById(R.id.textView_deviceName);
        deviceAddress = (TextView) findViewById(R.id.textView_deviceMac);
        deviceDescription = (EditText) findViewById(R.id.editText_deviceDescription);
        saveDevice = (Button)findViewById(R.id.button_saveDevice);
        testConnection = (Button) findViewById(R.id.button_testConnection);
        deviceGroup = (Spinner) findViewById(R.id.Spinner_deviceGroups);

    }

    protected void initSpinner() {
        DeviceConfigurationFile file = new DeviceConfigurationFile();
        deviceGroups = new ArrayList<>();
        deviceGroups.addAll( file.getDeviceGroupNames() );
        // Appended after the stored names, so the add-group entry is always the last position.
        deviceGroups.add( getString(R.string.add_group_title) );

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, deviceGroups);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceGroup.setAdapter(adapter);
    }

    private void onDeviceGroupItemSelect() {
        String selectedItem = (String) deviceGroup.getSelectedItem();
        if ( selectedItem != null ){
            if ( selectedItem.equals(getString(R.string.add_group_title)) ){
                buildDialogAndAddNewGroup();
            }
        }

    }






    private void onSaveDeviceClick() {
        // With no group yet, only the add entry can be selected: a group is asked for first.
        if (getString(R.string.add_group_title).equals(deviceGroup.getSelectedItem())) {
            buildDialogAndAddNewGroup();
            return;
        }
        // The description is saved as typed, even when it is empty.
        DeviceConfigurationFile file = new DeviceConfigurationFile();
        file.saveDevice(
                (String) deviceGroup.getSelectedItem(),
                deviceName.getText().toString(),
                deviceAddress.getText().toString(),
                deviceDescription.getText().toString()
        );
        Toast.makeText(this,"Ger\u00e4t gespeichert!",Toast.LENGTH_SHORT).show();
    }


    private void onTestConnection() {
    }


    private void buildDialogAndAddNewGroup() {

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Neue Gruppe anlegen");
        alert.setMessage("Geben sie den Namen der neuen Gruppe an.");


        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is trimmed first. An empty name, or one already in the list, resets the
                // spinner to its first entry; the duplicate case also shows a message.
                if ( input.getText() != null ){
                    String newGroupName = input.getText().toString().trim();
                    if ( !TextUtils.isEmpty(newGroupName) ){
                        if ( deviceGroups.contains(newGroupName) ){
                            deviceGroup.setSelection(0, true);
                            Toast.makeText( DeviceSaveActivity.this, getString( R.string.group_already_exist_message), Toast.LENGTH_SHORT ).show();
                        }else{
                            int listSize = deviceGroups.size();
                            // Inserted at size minus one, just before the add entry, then stored
                            // and selected at its new index. For example, the list A, B, add has
                            // size 3, so C goes in at index 2, giving A, B, C, add, and index 4
                            // minus 2 selects C.
                            deviceGroups.add(listSize - 1, newGroupName);
                            new DeviceConfigurationFile( ).saveNewDeviceGroup( newGroupName );
                            adapter.notifyDataSetChanged();
                            deviceGroup.setSelection(deviceGroups.size() - 2, true);
                        }
                    }
                    else{
                        deviceGroup.setSelection(0, true);
                    }
                }
            }
        });

        alert.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Canceled.
                deviceGroup.setSelection(0);
            }
        });

        alert.show();
    }


}
