/*
 * Runs the create screen, a Compose UI placed in a fragment. Users pick hosts and agree on a
 * program topic by chatting with them, either by typing text, tapping suggestions or holding to
 * speak. State lives in the activity-scoped CreateProgramViewModel, which this fragment attaches
 * so that the voice recorder can read it. Text goes to the hosts through VoiceMessenger, and their
 * replies come back as WsRecvDataMsg events that update the guide round and chat options. A reply
 * of type "create" carries the finished program, which is stored for the home screen before the
 * user is sent there.
 */
package app.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.audio.parseCreateChatSessionMeta
import app.audio.parseWsProgInfo
import app.onboarding.VoiceButtonHost
import app.res.AppColors
import app.util.PermissionRequester
import com.cynolin.laifufm.ui.create.PendingProgInfo
import com.cynolin.laifufm.util.HostInfo
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.voice.VoiceMessenger
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.cynolin.laifufm.ui.voice.VoiceScene
import com.cynolin.laifufm.ui.voice.WsRecvDataMsg
import com.github.dravedor.utils.ui.BaseFragment
import kotlinx.coroutines.launch

/**
 * 创作页：选出节目的主持人，再和他们聊出节目的主题（主持人一栏、引导对话、示例问题、输入框）。
 */
class CustomHostFrag : BaseFragment(), VoiceButtonHost {
    /**
     * Scoped to the activity, so other fragments of that activity share the same chat and host
     * state.
     */
    private val viewModel: CreateProgramViewModel by activityViewModels()

    /**
     * The host activity must be a CustomHostAct; the speak button takes its record-audio
     * permission from there.
     */
    override val permissionRequester: PermissionRequester get() = (requireActivity() as CustomHostAct).recordAudioPermission
    override val fragment: Fragment get() = this
    override fun doOnSpeak(speaking: Boolean) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // The composition is disposed when the view's lifecycle is destroyed, and not when the
            // view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }

