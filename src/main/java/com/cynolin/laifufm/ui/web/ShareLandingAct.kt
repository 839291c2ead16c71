package com.cynolin.laifufm.ui.web

import app.album.AlbumFrag
import androidx.fragment.app.Fragment
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.search.SearchLp
import com.github.dravedor.utils.ui.SingleFragmentActivity
import fragment.getLaunchParams
import fragment.withLaunchParams
import app.home.SearchFragment

class ShareLandingAct : SingleFragmentActivity() {
    override fun createInitialFragment(): Fragment {
        // The fragment is chosen by the launch-params type; DeepLinkRouter opens this screen with
        // an AlbumLp.
        val lp = getLaunchParams()
        return when (lp) {
            is AlbumLp -> (::AlbumFrag).withLaunchParams(lp)
            is SearchLp -> (::SearchFragment).withLaunchParams(lp)
            else -> TODO()
        }
    }
}
