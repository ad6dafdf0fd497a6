/*
 * Adapts an array of extendedSpinnerItem to a spinner with two looks. The closed spinner shows
 * only the main text from custom_spinner_closed. Each drop-down entry uses custom_spinner and adds
 * a column of sub texts, a single sub text, or nothing. Both paths inflate a fresh view on every
 * call and never reuse the convert view.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.data.extendedSpinnerItem;

public class spinner_adapter extends ArrayAdapter<extendedSpinnerItem> {

    private extendedSpinnerItem[] Objects;
    Context context;
    /**
     * The context must be an Activity because both view methods cast it to get the layout
     * inflater.
     */
    public spinner_adapter(Context context, int textViewResourceId,
                           extendedSpinnerItem[] objects) {
        super(context, textViewResourceId, objects);
        this.Objects=objects;
        this.context=context;

    }
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }
    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View mySpinner = inflater.inflate(R.layout.custom_spinner_closed, prnt, false);
        TextView main_text = (TextView) mySpinner
                .findViewById(R.id.text_main_seen);
        main_text.setText(Objects[pos].getMainText());

        return mySpinner;

    }

    public View getCustomView(int position, View cnvtView, ViewGroup prnt) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View mySpinner = inflater.inflate(R.layout.custom_spinner, prnt, false);
        TextView main_text = (TextView) mySpinner
                .findViewById(R.id.text_main_seen);
        main_text.setText(Objects[position].getMainText());

        // A table item hides the single sub-text view, shows the linear layout and adds one new
        // TextView per string, e.g. three strings give three stacked lines.
        if (Objects[position].isSupTextTable()) {
            TextView subSpinner = (TextView) mySpinner.findViewById(R.id.sub_text_seen);
            subSpinner.setVisibility(View.GONE);
            LinearLayout LinLayout = (LinearLayout) mySpinner.findViewById(R.id.sub_linear_layout);
            LinLayout.setVisibility(View.VISIBLE);
            String[] TableStr = Objects[position].getSupTextTable();
            for (String X : TableStr) {
                // These TextViews are created with the context from MainActivity.getContext, not
                // with the adapter's own context.
                TextView TmpView = new TextView(MainActivity.getContext());
                TmpView.setText(X);
                LinLayout.addView(TmpView);
            }
        }
        else
        {
            // Without a table, a null sub text hides its view, so the entry shows only the main
            // line.
            if(Objects[position].getSupText() != null)
            {
                TextView sub_text = (TextView) mySpinner
                        .findViewById(R.id.sub_text_seen);
                sub_text.setText(Objects[position].getSupText());
            }
            else
            {
                TextView sub_text = (TextView) mySpinner
                        .findViewById(R.id.sub_text_seen);
                sub_text.setVisibility(View.GONE);
            }

        }
        return mySpinner;
    }
}
