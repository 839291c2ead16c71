/*
 * Navigates for a fragment: back goes to the delegate, finish goes to FragmentFinisher, and
 * dialogs show on the parent manager. Other fragments go to the fragment's own container if it is
 * a FragmentHost, and to the delegate otherwise.
 */
package com.github.dravedor.utils.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.FragmentFinisher
import app.theme.ThemeProvider
import com.github.dravedor.utils.ext.LaunchParams
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FragmentNavigator(
    private val fragment: Fragment,
    private val delegate: Navigator = ActivityHost(fragment.requireActivity())
) : Navigator {

    override fun peBackPressed(u: Unit) = delegate.peBackPressed(u)
    override fun peFinish(u: Unit) = FragmentFinisher.finish(fragment)

    override fun peNavigate(lp: LaunchParams, startFrag: (Fragment) -> Unit) {
        // When the LaunchParams resolve to no fragment, nothing is shown.
        val frag = ThemeProvider.navigator.getFragmentFrom(lp, fragment) ?: return
        if (frag is DialogFragment) frag.show(fragment.parentFragmentManager, frag.tag) else startFrag(frag)
    }

    override fun <T> bindFlow(flow: Flow<T>, cb: (T) -> Unit) {
        // Collects in the view lifecycle scope, so collection stops when the view is destroyed;
        // calling this before the view exists throws.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            flow.collect { cb(it) }
        }
    }

    override fun peStartFrag(frag: Fragment) {
        if (fragment is FragmentHost) {
            fragment.showFragment(frag)
        } else {
            delegate.peStartFrag(frag)
        }
    }
}
