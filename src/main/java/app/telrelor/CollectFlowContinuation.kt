/*
 * Collects the shared flow and passes each value to onItem; it never completes normally.
 */
package app.telrelor

import kotlinx.coroutines.flow.SharedFlow

private suspend fun collectFlow(
    upstream: SharedFlow<Any?>,
    onItem: suspend (Any?) -> Unit
) {
    upstream.collect { value -> onItem(value) }
}
