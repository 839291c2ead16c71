/*
 * Moves the home pager to a requested recommend index after a 200 ms delay. If the page already
 * shows the target program, it only reselects the page when the player holds another program.
 * Otherwise it scrolls there, using lastPageId to find the previously shown program in the list.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class HomeRecommendIndexCollector(
    private val homeFragment: HomeFragment
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        // 延迟200毫秒
        delay(200)
        // 获取 index 对应的稿子
        val targetProgramId = homeFragment.viewModel.state.recommendList.value.getOrNull(index)?.programId
        // 处理假滑动
        if (homeFragment.binding2.pager.isFakeDragging) {
            // Ends any fake drag first, so that reading currentItem and the scroll below are not
            // mixed with a drag in progress.
            homeFragment.binding2.pager.endFakeDrag()
        }
        // 获取当前页的稿子
        val currentPage = homeFragment.binding2.pager.currentItem
        val currentList = HomeFragment.getAdapter(homeFragment).currentList
        val currentRecommend = currentList.getOrNull(currentPage)
        // index 即当前页，且当前页稿子与 index 对应的稿子相同
        if (index == currentPage && targetProgramId == currentRecommend?.programId) {
            val appRecommend = LfExoPlayerManager.getOrCreate().currentItem?.recommend
            // 播放器中的稿子不同时重新选中当前页
            if (targetProgramId != appRecommend?.programId) {
                currentRecommend?.let {
                    homeFragment.onPageSelected2(index, it)
                }
            }
            return
        }
        // 上次页面稿子所在的位置
        var backIndex = -1
        homeFragment.viewModel.state.recommendList.value.let {
            for ((i ,r) in it.withIndex()) {
                if (r.programId == homeFragment.lastPageId) {
                    backIndex = i
                    break
                }
            }
        }
        // The pager is at the same position but shows a different program, so it jumps without
        // animation to backIndex first. That makes the animated move to index a real page change:
        // for index 2 and backIndex 5, it jumps to 5, then scrolls to 2.
        if (index == currentPage) {
            if (backIndex >= 0 && index != backIndex) {
                homeFragment.binding2.pager.setCurrentItem(backIndex, false)
            }
        }
        homeFragment.binding2.pager.setCurrentItem(index, true)
    }
}
