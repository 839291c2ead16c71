/*
 * Requests a share image for one subtitle line. It builds the request from the player's last
 * snapshot, reports the share click, calls the API and stores the returned image url in
 * shareUrlState. Failures show a toast instead, and isVisible ends false on every normal return.
 * renderTelreLorImage wraps this with throwaway state so that it can return the url directly.
 */
package app.telrelor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.api.ClickEvent as ReportEvent
import app.api.Page as ReportSource
import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.SubtitleObj
import kotlin.coroutines.cancellation.CancellationException

suspend fun shareSubtitle(
    subtitle: SubtitleObj, isVisible: MutableState<Boolean>, shareUrlState: MutableState<String?>
) {
    val snapshot = LfExoPlayerManager.instance().lastSnapshot

    // When there is no snapshot, these fall back to 0 and an empty list rather than failing here.
    val programId = snapshot?.programId ?: 0L
    val programDuration = snapshot?.durationMs ?: 0L
    val subtitles = snapshot?.sentences ?: emptyList<SubtitleObj>()
    val dto =
        TelreLorBuilder.buildShareRequest(
            programId,
            programDuration,
            subtitles,
            listOf(subtitle)
        )
    // The click is reported before the null check, so it is logged even when no request could be
    // built; the program id is -1 when there is no snapshot.
    ClickReporter.reportSentenceShareClick(
        ReportEvent.ClickShare, snapshot?.programId ?: -1L, ReportSource.Main
    )
    if (dto == null) {
        ToastUtil.show(UiFactory.normalToastText("无法获取节目或字幕信息"))
        isVisible.value = false
        return
    }
    // Any exception from the request other than cancellation shows a toast instead of propagating.
    runCatching {
        ProgramApi.shareSubtitleImage(dto)
    }.onSuccess { resp ->
        shareUrlState.value = resp.shareImageUrl
    }.onFailure {
        // Rethrowing keeps coroutine cancellation working; swallowing it would let this function
        // go on after its scope was cancelled.
        if (it is CancellationException) throw it
        ToastUtil.show(UiFactory.normalToastText("网络错误，请稍后重试"))

    }

    isVisible.value = false
}

/** The share-image url of one subtitle line, or null when it could not be made (a toast tells why). */
suspend fun renderTelreLorImage(subtitle: SubtitleObj): String? =
    mutableStateOf<String?>(null).also { shareSubtitle(subtitle, mutableStateOf(true), it) }.value
