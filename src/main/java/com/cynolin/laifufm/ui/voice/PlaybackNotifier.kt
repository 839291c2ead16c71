package com.cynolin.laifufm.ui.voice

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Tells listeners each time the program player starts playing (LfExoPlayerManager.onIsPlayingChanged). */
object PlaybackNotifier {
    val playingEvents = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

    fun onPlaying() {
        playingEvents.tryEmit(Unit)
    }
}
