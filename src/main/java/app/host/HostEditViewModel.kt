/*
 * Holds the editing state for one host record. submitHost loads page metadata, then a blank
 * record, an invite-received record or an existing host, and hands it to applyHostInfo.
 * applyHostInfo stores the record, emits it on events and resets voiceState. The save paths write
 * name, description, an optional uploaded head image and the voice into that stored record, save
 * it through HostApi, keep the returned hostId and may call refreshList. applyHostInfo must run
 * before saveHostDetails or share, since both force inputHost non-null.
 */
package app.host

import android.graphics.Bitmap
import app.ui.StatusCategory
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.util.HostIdType
import com.cynolin.laifufm.util.HostInfoEdit
import com.cynolin.laifufm.util.HostInfoEdit.Voice
import com.cynolin.laifufm.util.PageMeta3
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.delay

class HostEditViewModel(
    override val scope: CoroutineScope,
    private val refreshList: suspend () -> Unit,
) : EventFlowHost, CoroutineLauncher {
    /**
     * With no replay and one drop-oldest buffer slot, a collector that starts late misses earlier
     * records, and an unread record is replaced by the next.
     */
    val events = MutableSharedFlow<HostInfoEdit>(0, 1, BufferOverflow.DROP_OLDEST)
    var inputHost: HostInfoEdit? = null
        private set
    var headBitmap: Bitmap? = null
    var isLoading = false
    val voiceState = createStateFlow(Voice())
    val pageMetaState = createStateFlow(PageMeta3())

    fun saveAndRefresh(name: String, desc: String) {
        launchIn {
            saveHostDetails(name, desc, true)
            // share runs after the save, so it reads the hostId the save just stored.
            share()
            isLoading = false
        }
    }

    fun submitHost(lp: CreateHostLp) {
        // Both ids null means a new host, so a blank record is applied.
        if (lp.hostId == null && lp.roomId == null) {
            launchIn(null) {
                pageMetaState.emitTo(HostApi.getPageMetaData(3).page_meta_3!!)
                delay(50)
                applyHostInfo(HostInfoEdit())
            }

        } else {
            launchIn(null) {
                pageMetaState.emitTo(HostApi.getPageMetaData(3).page_meta_3!!)
                // When both ids are set, roomId wins and the invite is received instead of loading
                // the host.
                val hostInfo =
                    if (lp.roomId != null) HostApi.receiveInvite(lp.roomId, true)!! else HostApi.getHost(
                        lp.hostId!!
                    )
                delay(50)
                applyHostInfo(hostInfo)
            }

        }
    }


    fun share() {
        val id = inputHost!!.hostId!!
        ClickReporter.reportRelatedClick(id)
        EventViewModel.navigationFlow.emitSafely(
            ShareDialogLp(
                secondaryType = HostIdType(
                    id,
                    StatusCategory().rawType
                )
            )
        )
    }

    suspend fun saveHostDetails(
        name: String,
        desc: String,
        refresh: Boolean,
    ) {
        val inputHost = inputHost!!
        inputHost.name = name
        inputHost.personality = desc

        headBitmap?.let { inputHost.headUrl = SmsAuthApi.uploadBitmap(it) }

        // A voice without an id is not sent
        inputHost.voice = if (voiceState.value.voiceId == null) null else voiceState.value

        // A new host gets its id here from the save response.
        inputHost.hostId = HostApi.saveHostInfo(inputHost).hostId
        if (refresh)
            refreshList()
    }

    fun applyHostInfo(future: HostInfoEdit) {
        inputHost = future
        events.emitSafely(future)
        // A record without a voice resets voiceState to a default Voice, which has no voiceId.
        voiceState.emitTo(future.voice ?: Voice())
    }

    fun saveHostWithCallback(name: String, desc: String, onComplete: suspend () -> Boolean) {
        launchIn {
            saveHostDetails(name, desc, true)
            // resultFlow emits only when onComplete returns true after the save.
            if (onComplete()) {
                EventViewModel.resultFlow.emitSafely(Unit)
            }
        }
    }

}
