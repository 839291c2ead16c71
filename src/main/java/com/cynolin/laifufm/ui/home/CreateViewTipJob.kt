/*
 * Shows two tips on home fragment views in turn: first the custom-host tip on viewCreate, offset
 * down by 32 dp, then the shownotes tip anchored to the card-top guideline.
 */
package com.cynolin.laifufm.ui.home

import lifecycle.dpToPx
import app.telrelor.PopupPosition
import app.telrelor.TipsHelper
import ui.TipsKey

internal class CreateViewTipJob(
    private val homeFragment: HomeFragment
) {
    suspend operator fun invoke(map: Map<String, Int>) {
        TipsHelper.showTipIfAllowed(homeFragment.viewCreate, TipsKey.CUSTOM_HOST, homeFragment, PopupPosition(startOffset = true, yOffset = dpToPx(32)), 30)
        TipsHelper.showTipIfAllowed(homeFragment.binding2.guidelineCardTop, TipsKey.SHOWNOTES_TIP, homeFragment, PopupPosition(startOffset = true))
    }
}
