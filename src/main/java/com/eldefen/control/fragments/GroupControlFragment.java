/*
 * Lists the device groups passed in the arguments' "GroupList" and opens DeviceControlFragment for
 * the group tapped. Creating the view stops any Bluetooth scan, resets the menu and fills the
 * list. With no groups, an empty-list message is shown instead.
 */
package com.eldefen.control.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceGroupAdapter;
import com.eldefen.control.data.EldeFenGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupControlFragment extends Fragment {

    private static final String TAG = "GroupControlFragment";

    private IMainActivity mIMainActivity;

    private ListView mGroupListView;
    private View mListEmptyMessage;
    /**
     * The click listener looks up groups here by position, so its order must match the order of
     * the names shown.
     */
    private ArrayList<EldeFenGroup> mEldeFenGroups;
    private DeviceGroupAdapter mAdapter;


    public GroupControlFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mArguments = getArguments();
        if ((mArguments != null) && (!mArguments.isEmpty())) {
            mEldeFenGroups = mArguments.getParcelableArrayList("GroupList");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: started");

        View rootView = inflater.inflate(R.layout.activity_manage_groups, container, false);

        getActivity().setTitle(getString(R.string.app_name));
        // Stops any running scan when the group screen is shown.
        mIMainActivity.ble_scan(false,true);
        mIMainActivity.setMenuDefault();

        mGroupListView = (ListView) rootView.findViewById(R.id.listView_deviceGroups);
        mListEmptyMessage = rootView.findViewById(R.id.textView_listEmptyMessage);
        setGroupListView();

        return rootView;
    }

    /**
     * Lists the groups that the arguments' "GroupList" holds; MainActivity puts the database's
     * groups there again when it comes back.
     */
    public void setGroupListView() {
        // Reads the arguments again on every call instead of using the value from onCreate, so a
        // refresh shows the current "GroupList".
        mEldeFenGroups = getArguments() != null ? getArguments().getParcelableArrayList("GroupList") : null;
        List<String> groupNameList = new ArrayList<>();

        // A missing list and an empty list both lead to the empty message.
        if (mEldeFenGroups != null && mEldeFenGroups.size() > 0) {
            mListEmptyMessage.setVisibility(View.GONE);
            mGroupListView.setVisibility(View.VISIBLE);

            for (EldeFenGroup eldeFenGroup : mEldeFenGroups) {
                groupNameList.add(eldeFenGroup.getName());
            }

            // Shows names only; a row's position equals its group's index in mEldeFenGroups
            // because the names were added in the same order.
            ArrayAdapter adapter = new ArrayAdapter<>(mGroupListView.getContext(), android.R.layout.simple_list_item_1, groupNameList);
            mGroupListView.setAdapter(adapter);
            mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Bundle mArguments = new Bundle();
                    // Only the group's id and name are passed on to the control screen.
                    mArguments.putLong("GroupID", mEldeFenGroups.get(position).getId());
                    mArguments.putString("GroupName", mEldeFenGroups.get(position).getName());
                    mIMainActivity.inflateFragment("DeviceControlFragment", mArguments);
                }
            });
        } else {
            mListEmptyMessage.setVisibility(View.VISIBLE);
            mGroupListView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }
}
