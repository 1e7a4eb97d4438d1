package com.norretro.modulation.fragment;

import android.app.Fragment;

/**
 * Base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /** The query field that names this page in its list URL; none by default. */
    public String getPageField() {
        return null;
    }
}