    override fun setupView() {
        // The voice recorder reads the round code and the selected hosts of the attached instance.
        CreateProgramViewModel.attach(viewModel)
        // initData runs after attach, so recorder reads during loading already see this instance.
        viewModel.initData()
        (requireView() as ComposeView).setContent { ChatScreen() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each return to STARTED checks again for a pending host and collects the voice events
            // anew; stopping cancels the collection.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A friend's voice accepted while this screen was closed opens its editor (VoiceInviteManager.bindHost).
                VoiceInviteManager.currentHost?.let { VoiceInviteManager.currentHost = null; (requireActivity() as CustomHostAct).showLp(it) }
                VoiceRecordOverlay.voiceEvents().collect(::onMessage)
            }
        }
    }

    /** The hosts' answers over the voice WebSocket: the guide chat, and the program they made. */
    private fun onMessage(message: WsRecvDataMsg) {
        message.payload.parseCreateChatSessionMeta()?.round?.let {
            // Round 1 maps to Round1 and round 2 to Round2; any other number, such as 0 or 3, maps
            // to None. A message without a round leaves the state as it was.
            viewModel.setRoundState(if (it == 1) GuideRound.Round1 else if (it == 2) GuideRound.Round2 else GuideRound.None)
        }
        // Missing lead, options or footer become empty values, so the view model always gets
        // non-null arguments.
        message.payload.chatResponse?.let { viewModel.showOptions(it.lead.orEmpty(), it.options.orEmpty(), it.footer.orEmpty()) }
        // Program info is parsed only for messages whose header type is "create"; other types
        // never leave the page.
        val info = if (message.header.type == "create") message.payload.parseWsProgInfo() else null
        if (info != null) {
            // Home shows the new program's card and plays it once made (HomeFragment.onResume).
            PendingProgInfo.info = info
            // The chat is cleared before leaving, so a new visit to this screen starts with an
            // empty conversation.
            viewModel.resetChat()
            (requireActivity() as CustomHostAct).navigateToHome()
        }
    }

    override fun onDestroyView() {
        // Detached before the view goes away, so the recorder stops seeing this view model once
        // the screen is gone.
        CreateProgramViewModel.detach(viewModel)
        super.onDestroyView()
    }

    /** A typed or picked text: shown in the chat (sendText/submitText) and sent to the hosts over the voice WebSocket. */
    private fun send(text: String, scene: VoiceScene = VoiceScene.CustomHostGui) {
        // Blank text, or a true result from validatePending, drops the input: nothing is shown and
        // nothing is sent.
        if (text.isBlank() || CreateProgramViewModel.validatePending()) return
        viewModel.sendText(text)
        viewModel.submitText(text)
        // The round code is read at send time, so the message carries the round set by the latest
        // reply; the scene tells typed text and picked examples apart.
        VoiceMessenger.messageSender().sendText(VoiceMessenger.apiSession(), scene.playerScene, text, viewModel.getRoundCode(), null, scene)
    }

    @Composable
    private fun ChatScreen() {
        val hosts by viewModel.allHostsFlow.collectAsState()
        val meta by viewModel.pageMetaConfig.collectAsState()
        val messages by viewModel.quickOptions.collectAsState()
        // Kept across recompositions but not across a configuration change, since remember is used
        // rather than rememberSaveable.
        var input by remember { mutableStateOf("") }
        Column(Modifier.fillMaxSize().padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(meta.title, Modifier.padding(horizontal = 16.dp), colorResource(AppColors.textPrimary), 20.sp)
            HostSelectorRow(hosts, meta, onClickHost = { viewModel.toggleHostSelection(it, true) })
            var guideClosed by remember { mutableStateOf(false) }
            // guideClosed lives only in this composition, so it hides the row at once while the
            // request below makes the hide last.
            if (meta.shouldShowCreateHostGuide && !guideClosed) {
                // The create-host guide: its text opens the editor; × hides it for good (page/create_host_guide/hide).
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(meta.createHostGuideText, Modifier.weight(1f).clickable { viewModel.toggleHostSelection(HostInfo()) },
                        colorResource(AppColors.textPrimary), 14.sp)
                    Text("×", Modifier.padding(start = 12.dp).clickable {
                        guideClosed = true
                        // Launched in the fragment's lifecycle scope, so leaving the screen does
                        // not cancel it; runCatching discards any failure, so the row stays hidden
                        // locally even when the request fails.
                        lifecycleScope.launch { runCatching { ChatApiSyncTask().run() } }
                    }, colorResource(AppColors.secondaryText), 16.sp)
                }
            }
            // The weight gives the list all the height the other rows leave free.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(messages) { message -> ChatBubble(message) }
            }
            // Example questions appear only until the first message exists, and a tap sends the
            // question in the few-shot scene.
            if (messages.isEmpty()) FewshotRow(meta.fewShots, null, onClickFewshot = { send(it, VoiceScene.CustomHostFewShot) })
            // Hold to speak the topic instead (VoiceScene.CustomHostVui, round code from CreateProgramViewModel).
            AndroidView({ ctx -> LinearLayout(ctx).apply { addSpeakBtn(false, "按住说话", VoiceScene.CustomHostVui) } }, Modifier.align(Alignment.CenterHorizontally))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(input, { input = it }, Modifier.weight(1f))
                Text("发送", Modifier.padding(start = 12.dp).clickable {
                    // also clears the field but passes the old text: typing "hi" sends "hi" and
                    // leaves the field empty.
                    if (input.isNotBlank()) send(input.also { input = "" })
                }, colorResource(AppColors.textPrimary), 16.sp)
            }
        }
    }

    @Composable
    private fun ChatBubble(message: ChatMessage) {
        // The user's messages are aligned to the right and the hosts' messages to the left.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                message.text,
                Modifier.background(colorResource(AppColors.fewshotBackground), RoundedCornerShape(14.dp)).padding(12.dp),
                colorResource(AppColors.textPrimary), 16.sp
            )
            // Each quick option is sent as a typed message, in the default GUI scene.
            message.quickOptions.forEach { option ->
                Text(option, Modifier.clickable { send(option) }.padding(vertical = 4.dp), colorResource(AppColors.textPrimary), 14.sp)
            }
            // Nothing is drawn for a blank footer.
            if (message.footer.isNotBlank()) Text(message.footer, color = colorResource(AppColors.secondaryText), fontSize = 12.sp)
        }
    }
}
