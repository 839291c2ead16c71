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
import com.github.dravedor.utils.ui.e_2
import com.github.dravedor.utils.ui.l_2
import common.TipsKey
import common.toastEvent
import ext.backgroundContext
import ext.mainDispatcher
import ext.startAct
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.playlist.TalviNixManager
import app.telrelor.TipsHelper
import app.telrelor.VaCreateCasePresenter
import app.res.AppResources

class HomeViewModel2 : l_2() {

    private val homeState = HomeViewModel3(viewModelScope, 0)
    private val recommendList = VaCreateCasePresenter(viewModelScope, homeState)
    private val loadingState = e(false)
    private val sleepCountdown = e<Int?>(null)

    var currentItem: LfExoPlayerManager.PlaybackState? = null
        private set
    private val voiceManager: LfExoPlayerManager
        get() {
            return LfExoPlayerManager.getOrCreate()
        }

    private var sleepTimer: CountDownTimer? = null
    private val lock = Any()
    private val reportedProgramIds: MutableSet<Long> = mutableSetOf()

    /**
     * -1 when nothing is playing, which matches no program.
     */
    val currentProgramId: Long
        get() = currentItem?.recommend?.programId ?: -1

    fun getHomeState(): HomeViewModel3 {
        return homeState
    }

    fun getSleepCountdown(): MutableStateFlow<Int?> {
        return sleepCountdown
    }

    fun getRecommendList(): VaCreateCasePresenter {
        return recommendList
    }

