/*
 * Backs a list of device groups where each row shows a group's name and its device count, with
 * delete and rename buttons. getView stores the row position in each button's tag, and the click
 * handlers parse it back to pick the group from the shared list. A group passes checks and a
 * confirmation dialog before it leaves both the database and the list. Renaming goes through a
 * text dialog and a duplicate-name check. Every database call opens its own DatabaseHandler and
 * closes it straight after.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;

import java.util.List;

public class ManageGroupsAdapter extends ArrayAdapter<EldeFenGroup>
{
	/**
	 * Must be an Activity: getView casts it to reach the layout inflater, and the dialogs are
	 * built on it.
	 */
	Context context;
	int layoutResourceId;
	/**
	 * The same list the superclass displays, so removing from it and calling notifyDataSetChanged
	 * is how a row vanishes.
	 */
	List<EldeFenGroup> data=null;

	public ManageGroupsAdapter(Context context, int layoutResourceId, List<EldeFenGroup> data)
	{
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data=data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		DeviceGroupsHolder holder = null;

		// Child views are looked up only for a newly inflated row; a recycled row already carries
		// its holder in its tag.
		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DeviceGroupsHolder();
			if (row != null)
			{
				holder.groupNameTextView = (TextView) row.findViewById(R.id.textView_groupName);
				holder.countOfDevicesTextView = (TextView) row.findViewById(R.id.textView_countOfDevices);
				holder.deleteGroupImageButton = (ImageButton) row.findViewById(R.id.imageButton_deleteGroup);
				holder.renameGroupImageButton = (ImageButton) row.findViewById(R.id.imageButton_renameGroup);
				row.setTag(holder);
			}
		}
		else
		{
			holder = (DeviceGroupsHolder) row.getTag();
		}

		// Tags are rewritten on every bind because a recycled row may have shown a different
		// position, and the click handlers read the position from here.
		holder.deleteGroupImageButton.setTag(position);
		holder.renameGroupImageButton.setTag(position);

		EldeFenGroup group = data.get(position);
		holder.groupNameTextView.setText(group.getName());
		// The count comes from the database on each bind, so one handler is opened and closed per
		// row shown.
		DatabaseHandler handler = new DatabaseHandler(context);
		holder.countOfDevicesTextView.setText(String.valueOf(handler.getCountOfDevicesOfGroup(group)));
		handler.close();

		holder.deleteGroupImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteGroup(v);
			}
		});

		holder.renameGroupImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				renameGroup(v);
			}
		});

		return row;
	}

	private void deleteGroup(View v)
	{
		// The tag holds the Integer set in getView; toString and parseInt recover it, e.g. 3
		// becomes "3" and back to 3.
		int currentPosition = Integer.parseInt(v.getTag().toString());
		DatabaseHandler handler = new DatabaseHandler(context);
		int countOfAssignedDevices = handler.getCountOfDevicesOfGroup(data.get(currentPosition));
		int countOfGroups = handler.getCountOfGroups();
		handler.close();
		// The last remaining group can never be deleted. This check runs before the empty-group
		// check, so a sole group that is also empty still gets the last-group error.
		if(countOfGroups <= 1)
		{
			Snackbar.make(v, context.getResources().getString(R.string.error_last_group), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.error), null).show();
			return;
		}

		// Only groups with no devices may be deleted; the device count was read in the same
		// handler session as the group count.
		if(countOfAssignedDevices == 0)
		{
			showDeleteConfirmationDialog(currentPosition);
		}
		else
		{
			Snackbar.make(v, context.getResources().getString(R.string.error_group_not_empty), Snackbar.LENGTH_LONG).setAction(context.getResources().getString(R.string.error), null).show();
		}
	}

	private void showDeleteConfirmationDialog(final int pos)
	{
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(context.getString(R.string.delete_group_action));
		alertDialog.setMessage(String.format(getContext().getString(R.string.delete_group_confirmation_message), data.get(pos).getName()));

		alertDialog.setPositiveButton(getContext().getString(R.string.yes_action), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Resolves to the int overload, which does the actual deletion.
				deleteGroup(pos);	
			}
		});

		alertDialog.setNegativeButton(getContext().getString(R.string.no_action), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	private void deleteGroup(int position)
	{
		DatabaseHandler handler = new DatabaseHandler(context);
		handler.deleteGroup(data.get(position));
		handler.close();

		// The toast reads the name before data.remove. If the removal came first, the next group's
		// name would be shown, or the index would run past the end.
		Toast.makeText(getContext(), String.format(getContext().getResources().getString(R.string.group_x_deleted_message), data.get(position).getName()), Toast.LENGTH_LONG).show();
		// Removing from the backing list and notifying makes the row disappear and shifts later
		// positions down, which is why getView resets the tags.
		data.remove(position);
		notifyDataSetChanged();
	}

	private void renameGroup(View v)
	{
		int currentPosition = Integer.parseInt(v.getTag().toString());
		showRenameGroupDialog(currentPosition);
	}

	private void showRenameGroupDialog(final int pos)
	{
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(getContext().getString(R.string.rename_group_action));
		alertDialog.setMessage(getContext().getString(R.string.new_group_name_message));

		final EditText input = new EditText(context);
		alertDialog.setView(input);

		alertDialog.setPositiveButton(getContext().getString(R.string.ok_action),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveNewGroupName(input.getText().toString(),pos);
			}
		});

		alertDialog.setNegativeButton(getContext().getString(R.string.cancel_action),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = alertDialog.create();
		// Shows the keyboard as soon as the dialog opens, so the user can type into the EditText
		// at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void saveNewGroupName(String input,int position)
	{
		// Leading and trailing spaces are dropped, e.g. "  Kitchen " becomes "Kitchen". An input
		// that is empty after trimming closes the dialog with no change and no message.
		String modifiedInput = input.trim();
		if (!modifiedInput.isEmpty())
		{
			// The check scans the in-memory list, including the group being renamed, so entering
			// its current name reports it as already existing.
			if(!groupAlreadyExists(modifiedInput))
			{
				DatabaseHandler handler = new DatabaseHandler(getContext());
				EldeFenGroup group = data.get(position);
				// The group object is changed in place, so the list shows the new name after
				// notifyDataSetChanged without re-reading the database.
				group.setName(modifiedInput);
				handler.updateGroup(group);
				handler.close();

				notifyDataSetChanged();

				Toast.makeText(getContext(), getContext().getString(R.string.group_changed_message), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getContext(), getContext().getString(R.string.group_already_exist_message), Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean groupAlreadyExists(String newGroupName)
	{
		// The comparison is exact and case-sensitive, so "kitchen" and "Kitchen" count as
		// different names.
		for(EldeFenGroup currentGroup : data)
		{
			if(currentGroup.getName().equals(newGroupName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * View holder cached in each row's tag, so findViewById runs once per inflated row.
	 */
	static class DeviceGroupsHolder
	{
		TextView groupNameTextView;
		TextView countOfDevicesTextView;
		ImageButton deleteGroupImageButton;
		ImageButton renameGroupImageButton;
	}
}
