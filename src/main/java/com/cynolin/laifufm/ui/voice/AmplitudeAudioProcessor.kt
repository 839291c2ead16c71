/*
 * Passes 16-bit PCM audio through unchanged while each non-empty input buffer is also handed to a
 * LevelMeter, which reports values through onChange. configure sets whether the processor is
 * active, and queueInput copies data into outputBuffer. getOutput hands that buffer out once and
 * then swaps in EMPTY_BUFFER, and isEnded depends on that swap. End of stream, flush and reset
 * each send 0.0 to onChange so the listener falls back to silence.
 */
package com.cynolin.laifufm.ui.voice

import android.annotation.SuppressLint
import app.audio.LevelMeter
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer

@SuppressLint("UnsafeOptInUsageError")
class AmplitudeAudioProcessor(
    private val onChange: (Double) -> Unit
) : AudioProcessor {

    private val pcmToAmplitude = LevelMeter(300, onChange)
    private var inputAudioFormat = AudioFormat.NOT_SET
    private var outputBuffer = AudioProcessor.EMPTY_BUFFER
    private var inputEnded = false

    override fun configure(inputAudioFormat: AudioFormat): AudioFormat {
        // 仅处理 16 位 PCM，其它格式原样返回并保持未激活
        val nextFormat = if (inputAudioFormat.encoding == 2) {
            inputAudioFormat
        } else {
            AudioFormat.NOT_SET
        }
        this.inputAudioFormat = nextFormat
        return inputAudioFormat
    }

    override fun isActive() = inputAudioFormat != AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return

        if (inputAudioFormat.encoding == 2) {
            pcmToAmplitude.measure(inputBuffer)
        } else {
            onChange(0.0)
        }

        // 透传输入到输出（不改变原数据）
        val remaining = inputBuffer.remaining()
        // The buffer is only replaced when it is too small. getOutput always leaves EMPTY_BUFFER
        // (capacity 0), so the first queueInput after each getOutput allocates a new direct buffer
        // sized to its input.
        if (outputBuffer.capacity() < remaining) {
            outputBuffer = ByteBuffer.allocateDirect(remaining)
                .order(inputBuffer.order())
        }
        // clear() sets the limit back to capacity so put() fits. flip() then marks exactly the
        // copied bytes as readable.
        outputBuffer.clear()
        outputBuffer.put(inputBuffer)
        outputBuffer.flip()
    }

    override fun queueEndOfStream() {
        onChange(0.0)
        inputEnded = true
    }

    override fun getOutput(): ByteBuffer {
        val out = outputBuffer
        // Each chunk is returned only once. A second call before the next queueInput returns
        // EMPTY_BUFFER.
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        return out
    }

    /**
     * The stream counts as ended only after end of stream has been queued and the last chunk has
     * been taken by getOutput.
     */
    override fun isEnded() = inputEnded && outputBuffer === AudioProcessor.EMPTY_BUFFER

    override fun reset() {
        // flush runs first, which drops pending output and reports 0.0. Clearing the format
        // afterwards makes isActive false until configure is called again.
        flush()
        inputAudioFormat = AudioFormat.NOT_SET
    }

    override fun flush() {
        outputBuffer = AudioProcessor.EMPTY_BUFFER
        inputEnded = false
        onChange(0.0)
    }
}
