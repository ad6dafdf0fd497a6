/*
 * Shows a loading spinner and, half a second after its view is created, asks the activity to open
 * the fragment named by the "LoadFragmentTag" argument. It passes the "LoadFragmentBundle"
 * argument on to that fragment. This gives a short pause screen before the target screen appears.
 */
package com.eldefen.control.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldefen.control.R;

public class WaitFragment extends Fragment {

    private static final String TAG = "ExperteCodeFragment";

    private IMainActivity mIMainActivity;

    private View mView;
    ContentLoadingProgressBar contentLoadingProgressBar;
    private String LoadFragmentTag;
    private Bundle LoadFragmentBundle;

    public WaitFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mArguments = getArguments();
        // Without arguments, both fields stay null and are passed on as null.
        if (mArguments != null ) {
        LoadFragmentTag = mArguments.getString("LoadFragmentTag");
        LoadFragmentBundle = mArguments.getBundle("LoadFragmentBundle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_wait, container, false);
        contentLoadingProgressBar = mView.findViewById(R.id.ContentLoadingProgressBar);
        contentLoadingProgressBar.show();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting to the main looper runs the switch on the UI thread 500 ms later, after the
        // spinner has had time to appear.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mIMainActivity.inflateFragment(LoadFragmentTag, LoadFragmentBundle);
            }
        }, 500);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }
}
