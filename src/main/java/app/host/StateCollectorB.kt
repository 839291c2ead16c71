package app.host

import Q7.N_2
import app.lifecycle.fragment.FlowCollectorAdapter14
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class StateCollectorB(
    private val state: N_2<Any?>,
    private val callback: Function2<Any?, Continuation<Unit>, Any?>
) {
    /**
     * Suspends while state is collected; values reach callback through FlowCollectorAdapter14.
     */
    suspend fun invoke(scope: CoroutineScope) {
        state.collect(FlowCollectorAdapter14(callback))
    }
}
