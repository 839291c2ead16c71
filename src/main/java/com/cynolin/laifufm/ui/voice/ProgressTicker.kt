/*
 * Calls manager.refreshProgress immediately and then once per second until the coroutine is
 * cancelled.
 */
package com.cynolin.laifufm.ui.voice

import kotlinx.coroutines.delay

private class ProgressTicker(private val manager: LfExoPlayerManager) {
    suspend fun run() {
        while (true) {
            manager.refreshProgress()
            delay(1000)
        }
    }
}
