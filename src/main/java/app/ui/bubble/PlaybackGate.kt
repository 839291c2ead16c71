package app.ui.bubble

/**
 * Plays and stops a background animation with its host's lifecycle: [resume] plays it, [pause]
 * and [requestPause] stop it while it plays, and [stop] stops it for good.
 */
class PlaybackGate(
    private val stopStrategy: () -> Unit,
    private val playStrategy: () -> Unit,
) {
    private var playing = false
    private var stopped = false

    fun resume() {
        if (stopped || playing) return
        playing = true
        playStrategy()
    }

    fun pause() {
        if (!playing) return
        playing = false
        stopStrategy()
    }

    /** Pause asked for by the host when it leaves the screen. */
    fun requestPause() = pause()

    fun stop() {
        pause()
        stopped = true
    }
}
