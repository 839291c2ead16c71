/*
 * Collects the mutable shared flow and waits for onItem to finish with each value before taking
 * the next.
 */
package app.telrelor

import kotlinx.coroutines.flow.MutableSharedFlow

private suspend fun collectShared(
    upstream: MutableSharedFlow<Any?>,
    onItem: suspend (Any?) -> Unit
) {
    upstream.collect { value -> onItem(value) }
}
