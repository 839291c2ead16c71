/*
 * Passes each collected recommendation to the view model's player state as the current one, and
 * drops values while the fragment is inactive.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.util.HomeRecommend
import kotlinx.coroutines.flow.FlowCollector

internal class HomeRecommendCollector(
    private val homeFragment: HomeFragment
) : FlowCollector<HomeRecommend> {
    override suspend fun emit(value: HomeRecommend) {
        if (homeFragment.checkInactive()) return
        homeFragment.viewModel.state.player.setCurrentRecommend(value)
    }
}
