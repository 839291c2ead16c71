/*
 * Suspends while collecting the held N_2 flow into a FlowCollectorAdapter26 built around the
 * stored two-argument block, which then receives values through that adapter.
 */
package com.cynolin.laifufm.ui.home

import Q7.N_2
import app.lifecycle.fragment.FlowCollectorAdapter26
import kotlinx.coroutines.CoroutineScope

class CollectFlowToScope(
    private val flow: N_2<*>,
    private val block: Function2<Any?, Any?, Any?>
) {
    suspend fun invoke(flowBlockScope: CoroutineScope) {
        flow.collect(FlowCollectorAdapter26(block))
    }
}
