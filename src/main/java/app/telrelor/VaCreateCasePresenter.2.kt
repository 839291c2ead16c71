/*
 * Drives a streaming program creation in the view model scope. After an optional loading signal
 * and a fixed wait, it applies the socket info and then polls ProgramApi. Polling ends on a
 * terminal server status, when the retry budget runs out, or when a listed API error arrives. Each
 * round maps the server status onto streamCreateState: half progress while generating, full
 * progress with the cover and a raised completion count on success, and a blank state on failure.
 * Playback may start mid-polling, and publishing happens on completion only once the first-create
 * tip has been dismissed.
 */
package app.telrelor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.ApiException
import app.lifecycle.fragment.CoroutineContextProvider
import base.mainDispatcher
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.voice.WsProgInfo
import com.cynolin.laifufm.util.LocalData
import com.github.dravedor.utils.ui.EventViewModel
import app.ui.AppLogger
import common.toastify
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaCreateCasePresenter : ViewModel() {

    /**
     * Launches and returns at once. When loading is given, it is emitted before any work and
     * cleared in finally, so every exit from the coroutine, errors included, ends the loading
     * signal. onError gets exceptions thrown outside the poll's runCatching, such as from
     * applyWsInfo.
     */
    private fun requestStreamingCreate(
        info: WsProgInfo,
        loading: CoroutineContextProvider?,
        onError: (Exception) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                // Together with the later 2000 ms wait, about 2.5 s passes before the first poll
                // request.
                delay(500)
                applyWsInfo(info)
                // The tip shows only while it is not yet dismissed. The same flag later decides
                // whether a finished result is auto-published, so a first-time user sees the tip
                // instead of an automatic publish.
                if (!LocalData.saveHint.value.firstCreatePublicTipDismissed) {
                    withContext(mainDispatcher) {
                        showFirstCreatePublicTip()
                    }
                }
                delay(2000)
                // 连续请求失败次数，成功轮询一次后清零
                var transientNetworkFailCount = 0
                // hlsStarted keeps playback from starting more than once per run. stateCleared
                // records that the state was reset after playback began. finished marks the
                // completion path.
                var hlsStarted = false
                var stateCleared = false
                var finished = false
                poll@ while (true) {
                    // runCatching turns any error thrown by the request into a failed result, so
                    // network errors are counted here instead of escaping to the outer catch.
                    val wrapper = runCatching {
                        ProgramApi.pollProgram(
                            wsCreateId,
                            wsProgramId
                        )
                    }

                    // 1. 异常
                    if (wrapper.isFailure) {
                        val exception = wrapper.exceptionOrNull()
                        // A response code in this list ends polling at once without retrying, and
                        // the code with its message goes to publishTextError rather than a toast.
                        if (exception is ApiException &&
                            arrayOf(40096).contains(exception.resp.code)
                        ) {
                            val resp = exception.resp
                            stopStreamCreatePolling()
                            setFlowValue(streamCreateState, StreamCreateState())
                            sendEvent(publishTextError, 40096 to resp.msgNonNull())
                            AppLogger.e(
                                tag,
                                "requestStreamingCreate,generate fail:creatID:${info.createId},programID:${info.streamProgramId}"
                            )
                            break@poll
                        }
                        if (exception == null) {
                            stopStreamCreatePolling()
                            setFlowValue(streamCreateState, StreamCreateState())
                            toastify("创建失败，请稍后重试")
                            AppLogger.e(
                                tag,
                                "create stream fail:creatID:${info.createId},programID:${info.streamProgramId}"
                            )
                            break@poll
                        }
                        // 网络异常时延迟后重试，最多 5 次
                        if (++transientNetworkFailCount <= 5) {
                            delay(retryDelayMillis(transientNetworkFailCount))
                            continue@poll
                        }
                        stopStreamCreatePolling()
                        setFlowValue(streamCreateState, StreamCreateState())
                        AppLogger.e(
                            tag,
                            "create stream fail:transientNetworkFailCount run out,creatID:${info.createId},programID:${info.streamProgramId}"
                        )
                        toastify("网络波动，已自动重试多次仍失败，请检查网络后重试")
                        break@poll
                    }

                    // The result is a success here, so getOrThrow cannot throw, and only the first
                    // list item is used.
                    val data = wrapper.getOrThrow()
                    val item = data.list?.firstOrNull()

                    // 2. 分状态处理
                    when (data.status) {
                        1 -> {
                            // 2 继续轮询
                            if (item != null) {
                                val merged = mergeServerRecommend(info, item, true)
                                // Playback starts on the first round whose merged result allows
                                // HLS and is not restarted by later rounds.
                                if (!hlsStarted && merged.playHls) {
                                    withContext(mainDispatcher) {
                                        StreamPlayer.play(merged)
                                    }
                                    hlsStarted = true
                                }
                            }
                            transientNetworkFailCount = 0
                            // Once playing, an unchanged version resets the state and marks it
                            // cleared. A changed version shows half progress with the static
                            // preview stopped, unless a reset already happened in this run.
                            val changed = lastShownVersion != streamVersion
                            if (hlsStarted) {
                                if (changed) {
                                    if (!stateCleared) {
                                        setFlowValue(
                                            streamCreateState,
                                            StreamCreateState(
                                                0.5,
                                                stopWatchPreviewStatic = true,
                                                streamVersion = streamVersion
                                            )
                                        )
                                    }
                                } else {
                                    setFlowValue(streamCreateState, StreamCreateState())
                                    stateCleared = true
                                }
                            } else {
                                setFlowValue(
                                    streamCreateState,
                                    StreamCreateState(0.5, isPolling = true)
                                )
                            }
                            // 关键：延迟后继续下一轮
                            delay(data.nextPollTime ?: 5000L)
                        }

                        // With no item, the loop exits without setting finished, so the closing
                        // stop call after the loop still runs.
                        2 -> {
                            // 3 完成
                            if (item == null) break@poll
                            val merged = mergeServerRecommend(info, item, false)
                            setRecommend(merged)
                            val changed = lastShownVersion != streamVersion
                            if (!changed) {
                                setFlowValue(streamCreateState, StreamCreateState())
                            } else {
                                // update reads the current state, so completeCount grows from its
                                // previous value, for example 2 becomes 3, instead of restarting.
                                streamCreateState.update {
                                    StreamCreateState(
                                        1.0,
                                        merged.albumCover,
                                        it.completeCount + 1,
                                        streamVersion = streamVersion
                                    )
                                }
                            }
                            if (LocalData.saveHint.value.firstCreatePublicTipDismissed) {
                                withContext(mainDispatcher) {
                                    autoPublish(merged)
                                }
                            }
                            // finished is set only here, so the closing stopStreamCreatePolling
                            // after the loop is skipped for completion alone.
                            finished = true
                            break@poll
                        }

                        // Status 3 is a reported failure; any other unknown status ends the loop
                        // without a toast.
                        3 -> {
                            // 4 失败
                            stopStreamCreatePolling()
                            setFlowValue(streamCreateState, StreamCreateState())
                            toastify("流式创建失败，请稍后重试")
                            break@poll
                        }

                        else -> break@poll
                    }
                }

                // 结尾收口
                if (!finished) stopStreamCreatePolling()
            } catch (e: Exception) {
                // ensureActive rethrows when the coroutine was cancelled, so cancellation is not
                // reported through onError.
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }
}
