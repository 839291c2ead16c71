package com.github.dravedor.utils.ui

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.dravedor.utils.ext.LaunchParams
import config.ThemeProvider
import helpers.finishActivity
import helpers.observeCollect
import kotlinx.coroutines.flow.SharedFlow

/**
 * Navigation host for Fragment-containing Host
 */
class ActivityHost(val act: FragmentActivity) : Navigator {

    override fun launch(lp: LaunchParams, startFrag: (Fragment) -> Unit) {
        // Null means getFragment has already launched an activity.
        val frag = ThemeProvider.navigator.getFragment(lp, act) ?: return
        // A DialogFragment is shown through the fragment manager instead of being passed to
        // startFrag.
        when (frag) {
            is DialogFragment -> frag.show(act.supportFragmentManager, frag.tag)
            else -> startFrag(frag)
        }
    }

    override fun bindFlow(flow: SharedFlow<Any?>, cb: (Any?) -> Unit) {
        act.observeCollect(flow, cb)
    }

    override fun showFragment(frag: Fragment) {
        (act as? FragmentHost)?.showFragment(frag) ?: super.showFragment(frag)
    }

    override fun closeActivity(u: Unit) {
        act.finishActivity()
    }

    override fun finishWithTransition(u: Unit) {
        // Runs the exit transition before finishing.
        act.finishAfterTransition()
    }
}
