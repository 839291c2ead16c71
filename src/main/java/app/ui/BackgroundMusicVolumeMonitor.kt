/*
 * Publishes the music-stream volume each time it changes while music is flagged as playing.
 * startObserving registers a content observer on system settings. The observer's callbacks run on
 * a dedicated handler thread, where the current STREAM_MUSIC volume is compared with the last
 * value seen. Changes go out on volumeState with no replay, and only the newest undelivered value
 * is kept. Callers must set musicPlaying to true, or no event is emitted.
 */
package app.ui

import android.app.Application
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object BackgroundMusicVolumeMonitor {

  @Volatile
  var musicPlaying: Boolean = false
  private var initialized = false

  /**
   * One extra buffer slot with DROP_OLDEST means tryEmit never fails, and a slow collector gets
   * only the latest volume.
   */
  private val volumeEvents = MutableSharedFlow<Int>(
    replay = 0,
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val volumeState: SharedFlow<Int> = volumeEvents.asSharedFlow()

  private val volumeThread = HandlerThread("BackgroundMusicVolObs").apply { start() }
  private val volumeHandler = Handler(volumeThread.looper)
  private val volumeObserver = VolumeObserver(volumeHandler)

  fun captureBaseline() {
    volumeObserver.captureBaseline()
  }

  fun startObserving(application: Application) {
    if (initialized) return
    volumeObserver.application = application
    volumeObserver.audioManager = application.getSystemService(AudioManager::class.java)
    // The baseline is read on the observer thread, so the first settings change after startup is
    // compared against it and not taken as the first reading.
    volumeHandler.post { captureBaseline() }
    application.contentResolver.registerContentObserver(
      Settings.System.CONTENT_URI,
      true,
      volumeObserver,
    )
    initialized = true
  }

  private class VolumeObserver(handler: Handler) : ContentObserver(handler) {
    @Volatile var application: Application? = null
    @Volatile var audioManager: AudioManager? = null
    private var lastVolume: Int = -1

    override fun onChange(selfChange: Boolean) {
      super.onChange(selfChange)
      // A main-thread callback is reposted so that volume reads and lastVolume updates happen on
      // volumeThread.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        volumeHandler.post { dispatchChange() }
      } else {
        checkVolumeChange()
      }
    }

    private fun dispatchChange() = checkVolumeChange()

    private fun readStreamVolume(): Int? {
      val am = audioManager ?: return null
      return runCatching { am.getStreamVolume(AudioManager.STREAM_MUSIC) }.getOrNull()
    }

    private fun checkVolumeChange() {
      val current = readStreamVolume() ?: return
      val prev = lastVolume
      // A negative value means no baseline yet, so the first reading only stores the volume and
      // emits nothing.
      if (prev < 0) { lastVolume = current; return }
      val changed = prev != current
      lastVolume = current
      if (changed && musicPlaying) {
        volumeEvents.tryEmit(current)
      }
    }

    fun captureBaseline() {
      val current = readStreamVolume() ?: return
      lastVolume = current
    }
  }
}
