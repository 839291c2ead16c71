/*
 * Passes a mutable state flow's current value, then every change, to collectAction through a
 * FlowActionCollector. StateFlow skips any value equal to the previous one.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowActionCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class StateFlowSinkJob(
    private val flow: MutableStateFlow<Any?>,
    private val collectAction: suspend (Any?) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        flow.collect(FlowActionCollector(collectAction))
    }
}
