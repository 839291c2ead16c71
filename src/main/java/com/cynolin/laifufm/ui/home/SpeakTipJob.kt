/*
 * Shows the VA tip on the speak view once the index reaches 3. For example, index 2 is skipped and
 * index 3 shows the tip. Nothing happens while the fragment is inactive.
 */
package com.cynolin.laifufm.ui.home

import app.telrelor.PopupPosition
import app.telrelor.TipsHelper
import ui.TipsKey

internal class SpeakTipJob(
    private val homeFragment: HomeFragment
) {
    suspend operator fun invoke(index: Int) {
        if (homeFragment.checkInactive()) return
        if (index < 3) {
            return
        }
        TipsHelper.showTipIfAllowed(homeFragment.viewSpeak, TipsKey.VA, homeFragment, PopupPosition(startOffset = true))
    }
}
