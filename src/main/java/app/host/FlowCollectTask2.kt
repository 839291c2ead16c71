/*
 * Passes every shared-flow emission to the callback through FlowCollectorAdapter15; collection
 * only ends by cancellation.
 */
package app.host

import app.lifecycle.fragment.FlowCollectorAdapter15
import kotlinx.coroutines.flow.SharedFlow

class FlowCollectTask2(
	private val flow: SharedFlow<Any?>,
	private val callback: Function2<Any?, Any?, Any?>
) {
	suspend fun run(): Nothing = flow.collect(FlowCollectorAdapter15(callback))
}
