/*
 * Ignores the received map and asks TipsHelper to show the SETTIME tip anchored on the timer
 * layout, passing PopupPosition(false) and 12.
 */
package com.cynolin.laifufm.ui.home

import app.telrelor.PopupPosition
import app.telrelor.TipsHelper
import app.ui.TipKind

class TimerSetTimeAction(private val fragment: HomeFragment) {
    suspend fun invokeWithMap(map: Map<*, *>) {
        TipsHelper.showTipIfAllowed(
            fragment.binding2.llTimer,
            TipKind.SETTIME,
            fragment,
            PopupPosition(false),
            12
        )
    }
}
