/*
 * Routes each websocket message for the home fragment: subtitle messages refresh the subtitle UI,
 * and messages whose programId matches the playing item's recommend programId are dispatched by
 * header type to progress sync, player control, recommend routing, or toasts. Any exception is
 * caught and logged with the payload action instead of leaving the collector.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.ToastUtil
import app.playlist.JsonUtils
import app.ui.AppLogger
import app.ui.UiFactory
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.WsRecvDataMsg
import kotlinx.coroutines.flow.FlowCollector

class WsMessageDispatcher(private val fragment: HomeFragment) : FlowCollector<WsRecvDataMsg> {
    override suspend fun emit(msg: WsRecvDataMsg) {
        dispatchMessage(msg)
    }

    suspend fun dispatchMessage(msg: WsRecvDataMsg) {
        try {
            val exoPlayerMgr = LfExoPlayerManager.getOrCreate()
            // The player manager is fetched before this check, so an inactive fragment still
            // triggers getOrCreate but changes no UI.
            if (HomeFragment.checkInactive(fragment)) return
            // Subtitles are handled before the programId check, so they apply even when the
            // message belongs to another program.
            if (msg.header.type == "subtitle") {
                HomeFragment.setSubtitleObjStatic(fragment, msg.payload.convert())
                HomeFragment.updateSubtitleUiStatic(fragment)
            }
            // A missing current item or recommend gives null on the left, so no branch runs unless
            // the header programId also equals null; types without a branch are ignored.
            if (exoPlayerMgr.currentItem?.recommend?.programId == msg.header.programId) {
                when (msg.header.type) {
                    "create" -> HomeFragment.handleProgressSync(fragment, exoPlayerMgr, msg)
                    "control" -> HomeFragment.handlePlayerMessage(fragment, exoPlayerMgr, msg)
                    "ra" -> HomeFragment.routeCallRecommend(fragment, exoPlayerMgr, msg)
                    "toast" -> {
                        // Blank or missing toast text is never shown; it is reported through
                        // grayErrorLog with the programId.
                        val content = msg.payload.value.asString
                        if (!content.isNullOrBlank()) {
                            ToastUtil.show(UiFactory.normalToastText(content))
                        } else {
                            ClickReporter.grayErrorLog("Toast的内容为空：${msg.header.programId}")
                        }
                    }
                    "error" -> {
                        // A payload JsonUtils cannot turn into a string becomes empty, and empty
                        // error text shows no toast.
                        val errorMsg = JsonUtils.toStringOrNull(msg.payload.value) ?: ""
                        if (errorMsg.length > 0) {
                            UiFactory.normalToastText(errorMsg).show(fragment)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Only the fragment tag and payload action are logged, so one failing message does not
            // stop later messages from being collected.
            AppLogger.logDebug(
                HomeFragment.getTagName(fragment),
                "dispatch ws action failed: ${msg.payload.action}"
            )
        }
    }
}
