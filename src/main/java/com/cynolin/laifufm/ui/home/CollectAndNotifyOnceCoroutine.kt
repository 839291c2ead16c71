/*
 * Coroutine body that collects a StateFlow through FlowCollectorAdapter24 and forwards every
 * delivered value to block.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter24
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.Continuation

/** 收集状态流并把每个值交给 [block]. */
internal class CollectAndNotifyOnceCoroutine(
    private val state: StateFlow<Any?>,
    private val block: Function2<Any?, Continuation<Unit>, Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This collection never ends on its own; it keeps delivering values until the surrounding
        // coroutine is cancelled.
        state.collect(FlowCollectorAdapter24(block))
    }
}
