/*
 * Collects a boolean flow and hides the fragment's host names each time false arrives; true values
 * are ignored.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.flow.FlowCollector

/** 值为 false 时隐藏主播名字. */
internal class BooleanFlagCollector(
    private val fragment: HomeFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val isPlaying = value
        if (!isPlaying) {
            // The static helper takes the fragment explicitly, because this collector holds the
            // fragment reference rather than being inside it.
            HomeFragment.hideHostNamesStatic(fragment)
        }
    }
}
