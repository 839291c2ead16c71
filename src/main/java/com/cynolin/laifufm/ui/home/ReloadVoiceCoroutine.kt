/*
 * Coroutine body that pauses the player manager and returns whatever pausePlayback returns.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.CoroutineScope

internal class ReloadVoiceCoroutine(
    private val manager: LfExoPlayerManager,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Returns the result of pausePlayback unchanged to the caller awaiting this body.
        return manager.pausePlayback()
    }
}
