/*
 * Coroutine body that watches the player manager's isPlayingFlow and sends every value to a
 * BooleanFlagCollector bound to the fragment.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.CoroutineScope

internal class CollectBooleanFlowCoroutine(
    private val manager: LfExoPlayerManager,
    private val fragment: HomeFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends for as long as the scope lives, because the collection does not finish by
        // itself.
        manager.isPlayingFlow.collect(BooleanFlagCollector(fragment))
    }
}
