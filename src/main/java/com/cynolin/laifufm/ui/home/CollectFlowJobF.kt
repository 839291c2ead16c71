/*
 * Suspends while collecting the held flow into a FlowCollectorAdapter22 built around the stored
 * two-argument block, so values reach the block only through that adapter.
 */
package com.cynolin.laifufm.ui.home

import Q7.D_2
import app.lifecycle.fragment.FlowCollectorAdapter22
import kotlinx.coroutines.CoroutineScope

class CollectFlowJobF(
    private val flow: D_2<*>,
    private val block: Function2<Any?, Any?, Any?>
) {
    suspend fun invoke(parentScope: CoroutineScope) {
        flow.collect(FlowCollectorAdapter22(block))
    }
}
