/*
 * Reports progress for manager.currentItem every 10 s, with the first report 10 s after start. It
 * loops until the coroutine is cancelled at a delay.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.ClickReporter
import kotlinx.coroutines.delay

private class PeriodicRefresher(private val manager: LfExoPlayerManager) {
    suspend fun run() {
        delay(10_000)
        while (true) {
            // currentItem is read on each pass, so a switched item is picked up on the next
            // report.
            ClickReporter.reportProgress(manager.currentItem)
            delay(10_000)
        }
    }
}
