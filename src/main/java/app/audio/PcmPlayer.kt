/*
 * Plays PCM audio through a streaming AudioTrack. playWav reads only the header of the WAV bytes
 * and uses it to build and start a fresh track. writePcm then feeds raw sample bytes to that
 * track, counts them, and passes them to a LevelMeter whose levels go out on levelFlow.
 * monitorPlayback polls the play head until every counted frame has played, then releases the
 * track and signals completionFlow. writtenBytes and frameSize are shared by these calls, so
 * playWav must run before writePcm and monitorPlayback.
 */
package app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.github.dravedor.utils.ui.EventFlowHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class PcmPlayer : EventFlowHost {

    @Volatile
    private var track: AudioTrack? = null

    /**
     * Bytes handed to the track since the last playWav; monitorPlayback divides this by frameSize
     * to get the frame count it waits for.
     */
    private var writtenBytes: Long = 0

    /**
     * Stays 0 until playWav runs, and in that case monitorPlayback skips waiting and completes at
     * once.
     */
    private var frameSize: Int = 0

    val completionFlow = MutableSharedFlow<Unit>(0, 500, BufferOverflow.DROP_OLDEST)

    val levelFlow = MutableSharedFlow<Double>(0, 10, BufferOverflow.DROP_OLDEST)
    /**
     * Measures at most once every 300 ms, and tryEmit never suspends the caller.
     */
    private val levelMeter = LevelMeter(300L, levelFlow::tryEmit)

    var muted: Boolean = false

    fun playWav(bytes: ByteArray) {
        val byteBuffer = ByteBuffer.wrap(bytes, 0, bytes.size).order(ByteOrder.LITTLE_ENDIAN)

        val riff = ByteArray(4)
        byteBuffer.get(riff)
        if (String(riff, Charsets.UTF_8) != "RIFF") {
            println("Error: Not a RIFF file.")
            return
        }

        // Bytes 4–7 hold the RIFF chunk size and are skipped.
        byteBuffer.position(8)
        val wave = ByteArray(4)
        byteBuffer.get(wave)
        if (String(wave, Charsets.UTF_8) != "WAVE") {
            println("Error: Not a WAVE file.")
            return
        }

        // Channel count, sample rate and bit depth come from the WAV header's fmt chunk.
        byteBuffer.position(22)
        // The fixed offsets 22, 24 and 34 assume the fmt chunk directly follows the 12-byte RIFF
        // header.
        val numChannels = byteBuffer.short.toInt()

        val channelConfig = when (numChannels) {
            1 -> AudioFormat.CHANNEL_OUT_MONO
            2 -> AudioFormat.CHANNEL_OUT_STEREO
            else -> {
                println("Error: Unsupported number of channels: $numChannels")
                AudioFormat.CHANNEL_OUT_MONO
            }
        }
        byteBuffer.position(24)
        val sampleRate = byteBuffer.int

        byteBuffer.position(34)
        val bitsPerSample = byteBuffer.short.toInt()

        val audioFormat = when (bitsPerSample) {
            8 -> AudioFormat.ENCODING_PCM_8BIT
            16 -> AudioFormat.ENCODING_PCM_16BIT
            else -> {
                println("Error: Unsupported bits per sample: $bitsPerSample")
                AudioFormat.ENCODING_PCM_FLOAT
            }
        }

        // For example, stereo 16-bit gives 2 * (16 / 8) = 4 bytes per frame.
        frameSize = numChannels * (bitsPerSample / 8)
        writtenBytes = 0

        // Twice the platform minimum leaves headroom for writes that arrive late.
        val bufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            channelConfig,
            audioFormat,
        ) * 2

        // Stops and frees any previous track first, which also emits a level of 0.
        release()
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Muting is applied only here, so changing muted later does not affect a track that is
        // already playing.
        track?.setVolume(if (muted) 0f else 1f)
        track?.play()
    }

    /**
     * Waits until the track has played every frame written so far, then
     * releases it and emits on [completionFlow].
     */
    fun monitorPlayback(scope: CoroutineScope) {
        scope.launch {
            if (frameSize != 0) {
                // For example, 96000 written bytes at 4 bytes per frame gives 24000 frames; the
                // loop polls once a second until the head reaches that count, the track is gone,
                // or it stops playing.
                val totalFrames = writtenBytes / frameSize.toLong()
                while (true) {
                    val currentTrack = track ?: break
                    if (currentTrack.playState != AudioTrack.PLAYSTATE_PLAYING) break

                    val playedFrames = currentTrack.playbackHeadPosition.toLong()
                    if (playedFrames >= totalFrames) break

                    delay(1000L)
                }
            }
            release()
            delay(50L)
            completionFlow.emitSafely(Unit)
        }
    }

    fun release() {
        // Clearing the field before stopping makes writePcm and the monitor loop see null and stop
        // using the old track.
        val oldTrack = track
        track = null
        levelFlow.tryEmit(0.0)
        oldTrack?.stop()
        oldTrack?.release()
    }

    fun writePcm(bytes: ByteArray) {
        if (track == null) return
        // An exception from write or measuring is swallowed, and writtenBytes is not advanced for
        // that chunk.
        runCatching {
            track?.write(bytes, 0, bytes.size)
            levelMeter.measureBytes(bytes)
            writtenBytes += bytes.size.toLong()
        }
    }
}
