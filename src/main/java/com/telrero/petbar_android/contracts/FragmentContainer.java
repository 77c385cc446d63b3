package com.telrero.petbar_android.contracts;

import androidx.fragment.app.Fragment;

/**
 * The FragmentNavigator of the host activity that also lets a fragment take itself out of the
 * container.
 */
public interface FragmentContainer extends FragmentNavigator {

    /**
     * Removes the specified fragment from the container and the back stack.
     *
     * @param fragment The fragment
     */
    void removeFragment(Fragment fragment);
}
