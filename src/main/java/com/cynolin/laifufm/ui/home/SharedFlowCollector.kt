/*
 * Feeds every value of a shared flow to collectAction through a FlowActionCollector. SharedFlow
 * collection never completes, so the call ends only by cancellation or an exception.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowActionCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

internal class SharedFlowCollector(
    private val flow: SharedFlow<Any?>,
    private val collectAction: suspend (Any?) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        flow.collect(FlowActionCollector(collectAction))
    }
}
