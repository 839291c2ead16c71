/*
 * Coroutine body that collects a SharedFlow through FlowCollectorAdapter23, handing each emitted
 * value to block until cancelled.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.FlowCollectorAdapter23
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlin.coroutines.Continuation

/** 收集共享流并把每个值交给 [block]. */
internal class FlowCollectCoroutine(
    private val flow: SharedFlow<Any?>,
    private val block: Function2<Any?, Continuation<Unit>, Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // SharedFlow collection never completes normally, and values emitted before subscribing
        // arrive only if the flow replays them.
        flow.collect(FlowCollectorAdapter23(block))
    }
}
