/*
 * Suspends until playlistManager.endFlow() emits once and discards that value. If the flow
 * completes without emitting, first() throws NoSuchElementException.
 */
package com.cynolin.laifufm.ui.voice

import kotlinx.coroutines.flow.first

internal class MiniAudioAwaiter(private val manager: LfExoPlayerManager) {
    suspend fun run() {
        val playlist = manager.playlistManager.endFlow()
        playlist.first()
    }
}
