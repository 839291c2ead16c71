/*
 * Adapts a FragmentActivity to the Navigator interface. A navigation request is turned into a
 * fragment by the theme provider's navigator. Dialogs are shown through the activity's fragment
 * manager, and flows are collected in the activity's lifecycle scope. Finish and back requests end
 * the activity.
 */
package com.github.dravedor.utils.ui

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.finishActivity
import app.theme.ThemeProvider
import com.github.dravedor.utils.ext.LaunchParams
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Navigation host for Fragment-containing Host
 */
class ActivityHost(val act: FragmentActivity) : Navigator {

    override fun peNavigate(lp: LaunchParams, startFrag: (Fragment) -> Unit) {
        val frag = ThemeProvider.navigator.getFragment(lp, act) ?: return
        // A DialogFragment is shown over the activity under its own tag; any other fragment goes
        // to startFrag, for example peStartFrag.
        when (frag) {
            is DialogFragment -> frag.show(act.supportFragmentManager, frag.tag)
            else -> startFrag(frag)
        }
    }

    override fun <T> bindFlow(flow: Flow<T>, cb: (T) -> Unit) {
        // Collection runs until the activity's lifecycle scope is cancelled on destroy, and cb
        // runs for every emitted value.
        act.lifecycleScope.launch { flow.collect { cb(it) } }
    }

    /**
     * A FragmentHost shows the fragment in its container; any other activity adds it over its
     * content.
     */
    override fun peStartFrag(frag: Fragment) {
        (act as? FragmentHost)?.showFragment(frag) ?: act.supportFragmentManager.addFragment(frag, android.R.id.content)
    }

    override fun peFinish(u: Unit) {
        act.finishActivity()
    }

    override fun peBackPressed(u: Unit) {
        // Waits for any return transition to finish before closing, instead of closing at once.
        act.finishAfterTransition()
    }
}
