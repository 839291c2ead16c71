package app.audio

/** When the voice recorder uses the mic. */
object AudioPolicy {
    /** A recorder is stopped only while it is capturing. */
    fun shouldStop(isActive: Boolean): Boolean = isActive

    /** A text message needs no mic; only a session without a text payload records. */
    fun needsMic(textPayload: ByteArray?): Boolean = textPayload == null

    /** A start is made when one is wanted and the recorder is not already capturing. */
    fun allowStart(wanted: Boolean, isActive: Boolean): Boolean = wanted && !isActive
}