    fun onPageSelected(channelId: Int) {
        homeState.setChannelId(channelId)
        homeState.restorePlayback()

        if (GuestAct.isActive) {
            return
        }
        val onError = com.github.dravedor.utils.ui.c()
        viewModelScope.launch(backgroundContext) {
            try {
                homeState.loadData()
                recommendList.selectProgram(-1L)
                delay(1000L)
                // Collectors started here keep running after another page is selected, so each one
                // checks that its channel is still the selected one.
                u(voiceManager.isPlayingFlow) { isPlaying ->
                    if (HomeViewModel3.eventFlow.value != channelId) {
                        return@u
                    }
                    if (!isPlaying && !MyApp.isVisible) {
                        homeState.stopRefresh()
                    }
                }
            } catch (e: Exception) {
                // Rethrows cancellation instead of reporting it as an error.
                ensureActive()
                onError(e)
            }
        }
        var isFirst = true
        u(HomeViewModel3.eventFlow) {
            // The first emission is the current value, not a reselection
            if (isFirst) {
                isFirst = false
                return@u
            }
            if (it != channelId) {
                return@u
            }
            homeState.requestRefresh(3)
        }
        // Starts at selection time, so the first tips refresh comes only after an hour has passed.
        var lastEnabled = System.currentTimeMillis()
        u(MyApp.eventFlow) { enabled ->
            if (HomeViewModel3.eventFlow.value != channelId) {
                return@u
            }
            if (enabled) {
                homeState.requestRefresh(2)
                val now = System.currentTimeMillis()
                // Refresh the tips at most once an hour
                if (now - lastEnabled > 3600000L) {
                    lastEnabled = now
                    TipsHelper.refresh(viewModelScope)
                }
            } else {
                withContext(mainDispatcher) {
                    homeState.stopRefresh()
                }
            }
        }
        var tipJobs: List<Job> = emptyList()
        u(TipsHelper.tipsFlow) { tips ->
            if (HomeViewModel3.eventFlow.value != channelId) {
                return@u
            }
            // Earlier scheduled tips are cancelled so repeated emissions do not stack refreshes.
            for (job in tipJobs) {
                job.cancel()
            }
            tipJobs = tips[TipsKey.RECV2.str]?.times?.map { time ->
                h().launch {
                    // Tip times are in seconds
                    delay(time * 1000 - System.currentTimeMillis())
                    // Refreshes only while the app is in the foreground.
                    if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        homeState.requestRefresh(5)
                    }
                }
            } ?: emptyList()
        }
        // Starts from the value read now, so only a real change of the personal setting pauses
        // playback and resets the list.
        var lastVoiceTag = LocalData.saveHintFlow.value.personal
        u(LocalData.saveHintFlow) {
            if (it.personal != lastVoiceTag) {
                lastVoiceTag = it.personal
                voiceManager.pausePlayback()
                homeState.resetRecommendState(true)
            }
        }
        u(HomeProgressEvents.tickFlow) {
            if (HomeViewModel3.eventFlow.value != channelId) {
                return@u
            }
            homeState.adapterHelper.notifyProgress()
        }
        u(voiceManager.progressFlow) { progress ->
            if (HomeViewModel3.eventFlow.value != channelId) {
                return@u
            }
            dispatchProgress(progress)
        }
        u(TalviNixManager.changesFlow) { (list, changed) ->
            if (HomeViewModel3.eventFlow.value != channelId) {
                return@u
            }
            homeState.updateTalviNix(list, changed)
        }
    }

    fun playRecommend(position: Int, item: HomeRecommend) {
        // Compared before setPendingProgramId replaces currentItem, which changes
        // currentProgramId.
        val isProgramChanged = item.programId != currentProgramId
        recommendList.mergeRecommend(position, item)

        homeState.upsertRecommend(position, 4)
        currentItem = voiceManager.setPendingProgramId(item.programId)

        // The click is reported only when a different program is chosen; tapping the playing one
        // again sends nothing.
        if (!isProgramChanged) {
            return
        }
        if (GuestAct.isActive) {
            return
        }

        val onError = com.github.dravedor.utils.ui.c()
        viewModelScope.launch(backgroundContext) {
            try {
                ClickReporter.programExposure(item.programId)
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            }
        }
    }

    fun toggleCollect() {
        val loading = e_2.g().b()
        val onError = com.github.dravedor.utils.ui.c()
        viewModelScope.launch(backgroundContext) {
            try {
                if (loading != null) {
                    l_2.n().emit(loading)
                }
                // Ends without a request when neither the pending nor the current item is
                // available.
                val item = voiceManager.setPendingProgramId(currentProgramId) ?: currentItem ?: return@launch
                ProgramApi.setCollect(currentProgramId, !item.isSubscribed)
                // The local flag flips only after the server call succeeds, so a failed call
                // leaves it unchanged.
                item.isSubscribed = !item.isSubscribed
                withContext(mainDispatcher) {
                    voiceManager.refreshPlaylist()
                    if (item.isSubscribed) {
                        g(l_2.o(), toastEvent(AppResources.collectSuccess))
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                // Runs on success, failure and cancellation, so the loading state is always
                // cleared.
                if (loading != null) {
                    l_2.n().emit(null)
                }
            }
        }
    }

    fun startSleepTimer(minutes: Int) {
        // Any running timer is cancelled first, so two countdowns never both pause playback.
        sleepTimer?.cancel()
        // For example 30 minutes gives 1800000 ms and a first countdown value of 1800 seconds.
        val totalMs = minutes * 60 * 1000L
        c(sleepCountdown, (totalMs / 1000).toInt())

        sleepTimer = object : CountDownTimer(totalMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                c(sleepCountdown, (millisUntilFinished / 1000).toInt())
            }

            override fun onFinish() {
                c(sleepCountdown, null)
                voiceManager.pausePlayback()
            }
        }.start()
    }

    fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        c(sleepCountdown, null)
    }

    fun launchHostActivity() {
        // If the call throws, nothing is launched.
        val activity = runCatching { e_2.i() }.getOrNull()
        activity?.runOnUiThread {
            activity.startAct(CustomHostAct::class, null, null)
        }
    }

    fun dispatchProgress(progress: LfExoPlayerManager.Progress) {
        if (HomeProgressEvents.isBlocked) {
            return
        }
        val currentItem = voiceManager.currentItem ?: return
        val recommend = currentItem.recommend ?: return
        val programId = progress.programId
        if (programId <= 0 || recommend.programId != programId) {
            return
        }
        // Only programs in the later-play list are removed when they finish.
        if (recommend.isTalviNix != true) {
            return
        }
        val durationMs = progress.durationMs
        if (durationMs <= 0) {
            return
        }
        val positionMs = progress.positionMs

        // Reached the end when the position is at or past the duration or at 99% of it; for
        // example 198000 of 200000 ms gives 0.99 and is handled.
        val ratio = positionMs.toDouble() / maxOf(durationMs, 1L).toDouble()
        if (positionMs < durationMs && ratio <= 1.0 && ratio < 0.99) {
            return
        }
        // The set stops the same program being deleted twice while a request for it is still
        // running. Progress keeps arriving after the threshold, so without it each tick would send
        // another request.
        val shouldReport = synchronized(lock) {
            if (reportedProgramIds.contains(programId)) {
                false
            } else {
                reportedProgramIds.add(programId)
                true
            }
        }
        if (shouldReport) {
            val onError = com.github.dravedor.utils.ui.c()
            viewModelScope.launch(backgroundContext) {
                try {
                    try {
                        ProgramApi.deleteProgram(listOf(programId))
                        TalviNixManager.onRemoved(listOf(programId), false)
                    } finally {
                        // Removed once the request finishes or fails, so the program can be
                        // handled again if it reaches the end later.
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
