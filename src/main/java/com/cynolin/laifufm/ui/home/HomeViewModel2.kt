/*
 * Ties one home-page channel's playback, recommendation loading, tips, a sleep timer and TalviNix
 * completion handling together. onPageSelected stores the channel and, unless GuestAct is active,
 * cancels the jobs of the previous selection and starts fresh collectors; most of them skip their
 * work while the card index flow's value is another channel. playRecommend records the playing
 * item and reports an exposure when the program changes. The snapshot collector feeds
 * dispatchProgress, which deletes a finished TalviNix program. It uses lock and reportedProgramIds
 * to keep the same program from being sent twice at once.
 */
package com.cynolin.laifufm.ui.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import android.os.CountDownTimer
import com.cynolin.laifufm.MyApp
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.launchContext
import app.lifecycle.fragment.mainDispatcher
import app.ui.TipKind
import app.ui.UiFactory
import com.cynolin.laifufm.api.ProgramTalviNixApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.Job
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.playlist.TalviNixManager
import app.telrelor.TipsHelper
import app.telrelor.VaCreateCasePresenter
import app.res.AppResources

class HomeViewModel2 : EventViewModel() {

    /**
     * Built before recommendList, which takes it as a constructor argument; both are given
     * viewModelScope, which is cancelled when the view model is cleared.
     */
    private val homeState = HomeViewModel3(viewModelScope, 0)
    private val recommendList = VaCreateCasePresenter(viewModelScope, homeState)
    private val loadingState = createStateFlow(false)
    /**
     * Seconds left on the sleep timer, or null while no timer runs.
     */
    private val sleepCountdown = createStateFlow<Int?>(null)

    /**
     * Set only by playRecommend, from the voice manager's state for the chosen recommend.
     */
    var currentItem: LfExoPlayerManager.PlaybackState? = null
        private set
    /**
     * Fetched through getOrCreate on each access instead of being cached in a field.
     */
    private val voiceManager: LfExoPlayerManager
        get() {
            return LfExoPlayerManager.getOrCreate()
        }

    private var sleepTimer: CountDownTimer? = null
    private val lock = Any()
    /**
     * Guarded by lock; holds program ids whose delete request dispatchProgress has launched and
     * not yet finished.
     */
    private val reportedProgramIds: MutableSet<Long> = mutableSetOf()
    // What the last onPageSelected started (collectors, tip timers); selecting the page again cancels it.
    private val pageJobs = CopyOnWriteArrayList<Job>()

    /**
     * -1 while no item or recommend is set, so it never equals a real program id.
     */
    val currentProgramId: Long
        get() = currentItem?.recommend?.programId ?: -1

