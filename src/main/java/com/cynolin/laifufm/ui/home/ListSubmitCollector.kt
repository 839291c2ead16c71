/*
 * Forwards each list emitted by the flow to the fragment's adapter as its new content.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.util.HomeRecommend
import kotlinx.coroutines.flow.FlowCollector

/** 把新列表提交给适配器. */
internal class ListSubmitCollector(
    private val fragment: HomeFragment,
) : FlowCollector<List<HomeRecommend>> {
    override suspend fun emit(value: List<HomeRecommend>) {
        val list = value
        // submitList replaces the adapter's displayed list with this one.
        HomeFragment.getAdapter(fragment).submitList(list)
    }
}
