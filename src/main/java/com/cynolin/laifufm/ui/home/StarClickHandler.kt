/*
 * Click callback that passes the tapped recommendation to the fragment's star handler.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.util.HomeRecommend

internal class StarClickHandler(
    private val fragment: HomeFragment,
) : Function1<HomeRecommend, Unit> {
    override fun invoke(p1: HomeRecommend) {
        val recommend = p1
        // Delegates to the static helper with the fragment that was captured at construction.
        HomeFragment.onClickStarStatic(fragment, recommend)
    }
}
