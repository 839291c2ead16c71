/*
 * Keeps the rows of a host list in step with a single greeting that plays at a time. Binding
 * registers each playable row's holder by host id and shows play or pause from the stored
 * selection, and unbinding drops that holder. showPlaying moves the selection by pausing the old
 * row's view and playing the new one. A stop reported by the player clears the selection.
 */
package app.host

import androidx.collection.mutableLongObjectMapOf
import androidx.lifecycle.lifecycleScope
import app.host.HostListAdapter.HostViewHolder as HostHolder
import app.onboarding.MiniExoPlayerController
import app.ui.binding.ItemHostBinding
import com.cynolin.laifufm.util.HostInfo
import com.github.dravedor.utils.ui.BaseFragment

internal class GreetingPlayerController(
    private val player: MiniExoPlayerController,
) {
    private val holders = mutableLongObjectMapOf<HostHolder>()
    private var selectedHostId: Long? = null

    fun observeFragment(frag: BaseFragment) {
        val playingState = player.playingState
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            playingState.collect { isPlaying ->
                if (!isPlaying) setSelectedHost(null)
            }
        }
    }

    fun bindHost(item: HostInfo, holder: HostHolder) {
        // Empty items or hosts without greeting audio are never tracked and their view is reset, so
        // they can never show as playing.
        if (item.isEmpty || item.greetingAudio == null) {
            deselectHolder(holder.binding as ItemHostBinding)
            return
        }
        holders[item.hostId] = holder
        if (selectedHostId == item.hostId) selectHolder(holder.binding as ItemHostBinding) else deselectHolder(holder.binding as ItemHostBinding)
    }

    fun unbindHolder(holder: HostHolder) {
        // Matches by identity, so it removes whatever key the holder was stored under.
        holders.removeIf { _, value -> value === holder }
    }

    private fun deselectHolder(binding: ItemHostBinding) {
        binding.greetingView.pause()
    }

    private fun selectHolder(binding: ItemHostBinding) {
        binding.greetingView.play()
    }

    /** Marks the row of the host whose greeting plays (CreateProgramViewModel.lastPlayedHostId). */
    fun showPlaying(hostId: Long?) = setSelectedHost(hostId)

    private fun setSelectedHost(hostId: Long?) {
        // Rows that are not currently bound are skipped, but the id is still stored so bindHost
        // applies it when the row returns. For example, switching from host 3 to host 5 pauses 3's
        // view, plays 5's view and stores 5.
        selectedHostId?.let { (holders[it]?.binding as? ItemHostBinding)?.let(::deselectHolder) }
        hostId?.let { (holders[it]?.binding as? ItemHostBinding)?.let(::selectHolder) }
        selectedHostId = hostId
    }

}
