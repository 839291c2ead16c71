/*
 * Forwards every value the shared flow emits to callback via FlowCollectorAdapter14. Since
 * SharedFlow collection never ends normally, only cancellation returns from invoke.
 */
package app.host

import kotlinx.coroutines.flow.SharedFlow
import app.lifecycle.fragment.FlowCollectorAdapter14
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class SharedCollectorC(
    private val flow: SharedFlow<Any?>,
    private val callback: Function2<Any?, Continuation<Unit>, Any?>
) {
    suspend fun invoke(scope: CoroutineScope) {
        flow.collect(FlowCollectorAdapter14(callback))
    }
}
