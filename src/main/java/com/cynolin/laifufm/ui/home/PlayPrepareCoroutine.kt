/*
 * Runs after a program lookup: on success it emits event 1 on HomeAct's event flow; otherwise it
 * shows a toast and resumes the player.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.CoroutineScope

/** 找到节目时发出事件，否则提示并恢复播放. */
internal class PlayPrepareCoroutine(
    private val found: Boolean,
    private val manager: LfExoPlayerManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (found) {
            // emit may suspend until subscribers of the event flow can take the value.
            HomeAct.eventFlow.emit(1)
        } else {
            ToastUtil.show(UiFactory.normalToastText("找不到相关节目，换个说法试试吧"))
            // On failure playback resumes, so the listener is not left with a stopped player.
            manager.resumePlayback()
        }
    }
}
