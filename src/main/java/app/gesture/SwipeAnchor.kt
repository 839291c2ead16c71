/*
 * Defines three named anchor constants, START, CENTER and END, around an Int value.
 */
package app.gesture

@JvmInline
value class SwipeAnchor(private val value: Int) {
    companion object {
        val START: SwipeAnchor = SwipeAnchor(0)
        val CENTER: SwipeAnchor = SwipeAnchor(1)
        val END: SwipeAnchor = SwipeAnchor(2)
    }
}
