/*
 * Keeps the card of the currently playing program in step with the shared player. bindHolder and
 * unbindHolder maintain a programId-to-holder map as cards are bound and recycled. observe
 * collects the player's snapshot flow and calls refreshCurrent, which resets the previously
 * playing card and pushes live state into the new one through the two callbacks. Card clicks go
 * through the companion's play.
 */
package app.album

import android.view.View
import androidx.collection.mutableScatterMapOf
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.PlayCardInListView
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseFragment
import app.lifecycle.fragment.BindingViewHolder
import res.ViewIds
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

open class PlayCardController(
    private val resetOldView: (ViewBinding, HomeRecommend) -> Unit,
    private val doOnUpdate: (ViewBinding, LfExoPlayerManager.PlaybackState) -> Unit,
) {
    /**
     * A holder rebound to another program stays under its old key as well until unbindHolder
     * removes it by identity.
     */
    private val holders = mutableScatterMapOf<Long, BindingViewHolder>()
    /**
     * The last state drawn by refreshCurrent, kept so that card can be reset once another program
     * plays.
     */
    private var currentItem: LfExoPlayerManager.PlaybackState? = null
    var lastPosition = -2

    private val player get() = LfExoPlayerManager.getOrCreate()

    companion object {
        // No replay and five extra slots that drop the oldest, so tryEmit never suspends; an
        // emission made while nothing collects is lost.
        private val updateFlow = MutableSharedFlow<HomeRecommend>(
            replay = 0,
            extraBufferCapacity = 5,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        val flow: MutableSharedFlow<HomeRecommend>
            get() = updateFlow

        private fun onCardClick(item: HomeRecommend, view: View) {
            ClickReporter.reportPlayClick(item.programId, item.fromPage)
            play(item)
        }

        fun play(item: HomeRecommend, force: Boolean = false) {
            val player = LfExoPlayerManager.getOrCreate()
            val saveItem = player.getItemState(item.programId)
            // A forced play restarts from the item's own position, overwriting the position the
            // player saved.
            if (force && saveItem != null) {
                saveItem.positionMs = item.programCurrentTime
            }
            // Only the exact state object the player is on counts as current; for it, a normal
            // click toggles pause and resume.
            if (saveItem != null && saveItem === player.currentItem) {
                if (force) {
                    player.seekTo(item.programCurrentTime)
                } else {
                    if (saveItem.paused) {
                        player.resumePlayback()
                    } else {
                        player.pausePlayback()
                    }
                }
            } else {
                // Home screens pick the item up from the flow instead of playing it here.
                if (BaseActivity.activityStack.any { it is HomeAct || it is GuestAct }) {
                    flow.tryEmit(item)
                } else {
                    player.play(player.playIndex, item)
                }
            }
        }
    }

    fun observe(frag: BaseFragment) {
        val flow = player.snapshotFlow
        // Collection pauses below STARTED and ends with the fragment's view.
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            flow.collect { refreshCurrent() }
        }
    }

    fun currentBinding(): ViewBinding? {
        // Null when nothing is playing or when no card is bound for the playing program.
        return holders[player.currentItem?.recommend?.programId ?: return null]?.binding
    }

    fun bindHolder(item: HomeRecommend, holder: BindingViewHolder) {
        holders[item.programId] = holder
        // Left untouched only when it is the playing item and streaming, so refreshCurrent draws
        // live state instead of stored data.
        if (player.currentItem?.recommend?.programId != item.programId || item.isStreaming != true) {
            resetOldView(holder.binding, item)
        }
        holder.binding.root.findViewById<View>(ViewIds.playCard).let {
            if (it is PlayCardInListView) {
                it.setOnClickListener { view -> onCardClick(item, view)}
            }
        }
    }

    fun unbindHolder(holder: BindingViewHolder) {
        // Removes every key that points at this exact holder.
        holders.removeIf { _, value -> value === holder }
    }

    fun refreshCurrent() {
        // With nothing playing, both currentItem and the cards keep their last look.
        val current = player.currentItem ?: return
        val currentValue = currentItem
        // Example: last drawn program 7, player now on 9. Card 7 is reset from its stored data,
        // then card 9 gets the live state. Either step is skipped if that card is not bound.
        if (currentValue != null && currentValue.recommend.programId != current.recommend.programId) {
            val holder = holders[currentValue.recommend.programId]
            if (holder != null) {
                val oldBinding = holder.binding
                resetOldView(oldBinding, currentValue.recommend)
            }
        }
        currentItem = current
        val holder = holders[current.recommend.programId]
        if (holder != null) {
            val newBinding = holder.binding
            doOnUpdate(newBinding, current)
        }
    }

    fun bindingFor(id: Long): ViewBinding? {
        return holders[id]?.binding
    }
}
