/*
 * Computes the last row index over the items plus an optional header row and an optional footer
 * row, and passes it to the scroller's R when any row exists.
 */
package app.host

import H.X_2
import kotlinx.coroutines.CoroutineScope

class ShiftItemsCoroutine(
    private val hasHeader: Boolean,
    private val hasFooter: Boolean,
    private val items: List<Any>,
    private val scroller: X_2,
) {

    suspend fun run(scope: CoroutineScope) {
        val extra = (if (hasHeader) 1 else 0) + (if (hasFooter) 1 else 0)
        // Example: 5 items with both header and footer give 5 + 2 - 1 = 6; no items and no extras
        // clamp -1 to 0.
        val total = (items.size + extra - 1).coerceAtLeast(0)
        // With no items and no header or footer there are no rows, so the scroller is not called.
        if (items.isNotEmpty() || extra > 0) {
            // move to the last row, header and footer included
            scroller.R(total)
        }
    }

}
