/*
 * Lets an implementer show fragments in its own container through addFragment with its default
 * settings.
 */
package com.github.dravedor.utils.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

interface FragmentHost {
    val hostFragmentManager: FragmentManager
    val containerId: Int
    fun showFragment(frag: Fragment) = hostFragmentManager.addFragment(frag, containerId)
}
