/*
 * Forwards each received position to the home fragment adapter's scheduleHighlight with false.
 */
package com.cynolin.laifufm.ui.home

class SeekPositionAction(private val fragment: HomeFragment) {
    suspend fun invokeWithPosition(it: Long) {
        HomeFragment.getAdapter(fragment).scheduleHighlight(it, false)
    }
}
