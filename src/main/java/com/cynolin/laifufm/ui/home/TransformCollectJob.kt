/*
 * Requests a pager transform for each value of the view model's transform flow. collectLatest
 * cancels an unfinished request when a newer value arrives.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class TransformCollectJob(
    private val homeFragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        homeFragment.viewModel.state.transformFlow.collectLatest {
            TransformRequestJob(homeFragment).invoke(it)
        }
    }
}
