/*
 * Sends each emission of a shared flow to a two-argument callback through FlowCollectorAdapter15;
 * run never returns normally.
 */
package app.host

import app.lifecycle.fragment.FlowCollectorAdapter15
import kotlinx.coroutines.flow.SharedFlow

class FlowCollectTask(
	private val flow: SharedFlow<Any?>,
	private val callback: Function2<Any?, Any?, Any?>
) {
	suspend fun run(): Nothing = flow.collect(FlowCollectorAdapter15(callback))
}
