/*
 * Tracks which later-listen programs have been played to the end, passes their ids to
 * playQueue.removeIds, and holds the edit-mode selection for the list. The collectors started in
 * init feed each playback snapshot to onPlayProgress, which marks finished programs as pending.
 * Pending ids are flushed to playQueue when the playing program id or the play index changes.
 * collectEndedItems does the same check from list item fields. playedIds and pendingIds are shared
 * by these paths and guarded by lock, while laterIds is read and written without it.
 */
package app.talvinix

import androidx.lifecycle.viewModelScope
import app.album.PlayCardController
import app.home2.RecommendViewModel
import app.playlist.TalviNixManager
import app.ui.PageId
import com.cynolin.laifufm.api.ProgramTalviNixApi
import com.cynolin.laifufm.ui.home.PlaySequenceController
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel : EventViewModel() {
    private val lock = Any()
    /**
     * Ids already passed to reportPlayEnd, so each program is reported once until a later-listen
     * event clears it.
     */
    private val playedIds = linkedSetOf<Long>()
    /**
     * Ids seen finishing by progress but not yet reported, so they stay until the track changes.
     */
    private val pendingIds = linkedSetOf<Long>()
    /**
     * Holds the last positive program id seen in a snapshot, not a playback position, and stays -1
     * until the first one.
     */
    private var currentPosition = -1L
    /**
     * Ids known to be in the later-listen set from events or markLaterIds, consulted by
     * onPlayProgress.
     */
    private val laterIds = linkedSetOf<Long>()

    val playQueue = RecommendViewModel(
        viewModelScope,
        PageId.LaterListen,
    ) { startId ->
        ProgramTalviNixApi.getTalviNixList(startId)
    }

    val playingState = MutableStateFlow(PlaySequenceController.isTalviNixActive)
    val editModeState = MutableStateFlow(false)
    val selectedItems: MutableSet<Long> = mutableSetOf()
    val selectedCountState = MutableStateFlow(0)

    init {
        viewModelScope.launch { PlaySequenceController.sequenceFlow.collect {
            playingState.value = PlaySequenceController.isTalviNixActive
        } }
        viewModelScope.launch { LfExoPlayerManager.getOrCreate().snapshotFlow.collect {
            onPlayProgress(it)
            // The flush runs before currentPosition is updated, so a move from program 5 to
            // program 7 reports what finished on 5.
            if (currentPosition > 0 && it.programId > 0 && currentPosition != it.programId) {
                flushEndedIds()
            }
            // Non-positive ids do not overwrite the last id, so a gap between items is not counted
            // as a change.
            if (it.programId > 0) {
                currentPosition = it.programId
            }
        } }
        viewModelScope.launch { LfExoPlayerManager.getOrCreate().playIndexFlow.collect {
            flushEndedIds()
        } }
        viewModelScope.launch { TalviNixManager.talviNixEvents.collect {
            val ids = it.first
            val isTalviNix = it.second
            // Re-added ids leave playedIds and pendingIds, so finishing them again is reported
            // again.
            if (isTalviNix) {
                laterIds.addAll(ids)
                synchronized(lock) {
                    playedIds.removeAll(ids)
                    pendingIds.removeAll(ids)
                }
            } else {
                laterIds.removeAll(ids)
            }
        } }
    }

    // Queues the playing program once it has been played to the end.
    fun onPlayProgress(snapshot: LfExoPlayerManager.PlaybackSnapshot) {
        val programId = snapshot.programId
        if (programId <= 0L) return
        val current = LfExoPlayerManager.getOrCreate().currentItem?.recommend
        // A snapshot whose id differs from the player's current item is ignored as stale.
        if (current == null || current.programId != programId) return
        val isTalviNix = current.isTalviNix == true ||
            PlaySequenceController.isBlocked ||
            PlaySequenceController.isTalviNixActive ||
            laterIds.contains(programId)
        if (!isTalviNix) return
        val duration = snapshot.durationMs
        if (duration <= 0L) return
        // For example, position 59500 over duration 60000 gives 0.9917 and is queued, while 59000
        // gives 0.9833 and is not.
        val progress = snapshot.positionMs.toDouble() / duration
        val animatedCompleted = progress > 1.0 || snapshot.positionMs >= duration
        val percentCompleted = progress >= 0.99
        if (!animatedCompleted && !percentCompleted) return
        synchronized(lock) {
            // Nothing is reported here, and the id waits in pendingIds for flushEndedIds.
            if (!playedIds.contains(programId)) pendingIds.add(programId)
        }
    }

    fun collectEndedItems(items: List<HomeRecommend>) {
        val currentId = LfExoPlayerManager.getOrCreate().currentItem?.recommend?.programId
        val ids = items.mapNotNull { item ->
            val duration = item.programTimeLength
            if (item.programId <= 0 || duration <= 0L) {
                null
            } else if (currentId != null && item.programId == currentId) {
                null
            } else {
                val animatedCompleted = item.programCurrentTime >= duration || item.programCurrentTime.toDouble() / duration.toDouble() > 1
                val percentCompleted = item.processPercent() >= 0.99f
                if (animatedCompleted || percentCompleted) item.programId else null
            }
        }.distinct()
        // Filtering and adding happen under one lock, so concurrent calls cannot report the same
        // id twice.
        val newIds = synchronized(lock) {
            ids.filter { !playedIds.contains(it) }.also { playedIds.addAll(it) }
        }
        if (newIds.isEmpty()) return
        reportPlayEnd(newIds, "play_end")
    }

    fun toggleSelection(item: HomeRecommend) {
        if (selectedItems.contains(item.programId)) selectedItems.remove(item.programId)
        else selectedItems.add(item.programId)
        updateSelectedCount()
    }

    fun setSelection(items: List<Long>) {
        // Equal sizes are taken to mean all are selected, so the call clears. With 3 items and 3
        // selected it clears, and with 1 selected it adds all 3.
        if (items.size == selectedItems.size) {
            selectedItems.clear()
            updateSelectedCount()
        } else selectedItems += (items)
        updateSelectedCount()
    }

    fun updateSelectedCount() {
        selectedCountState.value = selectedItems.size
    }

    fun flushEndedIds() {
        val newIds = synchronized(lock) {
            // synchronized is inline, so this return leaves flushEndedIds itself and skips the
            // report.
            if (pendingIds.isEmpty()) return
            // Ids already in playedIds are left in pendingIds, and only the rest are reported and
            // removed.
            pendingIds.filter { !playedIds.contains(it) }.distinct().takeIf { it.isNotEmpty() }?.also {
                playedIds.addAll(it)
                pendingIds.removeAll(it)
            } ?: return
        }
        if (newIds.isEmpty()) return
        reportPlayEnd(newIds, "play_end")
    }

    fun reportPlayEnd(ids: List<Long>, reason: String) {
        playQueue.removeIds(ids, reason)
    }

    fun markLaterIds(ids: List<Long>) {
        laterIds.addAll(ids.filter { it > 0 })
    }

    fun toggleEditMode() {
        val current = editModeState.value
        editModeState.value = !current
        // Leaving edit mode clears the selection, while entering it keeps any earlier one.
        if (current) selectedItems.clear()
        updateSelectedCount()
    }

    fun submitSelectionAndClear() {
        playQueue.removeIds(selectedItems.toList())
        selectedItems.clear()
        updateSelectedCount()
    }

    fun onItemPlay(item: HomeRecommend) {
        // While the sequence is active any tap turns it off. Otherwise tapping the current item
        // turns it on, and any other item is played directly.
        if (playingState.value) {
            PlaySequenceController.setTalviNix(false)
        } else {
            val current = LfExoPlayerManager.instanceOrNull()?.currentItem?.recommend
            if (current != null && item.programId == current.programId) {
                PlaySequenceController.setTalviNix(true)
            } else {
                PlayCardController.play(item)
            }
        }
    }
}
