package app.ui

import app.lifecycle.fragment.dpToPx

/** The app's standard spacings, in px. */
object LayoutSpacing {
    fun tiny() = 4.dpToPx()
    fun small() = 8.dpToPx()
    fun smallGap() = 8.dpToPx()
    fun itemSpacing() = 8.dpToPx()
    fun titleGap() = 8.dpToPx()
    fun gap() = 10.dpToPx()
    fun itemGap() = 12.dpToPx()
    fun spacing() = 16.dpToPx()
    fun edgeGap() = 16.dpToPx()
    val iconGap get() = 8.dpToPx()
    val verticalPadding get() = 12.dpToPx()
    val padding get() = 20.dpToPx()
    val paddingTop get() = 24.dpToPx()
    val sectionMargin get() = 24.dpToPx()
}