    /** collectEvent with the flow's own value type, kept among the page selection's jobs. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> collectTyped(flow: Flow<T>, block: suspend (T) -> Unit) = collectEvent(flow) { block(it as T) }.also { pageJobs += it }

    val state: HomeViewModel3 get() = homeState

    fun getHomeState(): HomeViewModel3 {
        return homeState
    }

    fun getSleepCountdown(): MutableStateFlow<Int?> {
        return sleepCountdown
    }

    fun getRecommendList(): VaCreateCasePresenter {
        return recommendList
    }

    /**
     * The channel id and search state change even for a guest, but a guest returns before the old
     * jobs are cancelled, so the previous collectors keep running.
     */
    fun onPageSelected(channelId: Int) {
        homeState.channelId = channelId
        homeState.clearSearchState()

        if (GuestAct.isActive) {
            return
        }
        // Cancelling before clearing stops the last selection's collectors and tip timers, so two
        // selections never both react to the same flows.
        pageJobs.forEach { it.cancel() }
        pageJobs.clear()
        val onError = exceptionHandler
        // The isPlaying collector starts only after recommends are collected and one further
        // second has passed. ensureActive rethrows when the job was cancelled, so a reselection is
        // not reported as an error.
        pageJobs += viewModelScope.launch(launchContext()) {
            try {
                homeState.collectRecommendsSuspend()
                recommendList.setSelectedRecommend(null)
                delay(1000L)
                collectTyped(voiceManager.isPlayingFlow) { isPlaying ->
                    if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                        return@collectTyped
                    }
                    // Saves the playlist when playback stops while the app is in the background.
                    if (!isPlaying && !MyApp.inForeground) {
                        homeState.savePlaylistIfCurrent()
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            }
        }
        // Without this flag, the current value delivered on subscription would reload the card
        // straight after selection.
        var isFirst = true
        collectTyped(HomeViewModel3.getCardIdxFlow()) {
            // The first emission is the current value, not a reselection
            if (isFirst) {
                isFirst = false
                return@collectTyped
            }
            if (it != channelId) {
                return@collectTyped
            }
            // Only a later emission equal to this channel's id, meaning the card was selected
            // again, triggers the reload.
            homeState.reloadFromCard(3)
        }
        // Starts at selection time, so the first tip refresh needs an enabled event more than an
        // hour later. With events at 30 and 61 minutes, only the second refreshes and resets the
        // clock.
        var lastEnabled = System.currentTimeMillis()
        collectTyped(MyApp.eventFlow) { enabled ->
            if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                return@collectTyped
            }
            if (enabled) {
                homeState.reloadFromCard(2)
                val now = System.currentTimeMillis()
                // Refresh the tips at most once an hour
                if (now - lastEnabled > 3600000L) {
                    lastEnabled = now
                    TipsHelper.startRetryJob(viewModelScope)
                }
            } else {
                // The save runs on the main dispatcher, while this collector may run elsewhere.
                withContext(mainDispatcher()) {
                    homeState.savePlaylistIfCurrent()
                }
            }
        }
        var tipJobs: List<Job> = emptyList()
        collectTyped(TipsHelper.tipsMapFlow) { tips ->
            if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                return@collectTyped
            }
            // A new tips map replaces every timer scheduled for the previous one.
            for (job in tipJobs) {
                job.cancel()
            }
            // Each time is turned into a delay from now. With now = 1,000,000 ms and time = 1,005
            // s, the delay is 5,000 ms. A time already past gives a non-positive delay, which
            // returns at once.
            tipJobs = tips[TipKind.RECV2.str]?.times?.map { time ->
                viewModelScope.launch {
                    // Tip times are in seconds
                    delay(time * 1000 - System.currentTimeMillis())
                    // The card reloads only if the process is resumed when the timer fires;
                    // otherwise the tip passes without effect.
                    if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        homeState.reloadFromCard(5)
                    }
                }
            } ?: emptyList()
            pageJobs += tipJobs
        }
        // Seeded from the current value, so the value delivered on subscription matches and does
        // not pause playback.
        var lastVoiceTag = LocalData.saveHintFlow.value.personal
        collectTyped(LocalData.saveHintFlow) {
            if (it.personal != lastVoiceTag) {
                lastVoiceTag = it.personal
                voiceManager.pausePlayback()
                // A change in the personal setting stops the audio and resets the recommend state.
                homeState.resetRecommendState(true)
            }
        }
        collectTyped(HomeProgressEvents.tickFlow) {
            if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                return@collectTyped
            }
            homeState.refreshFlow.emitSafely(Unit)
        }
        collectTyped(voiceManager.snapshotFlow) { progress ->
            if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                return@collectTyped
            }
            dispatchProgress(progress)
        }
        collectTyped(TalviNixManager.talviNixEvents) { (list, changed) ->
            if (HomeViewModel3.getCardIdxFlow().value != channelId) {
                return@collectTyped
            }
            homeState.updateTalviNixFlags(list, changed)
        }
    }

    fun playRecommend(position: Int, item: HomeRecommend) {
        // Compared before currentItem is replaced below, so it tells whether this call moves to
        // another program.
        val isProgramChanged = item.programId != currentProgramId
        recommendList.onPageSelected(position, item)

        homeState.loadNextPage(position, 4)
        currentItem = voiceManager.getOrCreateItemState(item)

        // Replaying the same program updates the list and item state but sends no second exposure.
        if (!isProgramChanged) {
            return
        }
        if (GuestAct.isActive) {
            return
        }

        val onError = exceptionHandler
        viewModelScope.launch(launchContext()) {
            try {
                ClickReporter.programExposure(item.programId)
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            }
        }
    }

    /**
     * Flips the collected flag of the current program on the server, then locally.
     */
    fun toggleCollect() {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        viewModelScope.launch(launchContext()) {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                // The manager's state for the id is preferred over currentItem. If neither exists
                // the job returns, and the finally block still hides the loading indicator.
                val item = voiceManager.getItemState(currentProgramId) ?: currentItem ?: return@launch
                ProgramApi.setCollect(currentProgramId, !item.collected)
                // The local flag changes only after setCollect returns without throwing, so a
                // failed request leaves it as it was.
                item.collected = !item.collected
                withContext(mainDispatcher()) {
                    voiceManager.refreshProgress()
                    if (item.collected) {
                        EventViewModel.toastFlow.emitSafely(UiFactory.normalToast(AppResources.collectSuccess))
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }

    fun startSleepTimer(minutes: Int) {
        sleepTimer?.cancel()
        // For 5 minutes, totalMs is 300,000 and the countdown starts at 300, then drops on each
        // one-second tick.
        val totalMs = minutes * 60 * 1000L
        sleepCountdown.value = (totalMs / 1000).toInt()

        // The previous timer was cancelled above, so only one countdown writes sleepCountdown.
        sleepTimer = object : CountDownTimer(totalMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sleepCountdown.value = (millisUntilFinished / 1000).toInt()
            }

            // Clears the countdown before pausing, so observers see no timer once playback stops.
            override fun onFinish() {
                sleepCountdown.value = null
                voiceManager.pausePlayback()
            }
        }.start()
    }

    fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        sleepCountdown.value = null
    }

    /**
     * Cancels the timer so it cannot pause playback after this view model is gone.
     */
    override fun onCleared() {
        sleepTimer?.cancel()
        sleepTimer = null
        super.onCleared()
    }

    fun launchHostActivity() {
        // If currentActivity throws, the result is null and nothing is started.
        val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
        activity?.runOnUiThread {
            ActivityUtils.startActivity(activity, CustomHostAct::class, null, null)
        }
    }

    fun dispatchProgress(progress: LfExoPlayerManager.PlaybackSnapshot) {
        // The early returns drop snapshots while blocked, for another program, for non-TalviNix
        // items, or with no known duration.
        if (HomeProgressEvents.isBlocked) {
            return
        }
        val currentItem = voiceManager.currentItem ?: return
        val recommend = currentItem.recommend ?: return
        val programId = progress.programId
        if (programId <= 0 || recommend.programId != programId) {
            return
        }
        if (recommend.isTalviNix != true) {
            return
        }
        val durationMs = progress.durationMs
        if (durationMs <= 0) {
            return
        }
        val positionMs = progress.positionMs

        // Continues only when the position reaches the duration or the ratio is at least 0.99.
        // With duration 600,000 ms, position 594,000 continues, and 593,000 (about 0.988) returns.
        val ratio = positionMs.toDouble() / maxOf(durationMs, 1L).toDouble()
        if (positionMs < durationMs && ratio <= 1.0 && ratio < 0.99) {
            return
        }
        // The check and the add happen under one lock, so among overlapping snapshots only the
        // first launches a delete.
        val shouldReport = synchronized(lock) {
            if (reportedProgramIds.contains(programId)) {
                false
            } else {
                reportedProgramIds.add(programId)
                true
            }
        }
        if (shouldReport) {
            val onError = exceptionHandler
            viewModelScope.launch(launchContext()) {
                try {
                    // The inner finally removes the id whether the delete succeeds or throws, so
                    // the program can be handled again later. The outer catch then reports any
                    // failure.
                    try {
                        ProgramTalviNixApi.deletePrograms(listOf(programId))
                        TalviNixManager.setTalviNixState(listOf(programId), false)
                    } finally {
                        synchronized(lock) {
                            reportedProgramIds.remove(programId)
                        }
                    }
                } catch (e: Exception) {
                    ensureActive()
                    onError(e)
                }
            }
        }
    }
}
