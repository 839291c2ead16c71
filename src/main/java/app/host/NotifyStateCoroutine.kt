/*
 * Calls B(true) on the host only when flag is false; a true flag does nothing.
 */
package app.host

import A0.n_2
import kotlinx.coroutines.CoroutineScope

class NotifyStateCoroutine(
    private val flag: Boolean,
    private val host: n_2,
) {

    suspend fun run(scope: CoroutineScope) {
        if (!flag) {
            host.B(true)
        }
    }

}
