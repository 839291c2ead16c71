/*
 * Hosts a single web fragment by rebuilding WebLp from the launching intent and letting it choose
 * the plain or New Year fragment.
 */
package com.cynolin.laifufm.ui.web

import androidx.fragment.app.Fragment
import app.lifecycle.fragment.ActivityUtils
import com.github.dravedor.utils.ui.SingleFragmentActivity

class AliWebViewAct : SingleFragmentActivity() {
    override fun createInitialFragment(): Fragment {
        val lp = WebLp.fromIntent(intent)
        return ActivityUtils.createFragment(lp.getFragmentFactory(), lp)
    }
}
