/*
 * Lists device groups with their name and device count, and lets each row delete or rename its
 * group through dialogs. Each change is written through DeviceConfigurationFile first and then
 * applied to the backing list, after which notifyDataSetChanged redraws the rows. The row position
 * reaches the click handlers as the button's tag, which they read back from the clicked view.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceGroup;
import com.eldefen.control.models.DeviceConfigurationFile;

import java.util.List;

public class DeviceGroupAdapter extends ArrayAdapter<DeviceGroup> {
    Context context;
    int layoutResourceId;
    List<DeviceGroup> data = null;

    public DeviceGroupAdapter(Context context, int layoutResourceId, List<DeviceGroup> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceGroupsHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new DeviceGroupsHolder();

            if (convertView != null) {
                holder.groupName = (TextView) convertView.findViewById(R.id.textView_groupName);
                holder.countOfDevices = (TextView) convertView.findViewById(R.id.textView_countOfDevices);
                holder.deleteGroupButton = (ImageButton) convertView.findViewById(R.id.imageButton_deleteGroup);
                holder.renameButton = (ImageButton) convertView.findViewById(R.id.imageButton_renameGroup);

                convertView.setTag(holder);
            }
        } else {
            holder = (DeviceGroupsHolder) convertView.getTag();
        }

        // Tags are reset on every bind because recycled rows move to new positions; a stale tag
        // would make delete or rename act on another group.
        holder.deleteGroupButton.setTag(position);
        holder.renameButton.setTag(position);
        DeviceGroup group = data.get(position);
        holder.groupName.setText(group.groupName);
        // The count is the size of the group's devices collection at bind time.
        holder.countOfDevices.setText(String.valueOf(group.devices.size()));

        // Listeners are replaced on each bind, so a recycled button always routes to the handlers
        // below with its current tag.
        holder.deleteGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteGroupClick(v);
            }
        });

        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenameGroupClick(v);
            }
        });

        return convertView;
    }

    private void onDeleteGroupClick(View v) {
        // The tag was set as an Integer in getView and is read back through its string form.
        int pos = Integer.parseInt(v.getTag().toString());
        buildAndShowConfirmationDialog(pos);
    }

    private void buildAndShowConfirmationDialog(int pos) {
        final int position = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The message embeds the name of the group at pos, and the final copy of pos lets the Ja
        // handler remove that same row.
        builder.setMessage("Soll die Gruppe " + data.get(pos).groupName + " wirklich gelöscht werden? Alle in der Gruppe befindlichen Geräte werden ebenfalls gelöscht!");

        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RemoveGroup(position);
            }
        });

        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Deletes by group name from the configuration file, then removes the row by index; the name
     * must be read before data.remove(i) shifts the list.
     */
    private void RemoveGroup(int i) {
        DeviceConfigurationFile dcf = new DeviceConfigurationFile();
        dcf.deleteGroup(data.get(i).groupName);
        data.remove(i);
        notifyDataSetChanged();
    }

    private void onRenameGroupClick(View v) {
        askForNewGroupName(Integer.parseInt(v.getTag().toString()));
    }

    private void askForNewGroupName(int pos) {
        final int position = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Gruppe umbenenen");
        builder.setMessage("Geben sie einen neuen Namen ein.");

        final EditText input = new EditText(context);

        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSaveNewNameClick(input, position);
            }
        });

        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog saveDialog = builder.create();

        saveDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    /**
     * Returns without change on null text or a name that is empty after trimming, and shows a
     * toast if getDeviceGroupNames already contains the name; otherwise renames. Example: input "
     * Hall " is trimmed to "Hall" before the duplicate check.
     */
    private void onSaveNewNameClick(EditText editText, int pos) {
        DeviceConfigurationFile dcf = new DeviceConfigurationFile();

        if (editText.getText() == null) {
            return;
        }

        String groupName = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(groupName)) {
            if (dcf.getDeviceGroupNames().contains(groupName)) {
                Toast.makeText(context, context.getString(R.string.group_already_exist_message), Toast.LENGTH_SHORT).show();
            } else {
                renameGroup(pos, dcf, groupName);
            }
        }
    }

    private void renameGroup(int pos, DeviceConfigurationFile dcf, String groupName) {
        // The file rename uses the old name still held in the list entry, so this call must come
        // before that entry's groupName is overwritten.
        dcf.renameDeviceGroup(data.get(pos).groupName, groupName);
        data.get(pos).groupName = groupName;
        notifyDataSetChanged();
    }

    static class DeviceGroupsHolder {
        TextView groupName;
        TextView countOfDevices;
        ImageButton deleteGroupButton;
        ImageButton renameButton;
    }
}
