/*
 * For each playback snapshot, copies the manager's current program id into a Compose long state.
 * The snapshot's own fields are not read, so the id comes from the manager at the moment of
 * collection.
 */
package app.telrelor

import androidx.compose.runtime.MutableLongState
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.flow.FlowCollector

class PlaybackPositionCollector(
    private val manager: LfExoPlayerManager,
    private val programIdState: MutableLongState
) : FlowCollector<LfExoPlayerManager.PlaybackSnapshot> {

    override suspend fun emit(value: LfExoPlayerManager.PlaybackSnapshot) {
        onPositionChanged(value)
    }

    private suspend fun onPositionChanged(snapshot: LfExoPlayerManager.PlaybackSnapshot) {
        val id = manager.currentProgramId
        // The state is written only when the id differs from the one it holds.
        if (id != programIdState.longValue) {
            programIdState.longValue = id
        }
    }
}
