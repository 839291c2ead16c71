/*
 * Ties a mute indicator view to a shared mute state for one fragment. Each mute value is pushed to
 * the player and the voice overlay and reported, and it is combined with the active flag to set
 * the view's visibility. That visibility is mirrored into
 * BackgroundMusicVolumeMonitor.musicPlaying. A tap on the view, or any volume change while it is
 * shown, unmutes and sets userOverride. Construct it after the fragment's view exists, because
 * init uses viewLifecycleOwner.
 */
package app.telrelor

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui.AppLogger
import app.ui.BackgroundMusicVolumeMonitor
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.github.dravedor.utils.ui.BaseFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MuteController(
    private val fragment: BaseFragment,
    private val muteView: View,
    private val muteState: kotlinx.coroutines.flow.MutableStateFlow<Boolean>,
    private val userOverride:kotlinx.coroutines.flow.MutableStateFlow<Boolean>
) {
    private val tag = MuteController::class.java.simpleName
    private var isActive = false
    private var isMuted = false

    init {
        fragment.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // Clears the shared flag so the monitor does not keep a shown state after this
                // fragment is gone.
                BackgroundMusicVolumeMonitor.musicPlaying = false
            }
        })
        // Starts hidden and is shown only once the controller is active and muted.
        muteView.visibility = View.GONE
        muteView.setOnClickListener {
            // Unmute and mark as user override
            unmuteByUser()
        }
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Because muteState is a StateFlow, its current value is applied as soon as collection
            // starts.
            muteState.collectLatest { muted ->
                isMuted = muted
                AppLogger.logInfo(tag, "isMute: ${isMuted}")
                LfExoPlayerManager.getOrCreate().setMuted(isMuted)
                VoiceRecordOverlay.getInstance().setMute(isMuted)
                ClickReporter.instance.reportCollectClick(1, isMuted)
                updateVisibility()
            }
        }
        // Auto-unmute when the volume state changes while the mute view is shown
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            BackgroundMusicVolumeMonitor.volumeState.collect { volumeState ->
                if (muteView.visibility == View.VISIBLE) {
                    // Unmute and mark as user override
                    unmuteByUser()
                }
            }
        }
    }

    private fun unmuteByUser() {
        userOverride.value = true
        // This write reaches the collector above, which unmutes the player and hides the view.
        muteState.value = false
        ClickReporter.instance.reportCollectClick(3, true)
    }

    fun setActive(active: Boolean) {
        isActive = active
        updateVisibility()
    }

    private fun updateVisibility() {
         // For example, active but not muted gives GONE; both true gives VISIBLE.
         muteView.visibility = if (isActive && isMuted) View.VISIBLE else View.GONE
        // Sync composed visibility to BackgroundMusicVolumeMonitor
        BackgroundMusicVolumeMonitor.musicPlaying = muteView.visibility == View.VISIBLE
    }
}
