/*
 * Shows a stack of child fragments in a FrameLayout it creates. pushFragment replaces the shown
 * child and records the step on the child back stack, so that popFragment, or popping the whole
 * stack, goes back.
 */
package com.obnomex.epaper.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.R;

/**
 * A stack of fragments, as the menu shows them.
 */
public class NavigationFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // replace() looks the container up by this id, so the view must carry it.
        view.setId(R.id.navigation_content);
        return view;
    }

    public void pushFragment(Fragment fragment) {
        // commit() is asynchronous, so the new fragment is not yet attached when this method
        // returns.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void popFragment() {
        getChildFragmentManager().popBackStack();
    }
}
