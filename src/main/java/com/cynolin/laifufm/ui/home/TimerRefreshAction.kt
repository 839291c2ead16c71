/*
 * On each Unit signal, refreshes the view model's timer with the fragment unless checkInactive
 * reports true.
 */
package com.cynolin.laifufm.ui.home

class TimerRefreshAction(private val fragment: HomeFragment) {
    suspend fun invokeWithUnit(it: Unit) {
        if (HomeFragment.checkInactive(fragment)) return
        fragment.viewModel.timer.refresh(fragment)
    }
}
