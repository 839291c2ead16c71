package app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Measures the RMS level of little-endian 16-bit PCM chunks and reports it
 * to [onChange], scaled into `[0.15, 1]`. An empty chunk, or one too short
 * to hold a sample, reports `0`.
 *
 * [throttleMillis] is the minimum wall-clock time between two measurements;
 * chunks arriving sooner are skipped. Set it to `0` to measure every chunk.
 */
class LevelMeter(
    private val throttleMillis: Long,
    private val onChange: (Double) -> Unit,
) {

    private var lastEmitMillis: Long = 0L

    fun measure(buffer: ByteBuffer) {
        // An empty buffer reports 0 without touching the throttle window.
        if (!buffer.hasRemaining()) {
            onChange(0.0)
            return
        }

        if (throttleMillis > 0L) {
            val now = System.currentTimeMillis()
            if (now - lastEmitMillis < throttleMillis) return
            lastEmitMillis = now
        }

        var sum = 0.0
        // The read-only view leaves the caller's position unchanged; a trailing odd byte is
        // ignored.
        val samples = buffer.asReadOnlyBuffer()
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        val total = samples.remaining()

        while (samples.hasRemaining()) {
            val sample = samples.get().toDouble()
            sum += sample * sample
        }

        if (total > 0) {
            val rms = sqrt(sum / total)
            val normalized = (rms / Short.MAX_VALUE).coerceIn(0.0, 1.0)
            // Scaled so 15% of full scale already reads 1, e.g. RMS 3277 gives about 0.1 / 0.15 ≈
            // 0.67.
            val displayed = (normalized / 0.15).coerceIn(0.15, 1.0)
            onChange(displayed)
        } else {
            onChange(0.0)
        }
    }

    fun measureBytes(pcmData: ByteArray) = measure(ByteBuffer.wrap(pcmData))
}
