/*
 * Feeds callback the state flow's current value first, then every change, through
 * FlowCollectorAdapter14. Collection never finishes on its own, so invoke returns only on
 * cancellation.
 */
package app.host

import kotlinx.coroutines.flow.StateFlow
import app.lifecycle.fragment.FlowCollectorAdapter14
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class StateCollectorC(
    private val state: StateFlow<Any?>,
    private val callback: Function2<Any?, Continuation<Unit>, Any?>
) {
    suspend fun invoke(scope: CoroutineScope) {
        state.collect(FlowCollectorAdapter14(callback))
    }
}
