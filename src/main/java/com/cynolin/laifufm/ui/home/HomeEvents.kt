package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Events of the home shell. */
object HomeEvents {
    /** Channel id of the channel page that just became the shown one. */
    val channelShown = MutableSharedFlow<Int>(0, 1, BufferOverflow.DROP_OLDEST)
}
