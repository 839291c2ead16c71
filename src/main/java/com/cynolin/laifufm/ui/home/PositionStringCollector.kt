/*
 * Forwards each (position, entry) pair to the view model state so the album cover for that
 * position is updated.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class PositionStringCollector(
    private val fragment: HomeFragment,
) : FlowCollector<Pair<Long, String>> {
    override suspend fun emit(value: Pair<Long, String>) {
        val (position, entry) = value
        // The Long position and String entry pass through unchanged.
        fragment.viewModel.state.updateAlbumCover(position, entry)
    }
}
