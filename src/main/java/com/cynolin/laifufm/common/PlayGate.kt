package com.cynolin.laifufm.common

import androidx.fragment.app.Fragment
import com.cynolin.laifufm.MyApp

/** Whether a page switch may start playback on a home page. */
object PlayGate {
    /** True while the app is in front but the page is not (another screen covers it). */
    fun shouldPause(frag: Fragment): Boolean = MyApp.inForeground && !frag.isResumed
}
