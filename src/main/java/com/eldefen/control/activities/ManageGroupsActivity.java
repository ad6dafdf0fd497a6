/*
 * Lists the stored device groups and lets the user add new ones. onCreate loads the groups once
 * into mEldeFenGroups, which backs the list adapter. The add_new_group menu item opens a text
 * dialog whose OK button passes the entry to saveNewGroup. saveNewGroup rejects blank input and
 * names the database already has, inserts the new group, and refills the same list before
 * notifying the adapter. Each database use opens a DatabaseHandler and closes it again when done.
 */
package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.adapters.ManageGroupsAdapter;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;

import java.util.List;

public class ManageGroupsActivity extends AppCompatActivity {

    /**
     * Passed to the adapter in onCreate; saveNewGroup refills this same list object instead of
     * replacing it, then notifies the adapter.
     */
    private List<EldeFenGroup> mEldeFenGroups;
    private ManageGroupsAdapter mManageGroupsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_groups);

        DatabaseHandler dbHandler = new DatabaseHandler(this);
        mEldeFenGroups = dbHandler.getAllGroups();
        dbHandler.close();

        mManageGroupsAdapter = new ManageGroupsAdapter(this,
                R.layout.listitem_groups, mEldeFenGroups);

        TextView emptyMessageView =
                (TextView) findViewById(R.id.textView_listEmptyMessage);
        ListView listView = (ListView) findViewById(R.id.listView_deviceGroups);
        // The empty-message view is shown in place of the list while there are no groups.
        listView.setEmptyView(emptyMessageView);

        listView.setAdapter(mManageGroupsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage_groups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_new_group) {
            showAddNewGroupDialog();
        }

        // The base result is returned even when the add item was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void showAddNewGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_group_title));
        builder.setMessage(getString(R.string.name_of_the_new_group_message));

        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        saveNewGroup(input.getText().toString());
                    }
                });

        // The cancel button only closes the dialog.
        builder.setNegativeButton("Abbrechen",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open together with the dialog, so the user can type the
        // name at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void saveNewGroup(String groupString) {
        // Input is trimmed first, so a name of only spaces counts as empty and is ignored without
        // any message.
        groupString = groupString.trim();

        if (!groupString.isEmpty()) {
            DatabaseHandler dbHandler = new DatabaseHandler(this);

            // Duplicates are checked against the database, not the on-screen list; trying to add a
            // name that already exists shows a message and inserts nothing.
            if (dbHandler.existGroup(groupString)) {
                Toast.makeText(this,
                        getString(R.string.group_already_exist_message),
                        Toast.LENGTH_LONG).show();
            } else {
                EldeFenGroup deviceGroup = new EldeFenGroup(groupString);
                dbHandler.addGroup(deviceGroup);

                // The list is reloaded from the database after the insert, so it matches the
                // database's order and content.
                mEldeFenGroups.clear();
                mEldeFenGroups.addAll(dbHandler.getAllGroups());
                mManageGroupsAdapter.notifyDataSetChanged();

                String successMessage = String.format(getString(
                                R.string.group_x_was_saved_message), groupString);

                Toast.makeText(this, successMessage,
                        Toast.LENGTH_LONG).show();
            }

            // Closed in both the duplicate and the insert branch.
            dbHandler.close();
        }
    }

    /**
     * Linear scan of the in-memory list with an exact, case-sensitive name comparison.
     */
    private boolean groupAlreadyExists(String groupName) {
        for (EldeFenGroup deviceGroup : mEldeFenGroups) {
            if (deviceGroup.getName().equals(groupName)) {
                return true;
            }
        }
        return false;
    }

}
