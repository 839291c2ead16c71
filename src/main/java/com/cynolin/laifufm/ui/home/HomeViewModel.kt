/*
 * Holds the home screen's state in flows: the channel list, the selected tab, the mute-on-launch
 * flag, and an event that reports whether the mask is shown. Creating it refreshes the profile and
 * copies the saved mute default. It then starts a channel load, the tips retry job and the
 * host-picker collectors. A load sets HomeAct.isMaskShown before emitting it, then publishes the
 * list and hands the response to the update dialog helper.
 */
package com.cynolin.laifufm.ui.home

import androidx.lifecycle.viewModelScope
import app.host.VoiceInviteManager
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.AppCoroutines
import app.telrelor.TipsHelper
import app.ui.UpdateDialogHelper
import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.custom.CustomHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.util.ChannelItem
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class HomeViewModel : EventViewModel() {

    val channels = createStateFlow(emptyList<ChannelItem>())
    val page = createStateFlow(HomeTab.Recommend)
    val events = createEventFlow(false)
    val muteOnLaunch = createStateFlow(false)
    val loading = createStateFlow(false)

    // After a short delay, opens the host picker, or signals it when it is already in front
    val pollingJob = VoiceInviteManager(viewModelScope) {
        delay(600)
        // A failed lookup becomes null, and a null activity skips the whole UI block.
        val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
        activity?.runOnUiThread {
            if (activity is CustomHostAct) {
                VoiceInviteManager.getPingChannel().emitSafely(Unit)
            } else {
                val lp = CustomHostLp(SelectHostLp(true))
                ActivityUtils.startActivity(activity, CustomHostAct::class, lp, null)
            }
        }
    }

    init {
        UserProfile.refreshIfNeeded()
        // The saved default applies at start.
        muteOnLaunch.value = LocalData.saveHintFlow.value.defaultMuteOnLaunch
        loadChannels()
        TipsHelper.startRetryJob(viewModelScope)
        pollingJob.startCollectors()
    }

    fun loadChannels() {
        val onError = exceptionHandler
        viewModelScope.launch(AppCoroutines.defaultContext()) {
            try {
                val channelList = HomeApi.fetchChannelList()
                // Only a scroll style of exactly "vertical" shows the mask; any other value hides
                // it.
                HomeAct.isMaskShown = channelList.scrollStyle == "vertical"
                events.emitSafely(HomeAct.isMaskShown)
                channels.tryEmit(channelList.list)
                UpdateDialogHelper.setChannelList(channelList)
            } catch (e: Exception) {
                // Rethrows if the load was cancelled, so cancellation is not passed to the error
                // handler as a failure.
                ensureActive()
                onError(e)
            }
        }
    }

    fun selectPage(page: HomeTab) {
        this.page.tryEmit(page)
    }
}
