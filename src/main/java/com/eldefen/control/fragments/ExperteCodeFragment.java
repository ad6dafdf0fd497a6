/*
 * Asks for an expert PIN and turns it into an expert level stored in Global. A correct PIN stores
 * its level, saves it through the activity and returns to the main screen. A wrong one resets the
 * level to 0, clears the field and also saves.
 */
package com.eldefen.control.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.eldefen.control.R;
import com.eldefen.control.models.Global;

public class ExperteCodeFragment extends Fragment {
    private static final String TAG = "ExperteCodeFragment";

    private IMainActivity mIMainActivity;

    private View mView;
    private EditText mPinEditText;
    private Button mPinCheckButton;

    public ExperteCodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIMainActivity.setToolbarTitle(getString(R.string.menue_Expert));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_experte_code, container, false);
        mPinEditText = mView.findViewById(R.id.pin_edittext);
        mPinCheckButton = mView.findViewById(R.id.pin_checkBTN);
        mPinCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // A result of 0 means no match, because every listed PIN maps to a non-zero score.
               int ExpertValue =  PIN_check(mPinEditText.getText().toString());
                if (ExpertValue != 0) {
                    Global.getInstance().ExpertValue = ExpertValue;
                    Snackbar.make(mView,"PIN is correct", Snackbar.LENGTH_LONG).show();
                    mIMainActivity.ExpertValue_save();
                    mIMainActivity.setMainFragment();
                } else {
                    Snackbar.make(mView,"wrong PIN", Snackbar.LENGTH_LONG).show();
                    // The level is reset to 0 and then saved, so a wrong entry also removes any
                    // expert level granted earlier.
                    Global.getInstance().ExpertValue = 0;
                    mPinEditText.setText("");
                    mIMainActivity.ExpertValue_save();

                }
            }
        });
        return mView;
    }

    /**
     * Maps each of four fixed six-character PINs to its own score; any other input gives 0, e.g.
     * "123142" gives 38 and "12314" gives 0.
     */
    private int PIN_check (String pin) {
        // Değerleri desimal olarak
        int[] Score = new int[]{15,38,55,69};
        int Value = 0;
        if (pin.length() == 6){
        switch (pin) {
            case "111113" : // 0x0F
                Value = Score[0];break;
            case "123142" : // 0x26
                Value = Score[1];break;
            case "265421" : // 0x37
                Value = Score[2];break;
            case "521393" : // 0x45
                Value = Score[3];break;
        }}
        return Value;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }
}
