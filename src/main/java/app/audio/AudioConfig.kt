package app.audio

import android.media.AudioFormat
import android.media.AudioRecord

/** Mic capture format of the voice talk: 16 kHz, mono, 16-bit PCM. */
object AudioConfig {
    const val SAMPLE_RATE = 16000

    /**
     * Bytes per read: 100 ms of audio (3200 bytes), or the recorder's minimum when larger; the
     * platform's error code (<= 0) when the format is not supported.
     */
    fun bufferSize(): Int {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return if (min <= 0) min else maxOf(min, 3200)
    }
}
