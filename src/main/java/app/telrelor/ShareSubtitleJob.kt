package app.telrelor

import androidx.compose.runtime.MutableState
import app.api.ClickEvent as ReportEvent
import app.api.Page as ReportSource
import app.lifecycle.fragment.show
import app.ui.UiFactory
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.SubtitleObj

suspend fun shareSubtitle(
    subtitle: SubtitleObj, isVisible: MutableState<Boolean>, shareUrlState: MutableState<String?>
) {
    val snapshot = LfExoPlayerManager.getInstance().snapshot

    // Without a snapshot, id and duration fall back to 0 and the list to empty; a null request is
    // handled below.
    val programId = snapshot?.programId2 ?: 0L
    val programDuration = snapshot?.durationMs ?: 0L
    val subtitles = snapshot?.sentences ?: emptyList<SubtitleObj>()
    val dto =
        TelreLorBuilder.buildShareRequest(
            programId,
            programDuration,
            subtitles,
            listOf(subtitle)
        )
    // The click is reported before validation, using -1 when no program id exists.
    ClickReporter.instance.reportSentenceShareClick(
        ReportEvent.ClickShare, snapshot?.programId2 ?: -1L, ReportSource.Main
    )
    if (dto == null) {
        UiFactory.text("无法获取节目或字幕信息").show()
        writeVisibilityFlag(isVisible, false)
        return
    }
    // Any exception from the request shows a toast instead of propagating.
    runCatching {
        ProgramApi.shareSubtitleImage(dto)
    }.onSuccess { resp ->
        writeSubtitleText(shareUrlState, resp.shareImageUrl)
    }.onFailure {
        UiFactory.text("网络错误，请稍后重试").show()

    }

    // Reached after both success and failure, so the visibility flag is always cleared.
    writeVisibilityFlag(isVisible, false)
}
