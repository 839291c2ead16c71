/*
 * Collects the shared flow without end, and FlowCollectorAdapter15 hands each value to the
 * callback.
 */
package app.host

import app.lifecycle.fragment.FlowCollectorAdapter15
import kotlinx.coroutines.flow.SharedFlow

class FlowCollectTask3(
	private val flow: SharedFlow<Any?>,
	private val callback: Function2<Any?, Any?, Any?>
) {
	suspend fun run(): Nothing = flow.collect(FlowCollectorAdapter15(callback))
}
