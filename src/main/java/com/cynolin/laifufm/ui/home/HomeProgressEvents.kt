package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Progress refresh of the card pages. */
object HomeProgressEvents {
    /** Ticks once a second while collected, to redraw the progress of the playing card. */
    val tickFlow: Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            delay(1000L)
        }
    }

    /** While sequential play is held back, finished programs are not taken off the later-listen list. */
    val isBlocked: Boolean get() = PlaySequenceController.isBlocked
}
