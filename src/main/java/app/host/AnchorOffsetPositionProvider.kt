/*
 * Gives a popup position that sits directly above its anchor, left edges aligned, with a fixed gap
 * between them.
 */
package app.host

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Window size and layout direction are ignored, so there is no clamping or mirroring; anchor top
 * 500, popup height 120, offset 16 gives y 364.
 */
class AnchorOffsetPositionProvider(private val offset: Int) : PopupPositionProvider {
	// Places the popup above the anchor, lifted by the offset.
	override fun calculatePosition(
		anchorBounds: IntRect,
		windowSize: IntSize,
		layoutDirection: LayoutDirection,
		popupContentSize: IntSize
	): IntOffset = IntOffset(anchorBounds.left, anchorBounds.top - popupContentSize.height - offset)
}
