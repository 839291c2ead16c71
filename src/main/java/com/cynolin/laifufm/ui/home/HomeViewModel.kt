package com.cynolin.laifufm.ui.home

import androidx.lifecycle.viewModelScope
import app.host.VoiceInviteManager
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.AppCoroutines
import app.playlist.HomeTab
import app.telrelor.TipsHelper
import app.ui.UpdateDialogHelper
import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.custom.CustomHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.CoroutineScopes
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class HomeViewModel : EventViewModel() {

    val channels = createStateFlow(emptyList<Any>())
    val page = createStateFlow(HomeTab.Recommend)
    val events = EventFlowHost.createFlow(this)
    val muteOnLaunch = createStateFlow<Boolean?>(null)
    val loading = createStateFlow(false)

    // After a short delay, opens the host picker, or signals it when it is already in front
    val pollingJob = VoiceInviteManager(viewModelScope) {
        delay(600)
        // currentActivity() may throw. Any failure counts as no activity, so nothing opens.
        val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
        // Launching and event posting both happen on the UI thread.
        activity?.runOnUiThread {
            if (activity is CustomHostAct) {
                postEvent(VoiceInviteManager.refreshEvent(), Unit)
            } else {
                val lp = CustomHostLp(SelectHostLp(true))
                ActivityUtils.launchActivity(activity, CustomHostAct::class, lp, null)
            }
        }
    }

    init {
        UserProfile.refreshIfNeeded()
        // The saved default applies only while the value is still unset.
        if (muteOnLaunch.value == null) {
            muteOnLaunch.value = LocalData.saveHintFlow.value.defaultMuteOnLaunch
        }
        loadChannels()
        TipsHelper.startRetryJob(viewModelScope)
        pollingJob.startCollectors()
    }

    fun loadChannels() {
        val onError = CoroutineScopes.exceptionHandler
        viewModelScope.launch(AppCoroutines.defaultContext()) {
            try {
                val channelList = HomeApi.fetchChannelList()
                // Only the exact string "vertical" shows the mask. It is set before posting so
                // observers read the new value.
                HomeAct.isMaskShown = channelList.scrollStyle == "vertical"
                postEvent(events, HomeAct.isMaskShown)
                // tryEmit on a StateFlow always succeeds, and an equal list does not notify
                // collectors again.
                channels.tryEmit(channelList.list)
                UpdateDialogHelper.setChannelList(channelList)
            } catch (e: Exception) {
                // If the coroutine was cancelled, this rethrows, so cancellation never reaches the
                // error handler.
                ensureActive()
                onError(e)
            }
        }
    }

    fun selectPage(page: HomeTab) {
        this.page.tryEmit(page)
    }
}
