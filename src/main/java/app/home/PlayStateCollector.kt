/*
 * Keeps one list card's cover and play state in step with the player for a single recommend. Each
 * flow value goes through emit to collectPlayState, which ignores the snapshot itself and reads
 * fresh state from the player. The shared coverRef holds the last cover shown, so the view is only
 * updated when the thumbnail changes.
 */
package app.home

import com.cynolin.laifufm.ui.album.PlayCardInListView
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class PlayStateCollector(
    private val player: LfExoPlayerManager,
    private val recommend: HomeRecommend,
    private val isCurrent: Boolean,
    private val coverRef: Ref.ObjectRef<String?>,
    private val view: PlayCardInListView
) : FlowCollector<LfExoPlayerManager.PlaybackSnapshot?> {

    suspend fun collectPlayState(snapshot: LfExoPlayerManager.PlaybackSnapshot?) {
        val state = player.getItemState(recommend.programId)
        if (isCurrent) {
            player.getCurrentItem()?.recommend?.let { cur ->
                if (cur.programId == recommend.programId) {
                    cur.albumCoverThumbnail?.let { cover ->
                        if (cover != coverRef.element) {
                            coverRef.element = cover
                            view.setCover(cover)
                        }
                    }
                }
            }
        }

        // Identity check: live playWhenReady and progress are shown only when this program's state
        // is the player's current item. Any other case shows the card paused at the recommend's
        // own processPercent.
        if (state != null && state === player.getCurrentItem()) {
            view.setPlayingState(
                state.playWhenReady,
                state.progressPercent
            )
        } else {
            view.setPlayingState(
                false,
                recommend.processPercent()
            )
        }
    }

    override suspend fun emit(value: LfExoPlayerManager.PlaybackSnapshot?) {
        collectPlayState(value)
    }
}
