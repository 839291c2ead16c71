/*
 * Waits 50 ms, then dismisses the dialog if one was given.
 */
package app.telrelor

import app.dialog.Dismissible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.delayedClose(
    dialog: Dismissible?,
) {
    delay(50L)
    dialog?.dismiss()
}
