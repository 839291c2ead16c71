/*
 * Converts a fixed scale of dp spacings (4, 8, 12, 16, 24) to px through dpToPx on every call,
 * with several names sharing each value.
 */
package app.ui

import app.lifecycle.fragment.dpToPx

/**
 * Spacings of the app's layouts, in px.
 */
object LayoutSpacing {
    /**
     * Names with equal values are separate functions, so changing one leaves its twins as they
     * are.
     */
    @JvmStatic fun tiny(): Int = 4.dpToPx()
    @JvmStatic fun small(): Int = 8.dpToPx()
    @JvmStatic fun smallGap(): Int = 8.dpToPx()
    @JvmStatic fun iconGap(): Int = 8.dpToPx()
    @JvmStatic fun gap(): Int = 12.dpToPx()
    @JvmStatic fun itemGap(): Int = 12.dpToPx()
    @JvmStatic fun itemSpacing(): Int = 12.dpToPx()
    @JvmStatic fun spacing(): Int = 16.dpToPx()
    @JvmStatic fun edgeGap(): Int = 16.dpToPx()
    @JvmStatic fun titleGap(): Int = 16.dpToPx()
    @JvmStatic fun verticalPadding(): Int = 16.dpToPx()
    @JvmStatic fun padding(): Int = 24.dpToPx()
    @JvmStatic fun paddingTop(): Int = 24.dpToPx()
    @JvmStatic fun sectionMargin(): Int = 24.dpToPx()
}
