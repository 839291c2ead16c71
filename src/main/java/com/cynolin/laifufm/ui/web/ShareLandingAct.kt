/*
 * Hosts one fragment chosen by the type of the launch parameters: AlbumLp gets an album fragment
 * and SearchLp gets a search fragment. DeepLinkRouter starts this activity for album links.
 */
package com.cynolin.laifufm.ui.web

import app.album.AlbumFrag
import androidx.fragment.app.Fragment
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.search.SearchLp
import com.github.dravedor.utils.ui.SingleFragmentActivity
import app.lifecycle.fragment.ActivityUtils
import app.home.SearchFrag

class ShareLandingAct : SingleFragmentActivity() {
    override fun createInitialFragment(): Fragment {
        val lp = ActivityUtils.getLaunchParams(this)
        return when (lp) {
            is AlbumLp -> ActivityUtils.createFragment(::AlbumFrag, lp)
            is SearchLp -> ActivityUtils.createFragment(::SearchFrag, lp)
            else -> TODO()
        }
    }
}
