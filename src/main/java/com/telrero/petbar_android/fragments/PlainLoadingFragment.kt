/*
 * Inflates a loading layout and, each time its view is created, registers an empty back callback
 * through the FragmentNavigationHost helper.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.R
import com.telrero.petbar_android.traits.FragmentNavigationHost

/**
 * Shows a plain loading layout.
 */
class PlainLoadingFragment : Fragment(), FragmentNavigationHost {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Register a back callback that does nothing.
        registerBackCallback(this) { }
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to container.
        return inflater.inflate(R.layout.fragment_plain_loading, container, false)
    }
}
