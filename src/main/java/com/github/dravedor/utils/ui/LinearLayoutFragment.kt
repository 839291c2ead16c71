package com.github.dravedor.utils.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Fragment that creates a [LinearLayout], adds a toolbar to it,
 * and lets the subclass add additional views via [setupLayout].
 */
abstract class LinearLayoutFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // setupView casts the root to LinearLayout, so the root type must stay.
        return createLinearLayout(inflater.context)
    }

    override fun setupView() {
        val layout = requireView() as LinearLayout
        // The toolbar is added first so it sits above the subclass content.
        binding?.addToolbarTo(layout)
        layout.setupLayout()
    }

    /** Subclass adds content views to the receiving LinearLayout. */
    abstract fun LinearLayout.setupLayout()
}
