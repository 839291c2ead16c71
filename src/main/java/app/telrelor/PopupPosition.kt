/*
 * Carries a pointing direction plus an optional start or end offset; both offsets are null by
 * default.
 */
package app.telrelor

class PopupPosition(
    val pointsUp: Boolean,
    val startOffset: Int? = null,
    val endOffset: Int? = null
)
