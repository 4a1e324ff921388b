package com.obnomex.pdf.engine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the PDF renderer, which is not rebuilt here: draws a page as a plain white page
 * with its number.
 */
public class PlainPageFragment extends PageFragment {

    public static final String ARG_PAGE = "page";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView v = new TextView(getContext());
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.WHITE);
        v.setTextColor(Color.BLACK);
        v.setTextSize(48);
        v.setText(String.valueOf(getArguments().getInt(ARG_PAGE) + 1));
        return v;
    }
}
