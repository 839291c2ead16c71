package app.telrelor

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.deviceid.WxShareHelper
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.api.TelreLorImageReqDto
import com.cynolin.laifufm.api.TelreLorImageSentenceDto
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.SubtitleObj
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Making the share image of the picked paragraphs: idle, running, failed, or done with a local file path. */
sealed interface ShareUiState {
    data object Idle : ShareUiState
    data object Loading : ShareUiState
    data class Error(val message: String) : ShareUiState
    data class Success(val path: String) : ShareUiState
}

/** Builds the share-image request (program/subtitle/share_image) from the chosen sentences. */
object TelreLorBuilder {
    /**
     * Each sentence lasts until the next one in [allSubtitles] starts, the last one until
     * [durationMs]; null without a program or without chosen sentences.
     */
    fun buildShareRequest(
        programId: Long,
        durationMs: Long,
        allSubtitles: List<SubtitleObj>,
        chosen: List<SubtitleObj>,
    ): TelreLorImageReqDto? {
        if (programId <= 0L || chosen.isEmpty()) return null
        val sentences = chosen.map { s ->
            val next = allSubtitles.firstOrNull { it.start > s.start }?.start ?: durationMs
            TelreLorImageSentenceDto(s.start, (next - s.start).coerceAtLeast(0L), s.textCn, s.textEn, s.speakerName, s.speakerId)
        }
        return TelreLorImageReqDto(programId, sentences)
    }
}

/** Whether the paragraph-pick screen is up, whether something is picked, and program changes seen meanwhile. */
object TelreLorSelectSession {
    var isShown = false
        private set
    var hasSelection = false
        private set
    var programChanges = 0
        private set

    fun onScreenShown() {
        isShown = true
        programChanges = 0
    }

    fun onScreenDisposed() {
        isShown = false
        hasSelection = false
    }

    fun setHasSelection(selected: Boolean) {
        hasSelection = selected
    }

    fun onProgramChanged() {
        if (isShown) programChanges++
    }
}

/**
 * The paragraphs picked on the share screen (at most [MAX_SELECTION]) and the share image made
 * from them.
 */
class SubtitleSelectViewModel(
    private var subtitles: List<SubtitleObj>,
    preselected: List<SubtitleObj>,
) : ViewModel() {
    private val selected = MutableStateFlow(
        preselected.mapNotNull { p -> subtitles.indexOfFirst { it.start == p.start }.takeIf { it >= 0 } }.toSet()
    )
    val selectedIndexFlow: StateFlow<Set<Int>> get() = selected

    private val shareFlow = MutableStateFlow<ShareUiState>(ShareUiState.Idle)
    val shareState: StateFlow<ShareUiState> get() = shareFlow

    private var scrollToSelection = selected.value.isNotEmpty()
    private var shareJob: Job? = null

    fun setSubtitles(list: List<SubtitleObj>) {
        subtitles = list
    }

    /** Picks or drops paragraph [index]; picking past the limit calls [onLimit] instead. */
    fun toggleSelection(index: Int, preview: Boolean, onLimit: () -> Unit) {
        val current = selected.value
        if (index in current) {
            selected.value = current - index
        } else if (current.size >= MAX_SELECTION) {
            if (!preview) onLimit()
        } else {
            selected.value = current + index
        }
    }

    /** True once, for a screen opened with paragraphs already picked. */
    fun shouldScrollToSelection(): Boolean = scrollToSelection.also { scrollToSelection = false }

    fun cancelShareRequest() {
        shareJob?.cancel()
        shareJob = null
        shareFlow.value = ShareUiState.Idle
    }

    /** Asks the server for the image of the [sortedIndices] paragraphs and downloads it. */
    fun requestShareImage(snapshot: LfExoPlayerManager.PlaybackSnapshot?, subtitles: List<SubtitleObj>, sortedIndices: List<Int>) {
        val chosen = sortedIndices.mapNotNull { subtitles.getOrNull(it) }
        val dto = TelreLorBuilder.buildShareRequest(snapshot?.programId ?: 0L, snapshot?.durationMs ?: 0L, subtitles, chosen)
        if (dto == null) {
            shareFlow.value = ShareUiState.Error("无法获取节目或字幕信息")
            return
        }
        shareJob?.cancel()
        shareFlow.value = ShareUiState.Loading
        shareJob = viewModelScope.launch {
            shareFlow.value = try {
                val url = ProgramApi.shareSubtitleImage(dto).shareImageUrl
                ShareUiState.Success(WxShareHelper.downloadImageFile(url).absolutePath)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ShareUiState.Error("网络错误，请稍后重试")
            }
        }
    }

    companion object {
        const val MAX_SELECTION = 10
    }
}

class SubtitleSelectViewModelFactory(
    private val subtitles: List<SubtitleObj>,
    private val selected: List<SubtitleObj>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SubtitleSelectViewModel(subtitles, selected) as T
}

/** Dark status-bar icons over the screen's light background. */
@Composable
fun TelreLorStatusBar() {
    val view = LocalView.current
    if (view.isInEditMode) return
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
    }
}
