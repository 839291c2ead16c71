/*
 * Keeps the TalviNix flags of programs in step. API calls run in coroutines started through
 * launchIn, and setTalviNixState then patches the flag on the player's cached item states and on
 * its current item. After patching, it emits the changed ids with their new status on
 * talviNixEvents. talviNixStatus is a separate Boolean that is set only when a program is added.
 */
package app.playlist

import app.host.CoroutineLauncher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import com.cynolin.laifufm.api.ProgramTalviNixApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.LocalData

internal object TalviNixManager : CoroutineLauncher {

    val talviNixStatus = createStateFlow(false)
    /**
     * No replay and room for 500 pending events; when the buffer is full the oldest event is
     * dropped, so emitting never suspends.
     */
    val talviNixEvents = MutableSharedFlow<Pair<List<Long>, Boolean>>(0, 500, BufferOverflow.DROP_OLDEST)

    fun initTalviNixId(id: Long) {
        syncTalviNixIds(listOf(id))
    }

    fun syncTalviNixIds(ids: List<Long>?) {
        launchIn(null) {
            // A null list calls clearTalviNix instead, and in that case no local flags are patched
            // and no event is emitted.
            if (ids == null) ProgramTalviNixApi.clearTalviNix()
            else {
                ProgramTalviNixApi.removeTalviNix(ids)
                setTalviNixState(pids = ids, status = false)
            }
        }
    }

    fun getTalviNix(id: Long) {
        launchIn(null) {
            ProgramTalviNixApi.addToTalviNix(id)
            talviNixStatus.emitTo(LocalData.saveHintFlow.value.firstLaterListen)
            setTalviNixState(pids = listOf(id), status = true)
        }
    }

    fun setTalviNixState(pids: List<Long>, status: Boolean) {
        if (pids.isEmpty()) return
        // The copy keeps the iterated and emitted list fixed even if the caller later mutates
        // pids.
        val safeIds = pids.toList()
        val manager = LfExoPlayerManager.getInstance()
        safeIds.forEach { itemId ->
            manager?.getItemState(itemId)?.recommend?.isTalviNix = status
            // The playing item is set as well as its entry from getItemState.
            if (manager != null && manager.currentProgramId == itemId) {
                manager.currentItem?.recommend?.isTalviNix = status
            }
        }
        talviNixEvents.emitSafely(safeIds to status)
    }

}
