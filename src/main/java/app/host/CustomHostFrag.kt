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
import androidx.fragment.app.activityViewModels
import app.res.AppColors
import com.github.dravedor.utils.ui.BaseFragment

/**
 * 创作页：选出节目的主持人，再和他们聊出节目的主题（主持人一栏、引导对话、示例问题、输入框）。
 */
class CustomHostFrag : BaseFragment() {
    private val viewModel: CreateProgramViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }

    override fun setupView() {
        // The voice recorder reads the round code and the selected hosts of the attached instance.
        CreateProgramViewModel.attach(viewModel)
        viewModel.initData()
        (requireView() as ComposeView).setContent { ChatScreen() }
    }

    override fun onDestroyView() {
        CreateProgramViewModel.detach(viewModel)
        super.onDestroyView()
    }

    /** A typed or picked text: prepared by sendText, then sent when the view model allows it. */
    private fun send(text: String) {
        viewModel.sendText(text)
        viewModel.submitText(text)
    }

    @Composable
    private fun ChatScreen() {
        val hosts by viewModel.allHostsFlow.collectAsState()
        val meta by viewModel.pageMetaConfig.collectAsState()
        val messages by viewModel.quickOptions.collectAsState()
        var input by remember { mutableStateOf("") }
        Column(Modifier.fillMaxSize().padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(meta.title, Modifier.padding(horizontal = 16.dp), colorResource(AppColors.textPrimary), 20.sp)
            HostSelectorRow(hosts, meta, onClickHost = { viewModel.toggleHostSelection(it, true) })
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(messages) { message -> ChatBubble(message) }
            }
            if (messages.isEmpty()) FewshotRow(meta.fewShots, null, onClickFewshot = ::send)
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(input, { input = it }, Modifier.weight(1f))
                Text("发送", Modifier.padding(start = 12.dp).clickable {
                    if (input.isNotBlank()) send(input.also { input = "" })
                }, colorResource(AppColors.textPrimary), 16.sp)
            }
        }
    }

    @Composable
    private fun ChatBubble(message: ChatMessage) {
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
            message.quickOptions.forEach { option ->
                Text(option, Modifier.clickable { send(option) }.padding(vertical = 4.dp), colorResource(AppColors.textPrimary), 14.sp)
            }
            if (message.footer.isNotBlank()) Text(message.footer, color = colorResource(AppColors.secondaryText), fontSize = 12.sp)
        }
    }
}
