package app.ui.bubble

/**
 * Plays and stops an animation with its host's lifecycle: [pause] / [requestPause] hold it,
 * [resume] plays it again, and after [stop] it stays stopped.
 */
class PlaybackGate(
    private val stopStrategy: () -> Unit,
    private val playStrategy: () -> Unit,
) {
    private var stopped = false

    fun stop() {
        stopped = true
        stopStrategy()
    }

    fun pause() {
        if (!stopped) stopStrategy()
    }

    fun requestPause() = pause()

    fun resume() {
        if (!stopped) playStrategy()
    }
}
