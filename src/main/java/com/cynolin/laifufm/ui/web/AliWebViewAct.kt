package com.cynolin.laifufm.ui.web

import androidx.fragment.app.Fragment
import com.github.dravedor.utils.ui.FragmentContainerActivity
import fragment.withLaunchParams

class AliWebViewAct : FragmentContainerActivity() {
    override fun createInitialFragment(): Fragment {
        // The extras read here are the ones WebLp.launch writes, so the new-year flag survives the
        // trip and picks the fragment.
        val lp = WebLp.fromIntent(intent)
        return lp.getFragmentFactory().withLaunchParams(lp)
    }
}
