/*
 * Coroutine body that collects a StateFlow and wraps block in FlowCollectorAdapter24 so each state
 * value reaches it.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter24
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.Continuation

/** 收集状态流并把每个值交给 [block]. */
internal class CollectAndNotifyCoroutine(
    private val state: StateFlow<Any?>,
    private val block: Function2<Any?, Continuation<Unit>, Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Collecting a StateFlow never completes normally, so this suspends until the launching
        // scope is cancelled; equal consecutive values are conflated.
        state.collect(FlowCollectorAdapter24(block))
    }
}
