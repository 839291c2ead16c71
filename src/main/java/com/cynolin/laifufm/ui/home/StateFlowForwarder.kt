/*
 * Runs the action on the current state, then on each later change.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter24
import kotlinx.coroutines.flow.StateFlow

suspend fun <T> stateFlowForwarder(flow: StateFlow<T>, action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
