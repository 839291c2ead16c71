/*
 * Passes each value a shared flow emits to the action, suspending until cancelled.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter24
import kotlinx.coroutines.flow.SharedFlow

suspend fun <T> channelFlowForwarder(flow: SharedFlow<T>, action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
