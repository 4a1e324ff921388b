package com.obnomex.epaper.base;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.MainActivity;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /** The menu's navigation that shows this fragment. */
    public NavigationFragment getNavigationFragment() {
        return (NavigationFragment) getParentFragment();
    }
}
