/*
 * When flag is true, it calls B(true) on the host and then onDone; when flag is false, it does
 * nothing.
 */
package app.host

import A0.n_2
import kotlinx.coroutines.CoroutineScope

class NotifyAndInvokeCoroutine(
    private val flag: Boolean,
    private val host: n_2,
    private val onDone: () -> Unit,
) {

    suspend fun run(scope: CoroutineScope) {
        if (flag) {
            host.B(true)
            onDone()
        }
    }

}
