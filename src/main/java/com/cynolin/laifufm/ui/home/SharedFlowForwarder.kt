/*
 * Runs the action on each shared value; returns only on cancellation or a throwing action.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter24
import kotlinx.coroutines.flow.SharedFlow

suspend fun <T> sharedFlowForwarder(flow: SharedFlow<T>, action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
