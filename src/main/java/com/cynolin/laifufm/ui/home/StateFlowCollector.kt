/*
 * Feeds a mutable state flow's current value, then each later change, to collectAction through a
 * FlowActionCollector, and suspends until the collecting coroutine is cancelled.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowActionCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class StateFlowCollector(
    private val flow: MutableStateFlow<Any?>,
    private val collectAction: suspend (Any?) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        flow.collect(FlowActionCollector(collectAction))
    }
}
