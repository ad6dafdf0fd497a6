/*
 * Keeps the device groups and their devices in memory and mirrors them to a JSON file in the app's
 * private files directory. The constructor picks a separate file name in simulation mode and then
 * loads the file, writing one with a single default group when none exists. Each public change
 * edits the in-memory list and then rewrites the whole file through generateAndSaveJsonFile, which
 * serializes with the same keys loadJsonFile parses. Groups are looked up by exact, case-sensitive
 * name match.
 */
package com.eldefen.control.models;

import android.content.Context;
import android.util.Log;

import com.eldefen.control.R;
import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.data.Device;
import com.eldefen.control.data.DeviceGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationFile {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Taken from MainActivity; needed both for the files directory and for the default group name
     * resource.
     */
    Context context;
    private String filePath;
    /**
     * In-memory copy of the file; null until loadJsonFile or createNewJsonFile fills it, and every
     * public method assumes it is set.
     */
    private List<DeviceGroup> deviceGroups;
    /**
     * Key names shared by the reader and the writer; renaming one would stop files already saved
     * under the old key from loading.
     */
    private final String DEVICEGROUPSARRAY = "deviceGroups";
    private final String GROUPNAMEELEMENT = "groupName";
    private final String DEVICESARRAY = "devices";
    private final String DEVICENAME = "deviceName";
    private final String DEVICEADDRESS = "deviceAddress";
    private final String DEVICESN = "deviceSN";

    public DeviceConfigurationFile() {
        context = MainActivity.getContext();

        // Debug: Simulate Device connection
        String filename;
        if (Global.getInstance().getIsSimulationMode()) {
            // Simulation mode
            filename = "/EldeFenDeviceConfigurationSim.json";
        } else {
            filename = "/EldeFenDeviceConfiguration.json";
        }

        // The leading slash in each file name joins it onto the directory path, giving something
        // like <filesDir>/EldeFenDeviceConfiguration.json.
        filePath = context.getFilesDir().getPath() + filename;
        try {
            // loadJsonFile handles its own read and parse errors; if an exception still escapes,
            // the current list is written out and loading is tried once more.
            loadJsonFile();
        } catch (Exception e) {
            generateAndSaveJsonFile();
            loadJsonFile();
        }
    }

    public List<String> getDeviceGroupNames() {
        List<String> deviceGroupNames = new ArrayList<>();
        for (DeviceGroup dg : deviceGroups) {
            deviceGroupNames.add(dg.groupName);
        }
        return deviceGroupNames;
    }

    /**
     * Devices from every group with that name are merged, so duplicate group names combine; an
     * unknown name gives an empty list.
     */
    public List<Device> getDevices(String groupName) {
        List<Device> devices = new ArrayList<>();
        for (DeviceGroup deviceGroup : deviceGroups) {
            if (deviceGroup.groupName.equals(groupName)) {
                devices.addAll(deviceGroup.devices);
            }
        }

        return devices;
    }

    public void saveNewDeviceGroup(String newGroupName) {
        // Duplicate names are not rejected, so two groups can share a name and later lookups by
        // name will match both.
        deviceGroups.add(new DeviceGroup(newGroupName));
        generateAndSaveJsonFile();
    }

    public void renameDeviceGroup(String oldGroupName, String newGroupName) {
        for (DeviceGroup group : deviceGroups) {
            // Only the first matching group is renamed; the file is rewritten even when no group
            // matched.
            if (group.groupName.equals(oldGroupName)) {
                group.groupName = newGroupName;
                break;
            }
        }
        generateAndSaveJsonFile();
    }

    public void deleteGroup(String groupNameToDelete) {
        // -1 marks not found; removal happens after the scan, by index, so the list is not changed
        // while it is being iterated and only the first match goes.
        int index = -1;
        for (int i = 0; i < deviceGroups.size(); i++) {
            if (deviceGroups.get(i).groupName.equals(groupNameToDelete)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            deviceGroups.remove(index);
        }

        generateAndSaveJsonFile();
    }

    public void saveDevice(String deviceGroupName, String deviceName, String deviceAddress, String deviceDescription) {
        // save device to json
        for (DeviceGroup deviceGroup : deviceGroups) {
            // The device is added to every group with this name; if none matches, it is dropped
            // but the file is still rewritten. The description goes into Device's third slot,
            // which the file stores under the deviceSN key.
            if (deviceGroup.groupName.equals(deviceGroupName)) {
                deviceGroup.devices.add(new Device(deviceName, deviceAddress, deviceDescription));
            }
        }

        generateAndSaveJsonFile();
    }

    private void createNewJsonFile() {
        deviceGroups = new ArrayList<>();
        // Replaces any current list with one group named from the default-group string resource,
        // then saves it.
        deviceGroups.add(new DeviceGroup(context.getResources().getString(R.string.str_defaultGroup)));
        generateAndSaveJsonFile();
    }

    /**
     * Reads the whole file, parses it and rebuilds deviceGroups from scratch. A missing file is
     * replaced by a default one and reloaded once it exists; on any other error the previous list
     * is kept, and the default is created only when there is no list at all.
     */
    private void loadJsonFile() {
        FileInputStream stream = null;
        StringBuilder json = new StringBuilder("");
        try {
            stream = new FileInputStream(filePath);
            int bufferSize = 1024;
            int rd;

            byte[] buf = new byte[bufferSize];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Read the entire resource into a local byte buffer.
            while ((rd = stream.read(buf)) != -1) {
                bytes.write(buf, 0, rd);
            }
            // Decodes with the platform default charset, the same one json.getBytes() uses when
            // saving.
            json.append(bytes.toString());

            JSONObject jsonDeviceGroupsObject = new JSONObject(json.toString());
            JSONArray jDeviceGroupsArray = jsonDeviceGroupsObject.getJSONArray(DEVICEGROUPSARRAY);

            // The new list is made only after the top-level array was found, so a file without
            // that key throws first and leaves the old list in place.
            deviceGroups = new ArrayList<>();

            for (int i = 0; i < jDeviceGroupsArray.length(); i++) {

                JSONObject jDeviceGroupObject = jDeviceGroupsArray.getJSONObject(i);

                deviceGroups.add(new DeviceGroup(jDeviceGroupObject.getString(GROUPNAMEELEMENT)));

                JSONArray jDevicesArray = jDeviceGroupObject.getJSONArray(DEVICESARRAY);

                for (int j = 0; j < jDevicesArray.length(); j++) {
                    JSONObject jDeviceObject = jDevicesArray.getJSONObject(j);
                    // A device missing any of the three keys throws and ends the load; groups
                    // already added stay in the new list, and because it is not null the catch
                    // keeps it.
                    Device device = new Device(jDeviceObject.getString(DEVICENAME), jDeviceObject.getString(DEVICEADDRESS), jDeviceObject.getString(DEVICESN));
                    // get(i) works because exactly one group is appended per array element, in
                    // order, so index i is the group just added.
                    deviceGroups.get(i).devices.add(device);
                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found!");
            createNewJsonFile();
            // Reloads only when the default file was actually written, so a failed save does not
            // lead to another attempt on a missing file.
            if (new File(filePath).isFile())
                loadJsonFile();
        } catch (Exception e) {
            // Exception on reading File
            Log.e(TAG, "loadJsonFile() Error." + e.getMessage());
            if (deviceGroups == null)
                createNewJsonFile();
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
        }

        // Runs after failures too; json then holds whatever was read, possibly nothing.
        Log.d(TAG, "loadJsonFile() success! " + json.toString());
    }

    /**
     * Produces the layout loadJsonFile expects: an object with the groups array, each group
     * holding its name and a devices array, and each device holding its name, address and SN keys.
     */
    private void generateAndSaveJsonFile() {
        try {
            JSONObject jsonDeviceGroupsObject = new JSONObject();

            JSONArray jDeviceGroupsArray = new JSONArray();

            for (DeviceGroup deviceGroup : deviceGroups) {
                JSONObject jDeviceGroupObject = new JSONObject();
                JSONArray jDevicesArray = new JSONArray();

                jDeviceGroupObject.put(GROUPNAMEELEMENT, deviceGroup.groupName);

                for (Device d : deviceGroup.devices) {
                    JSONObject jDeviceObject = new JSONObject();
                    jDeviceObject.put(DEVICESN, d.deviceSN);
                    jDeviceObject.put(DEVICEADDRESS, d.deviceAddress);
                    jDeviceObject.put(DEVICENAME, d.deviceName);
                    jDevicesArray.put(jDeviceObject);
                }

                jDeviceGroupObject.put(DEVICESARRAY, jDevicesArray);

                jDeviceGroupsArray.put(jDeviceGroupObject);
            }

            jsonDeviceGroupsObject.put(DEVICEGROUPSARRAY, jDeviceGroupsArray);

            saveJsonFile(jsonDeviceGroupsObject.toString());
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the file on disk keeps its previous contents.
            Log.e(TAG, "generateAndSaveJsonFile() Exception: " + e.getMessage());
        }

    }

    private void saveJsonFile(String json) {
        FileOutputStream stream = null;
        try {
            // false truncates the file and overwrites it instead of appending.
            stream = new FileOutputStream(filePath, false);
            stream.write(json.getBytes());
            stream.flush();
            stream.close();

            Log.e(TAG, "saveJsonFile() success! New File: " + json);

        } catch (IOException e) {
            Log.e(TAG, "saveJsonFile() Error: " + e.getMessage());
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException closeError) {
                }
        }
    }

}
