/*
 * Turns user actions into click-log items and sends them to a click-log server, and also makes two
 * direct API posts: one for program exposure and one for listening progress. Most public methods
 * build one ClicklogItem with a fixed event number. They fill fields such as type, from, content,
 * programid or albumid, often from the home player's current item, then hand the item to send,
 * which queues it in a bounded channel without blocking. A single coroutine started in init drains
 * that channel in order, stamps each item with the time and the signed-in user id, and posts it
 * inside retry as a protobuf request holding that one item. The only mutable state besides the
 * channel is the last channel id, which channelChange uses to describe a switch.
 */
package com.cynolin.laifufm.api

import app.api.ClicklogItem
import app.api.ClicklogRequest
import app.api.ClickEvent
import app.api.Page
import app.api.PageCreateType
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.isDebug
import app.lifecycle.fragment.logD
import app.lifecycle.fragment.retry
import app.telrelor.TipsHelper
import app.ui.AppLogger
import app.ui.PageId
import app.ui.SwitchConfigCenter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.appScope
import com.github.dravedor.utils.ui.exceptionHandler
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

object ClickReporter : BaseApi() {

    /**
     * Last id passed to channelChange; null until its first call, which lets that first call only
     * record the id.
     */
    private var lastChannelId: Int? = null

    override fun getHostConfigKey(): String = ""

    // The names the callers use, each on the reporter of its click type.
    @JvmField
    val instance = this
    fun reportPlayClick(programId: Long, source: PageId, content: String? = null) = clickPlay(programId, source, content)
    fun reportTypeClick(type: Int, content: String? = null, from: Int? = null) = reportClickType60(type, content, from)
    fun reportAlbumDetailClick(times: Int) = albumDetailClick(times)
    fun reportProfileClick(times: Int) = profileClick(times)
    fun reportDiscoverTabClick(fromPage: Int, content: String?) = discoverMainTabClick(fromPage, content)
    /**
     * Arguments arrive as (query, from) and are passed on in viewMoreClick's (from, content)
     * order, so a negative from drops the report.
     */
    fun reportMoreClick(query: String, from: Int) = viewMoreClick(from, query)
    fun reportSearchTab(query: String, from: Int) = viewMoreClick(from, query)
    fun reportChannelChange(channelId: Int) = channelChange(channelId)
    fun report(lp: ShareDialogLp, from: Int) = shareDialogClick(lp, from)
    fun reportCollectClick(type: Int, isChecked: Boolean) = reportClickType62(type, isChecked)
    fun reportAlbumContinueToggle(programId: Long?, isChecked: Boolean) = reportClickType25(programId, isChecked)
    fun reportCuteClick(from: Int) = stationLikeClick(from)
    fun reportShareTypeClick(pageId: Int) = reportClickType34(pageId)
    fun reportFloatingPlayerClick(fromPage: Int) = playPageEnter(fromPage)
    /**
     * Leads to a progress post to the API rather than a click-log item.
     */
    fun onForegroundChanged(pb: LfExoPlayerManager.PlaybackState?) = reportProgress(pb)
    // A search query, logged with the search clicks (40) as content.
    fun reportTitleClick(query: String?) = send(ClicklogItem(no = 40, content = query))

    // Clicks the screens report for which the click log names no number of its own: sent as typed
    // clicks (60) with the action in content.
    fun reportCoffeeClick() = reportTypeClick(0, "coffee")
    fun reportSpeedClick(type: Int) = reportTypeClick(type, "speed")
    fun reportCAFinishClick() = reportTypeClick(0, "create_finish")
    fun reportSubtitleClick() = reportTypeClick(0, "subtitle")
    fun reportSubtitleToggle(isOpen: Boolean) = reportTypeClick(if (isOpen) 1 else 2, "subtitle_toggle")
    fun reportPlayerResume() = reportTypeClick(0, "player_resume")
    fun reportPlayerShow() = reportTypeClick(0, "player_show")
    fun reportNoticeClick(type: Int) = reportTypeClick(type, "notice")
    /**
     * The id is embedded in content, e.g. id 42 gives "related:42".
     */
    fun reportRelatedClick(id: Long) = reportTypeClick(0, "related:$id")
    fun reportTagClick(tagId: Long) = reportTypeClick(0, "tag:$tagId")
    fun reportSidebarClick(type: Int) = reportTypeClick(type, "sidebar")
    fun reportLaterListen(type: Int) = reportTypeClick(type, "later_listen")
    fun reportMiniAudio(type: Int) = reportTypeClick(type, "mini_audio")
    /**
     * Sent directly as event 60 with the seconds in progress as a Long and the program id as a
     * string.
     */
    fun reportProgramEntry(programId: Long, seconds: Int) =
        send(ClicklogItem(no = 60, programid = programId.toString(), progress = seconds.toLong(), content = "program_entry"))
    /**
     * This and the next two names all produce the same event 69 item through sentenceShareClick.
     */
    fun sendExposure(clickType: ClickEvent, programId: Long, fromPage: Page) = sentenceShareClick(clickType, programId, fromPage)
    fun reportSentenceShareClick(clickType: ClickEvent, programId: Long, fromPage: Page) = sentenceShareClick(clickType, programId, fromPage)
    fun reportSubtitleAction(clickType: ClickEvent, programId: Long, fromPage: Page) = sentenceShareClick(clickType, programId, fromPage)

    /**
     * 点击播放
     * content: 来源模块,没有时使用发现页子 tab
     * */
    fun clickPlay(
        programId: Long,
        fromPage: PageId,
        content: String? = null,
        switchTabTag: String? = null,
    ) {
        // Uses the player from getInstance() with no scene argument, unlike currentPlayerInfo,
        // which asks for the HomeFrag scene.
        val player = LfExoPlayerManager.getInstance()
        if (player == null) {
            AppLogger.logDebug(TAG, "clickPlay: no active player instance, skip report")
            return
        }

        // -1 is the player's value for "no program yet", so nothing is reported before anything
        // has played.
        val playingProgramId = player.currentProgramId
        if (playingProgramId == -1L) {
            AppLogger.logDebug(TAG, "clickPlay: program id is -1,no need report,so return!!")
            return // 没有播放过程目,为空状态
        }
        // A click on a paused program, or on a different program, still falls through and is
        // reported.
        if (player.isPlaying && programId == playingProgramId) {
            // 点击了正在播放的同一个程目,不需要上报
            AppLogger.logDebug(TAG, "clickPlay: player is play,no need report,so return!!")
            return
        }

        // content wins over switchTabTag: content "banner" gives "module=banner"; content null
        // with tag "music" gives "discover_sub_tab=music"; both null gives null.
        send(
            ClicklogItem(
                no = 19,
                content = content?.let { "module=${it}" } ?: switchTabTag?.let { "discover_sub_tab=$switchTabTag" },
                programid = programId.toString(),
                from = fromPage.id
            ).also {
                AppLogger.logVerbose(TAG, "clickPlay=>$it")
            }
        )
    }

    /**
     * 上报程目曝光事件,失败时抛出异常
     *  */
    suspend fun programExposure(
        programId: Long,
    ): JsonElement? {
        // Start time in ms, subtracted in both log lines to give costMs.
        val tId = System.currentTimeMillis()
        val res = runCatching {
            apiCall(
                method = HttpMethod.Post,
                apiPath = "logs/exposure/program",
                responseType = object : TypeToken<ApiResp<JsonElement?>>() {},
            ) {
                // 参数
                setMultipartBody(
                    "program_id" to programId,
                )
            }
        }.onSuccess {
            AppLogger.logDebug(
                TAG,
                "exposure success programId=$programId costMs=${System.currentTimeMillis() - tId} resp=$it"
            )
        }.onFailure {
            AppLogger.logWarning(
                TAG,
                it,
                "exposure fail programId=$programId costMs=${System.currentTimeMillis() - tId}"
            )
        }
        // Rethrows any failure after it has been logged, so callers see the exception; on success
        // returns the response value.
        return res.getOrThrow()
    }

    fun appLaunch() = send(ClicklogItem(no = 49))

    fun languageSettingClick() {
        val playbackState = currentPlayerInfo() ?: return
        send(ClicklogItem(no = 28, item = playbackState))
    }

    // 语言切换
    fun languageSwitch(isToEn: Boolean) {
        val playbackState = currentPlayerInfo() ?: return
        send(ClicklogItem(no = 21, item = playbackState).also {
            it.content = if (isToEn) "to_en" else "to_cn"
        })
    }

    fun menuClick() {
        val playbackState = currentPlayerInfo() ?: return
        send(ClicklogItem(no = 27, item = playbackState))
    }

    fun apiHostSwitch(content: String) {
        val playbackState = currentPlayerInfo() ?: return
        send(
            ClicklogItem(
                no = 43,
                programid = playbackState.recommend.programId.toString(),
                content = content
            )
        )
    }

    /**
     * Current item of the HomeFrag-scene player; null when there is no such player or no item, and
     * every caller then returns without sending.
     */
    fun currentPlayerInfo() =
        LfExoPlayerManager.getInstance(LfExoPlayerManager.PlayerScene.HomeFrag)?.currentItem

    fun albumHistoryClick(fromPage: Int) = send(ClicklogItem(no = 20, type = fromPage))

    fun selectStation(mode: Int, startStation: Long? = null, endStation: Long? = null) {
        // Station ids are stored in reused fields: the end station goes in programid and the start
        // station in albumid, each null when not given.
        send(
            ClicklogItem(
                no = 64,
                type = mode,
                programid = endStation?.toString(),
                albumid = startStation?.toString()
            )
        )
    }

    fun playPageEnter(fromPage: Int) = send(ClicklogItem(no = 50, type = fromPage))

    fun homePlayClick(p: HomeRecommend) {
        val pb = LfExoPlayerManager.getInstance()?.getOrCreateState(p) ?: return
        send(ClicklogItem(no = 9, item = pb))
    }

    fun programShareClick(type: Int) {
        val playbackState = currentPlayerInfo() ?: return
        send(ClicklogItem(no = 3, item = playbackState).also {
            // Clears playbackSpeed after the item is built from the playback state, so no speed is
            // sent with this event.
            it.playbackSpeed = null
            it.type = type
        })
    }

    fun homeRecommendClick(p: HomeRecommend) {
        val pb = LfExoPlayerManager.getInstance()?.getOrCreateState(p) ?: return
        send(ClicklogItem(no = 22, item = pb))
    }

    fun previousClick(isLoopMode: Boolean) {
        val playbackState = currentPlayerInfo() ?: return
        send(ClicklogItem(no = 4, item = playbackState).also {
            it.playbackSpeed = null
            // type 1 marks loop mode and 2 any other mode; backHomeClick uses the same mapping.
            it.type = if (isLoopMode) 1 else 2
        })
    }

    // replay:是否是重复播放
    fun nextProgramSwitch(pb: LfExoPlayerManager.PlaybackState?, replay: Int) {
        if (pb == null) return

        send(
            ClicklogItem(no = 11, item = pb)
                .also {
                    it.type = replay
                    // from is the page the playing item was recommended from, not the page where
                    // the switch happened.
                    it.from = pb.recommend.fromPage.id
                }
        )
    }

    fun firstPlaySwitch(pb: LfExoPlayerManager.PlaybackState?) {
        if (pb == null) return
        send(ClicklogItem(no = 1, item = pb).also {
            it.from = pb.recommend.fromPage.id
        })
    }

    fun hostShareClick(hostId: Long, shareTo: Int) {
        send(ClicklogItem(no = 8, type = shareTo, albumid = hostId.toString()))
    }

    fun pauseClick() {
        val pb = currentPlayerInfo() ?: return
        send(
            ClicklogItem(no = 13, item = pb)
        )
    }

    /**
     * 点击字幕语言时，上报点击事件
     * content: 字幕语言
     * */
    fun subtitleLanguageClick(lang: String?) {
        if (lang == null) {
            // A null language ends the call before the player is checked.
            return
        }
        val pb = currentPlayerInfo() ?: return
        send(
            ClicklogItem(no = 14, item = pb)
                .also {
                    it.content = lang
                }
        )
    }

    fun telreLor(programId: Long, content: String) {
        send(
            ClicklogItem(
                no = 44,
                programid = programId.toString(),
                content = content
            )
        )
    }

    fun modeSwitch(fromPage: Int) {
        val playbackState = currentPlayerInfo() ?: return
        send(
            ClicklogItem(no = 2, item = playbackState).also {
                it.from = fromPage
                // from carries the caller's page and content carries the recommend page of the
                // current item, written as a decimal string.
                it.content = playbackState.recommend.fromPage.id.toString()
                // Runs inside also, so it is called only when a current item exists, just before
                // the item is queued.
                TipsHelper.recordClick()
            }
        )
    }

    fun grayErrorLog(str: String) {
        // 此打点仅在灰度中才上报
        if (!runCatching { SwitchConfigCenter.isCurrentUidInGray }.getOrDefault(false)) return

        // Reached only when the gray check returned true; if reading the flag throws, runCatching
        // turns that into false and nothing is sent.
        send(
            ClicklogItem(
                no = 12,
                errorMsg = str
            )
        )
    }

    fun stationLikeClick(from: Int) = send(ClicklogItem(no = 57, type = from))

    fun shareCancelClick(content: String, from: Int) {
        send(ClicklogItem(no = 31, type = from, content = content))
    }

    fun shareClick(from: Int) {
        send(ClicklogItem(no = 33, type = from))
    }

    fun searchClick(from: Int) {
        send(ClicklogItem(no = 41, type = from))
    }

    fun tagSearchShareClick() {
        send(ClicklogItem(no = 59))
    }

    fun searchCancelClick() {
        send(ClicklogItem(no = 46))
    }

    fun viewMoreClick(from: Int, content: String) {
        // A negative from stops the call here, so nothing is queued.
        if (from < 0) return
        send(ClicklogItem(no = 40, type = from, content = content))
    }

    fun subscribeClick(from: Int, isLike: Boolean) {
        if (from < 0) return
        // from carries the like flag here: 2 for like, 1 otherwise; type holds the caller's page.
        send(ClicklogItem(no = 47, type = from, from = if (isLike) 2 else 1))
    }

    fun reportProgress(pb: LfExoPlayerManager.PlaybackState?) {
        // Progress is posted only for signed-in users with a known playback state.
        if (pb == null || !UserProfile.isLogin) {
            return
        }

        val positionMs = pb.positionMs
        // Example: 4,999 ms is dropped and 5,000 ms is posted.
        if (positionMs < 5_000) return // 小于5秒的节目要丢弃

        // Runs on appScope with the IO dispatcher, so the caller never waits. positionMs was read
        // before launch, so the value sent is the one at call time.
        appScope.launch(ioDispatcher()) {
            try {
                apiCall(
                    method = HttpMethod.Post,
                    apiPath = "program/progress",
                    responseType = object : TypeToken<ApiResp<JsonElement?>>() {},
                ) {
                    // 参数
                    setMultipartBody(
                        "program_id" to pb.recommend.programId,
                        "current_time" to positionMs,
                        "program_time_length" to pb.recommend.programTimeLength,
                    )
                }
            } catch (e: Exception) {
                // Throws if the coroutine was cancelled, so a cancellation is not passed to
                // exceptionHandler as an ordinary error.
                ensureActive()
                exceptionHandler(e)
            }
        }
    }

    /**
     * 频道切换,第一次设置频道时不上报
     * */
    fun channelChange(channelId: Int) {
        val oldChannelId = lastChannelId
        // The new id is stored before the player check, so a call made with no current item still
        // becomes the "from" of the next report.
        lastChannelId = channelId
        val pb = currentPlayerInfo() ?: return
        // Example: a first call with 3 only records it; a later call with 5 sends content
        // "from=3&to=5".
        if (oldChannelId == null) {
            AppLogger.logVerbose(TAG, "channelChange: oldChannelId is null,so return")
            return
        }
        send(
            ClicklogItem(no = 16, item = pb).also {
                it.content = "from=$oldChannelId&to=$channelId"
                AppLogger.logVerbose(TAG, "channelChange: channelId:$it")
            }
        )
    }

    fun reportClickType10() {
        val pb = currentPlayerInfo() ?: return
        send(
            ClicklogItem(no = 10, item = pb)
        )
    }

    fun reportClickType42(from: Int) =
        send(ClicklogItem(no = 42, type = from))

    fun albumClick(albumLp: AlbumLp) {
        send(
            ClicklogItem(
                no = 6,
                albumid = albumLp.albumId,
                from = albumLp.index,
            )
        )
    }

    // type:1 / 2 由 isCustom 决定
    fun detailBackClick(albumid: String, isCustom: Boolean) {
        send(
            ClicklogItem(
                no = 7,
                type = if (isCustom) 1 else 2,
                albumid = albumid,
            )
        )
    }

    fun listSortSwitch(type: Long) =
        send(
            ClicklogItem(
                no = 35,
                content = type.toString(),
            )
        )

    fun shareLinkClick(title: String, url: String) {
        val pb = currentPlayerInfo() ?: return
        send(
            ClicklogItem(no = 18, item = pb).also {
                it.content = "title=$title&url=$url"
            }
        )
    }

    fun sharePlatformChange() =
        send(
            ClicklogItem(
                no = 54
            )
        )

    fun backHomeClick(isLoopMode: Boolean) =
        send(
            ClicklogItem(
                no = 48,
                type = if (isLoopMode) 1 else 2,
            )
        )

    fun shareDialogClick(lp: ShareDialogLp, from: Int) {
        val programId = lp.primaryId
        val hostId = lp.secondaryId
        val caId = lp.primaryType
        // The first non-null id decides the event: primaryId leads to programShareClick,
        // secondaryId to hostShareClick, primaryType to event 29 and secondaryType to event 36. If
        // all four are null, nothing is sent.
        if (programId != null) programShareClick(from)
        else if (hostId != null) hostShareClick(hostId, from)
        else if (caId != null) send(
            ClicklogItem(
                no = 29,
                from = if (BaseActivity.currentActivity() is CustomHostAct) 1 else 2, // 1: 当前页面为 CustomHostAct
                content = caId.hostId.toString(),
                type = from,
            )
        )
        else lp.secondaryType?.let {
            send(
                ClicklogItem(
                    no = 36,
                    content = it.hostId.toString(),
                    type = from,
                )
            )
        }
    }

    fun discoverMainTabClick(
        fromPage: Int,
        discoverMainTab: String?,
    ) {
        send(ClicklogItem(no = 55, type = fromPage, content = discoverMainTab).also {
            AppLogger.logVerbose(TAG, "discoverMainTabClick: $it")
        })
    }

    fun grayErrorReport(parentType: Int, parentId: Long?, errorInfo: String, url: String?) {
        // 此打点仅在灰度中才上报
        if (!runCatching { SwitchConfigCenter.isCurrentUidInGray }.getOrDefault(false)) return

        // userid is kept only when positive, and programid only when parentId is above 0; content
        // always ends with "&url=", followed by an empty string for a null url.
        val userId = UserProfile.uid
        send(
            ClicklogItem(
                no = 12,
                userid = if (userId > 0) userId else null,
                programid = parentId?.takeIf { it > 0 }?.toString(),
                type = parentType,
                errorMsg = errorInfo,
                content = "$errorInfo&url=${url ?: ""}"
            )
        )
    }

    fun discoverTabView(
        tab: String,
    ) {
        send(ClicklogItem(no = 63, content = "discover_sub_tab=${tab}").also {
            AppLogger.logVerbose(TAG, "discoverTab:$it")
        })
    }

    fun sentenceShareClick(
        clickType: ClickEvent,
        programId: Long,
        fromPage: Page,
    ) {
        send(ClicklogItem(no = 69, programid = programId.toString(), type = clickType.id, from = fromPage.id).also {
            AppLogger.logVerbose(TAG, "sentenceShareClick: $it")
        })
    }

    fun reportClickType34(
        pageId: Int,
    ) {
        send(ClicklogItem(no = 34, type = pageId))
    }

    fun kolClick(
        kolid: Long,
        fromPage: Int
    ) {
        // The kol id goes in programid and the page number goes in content as a string.
        send(ClicklogItem(no = 61, programid = kolid.toString(), content = fromPage.toString()))
    }

    fun discoverTabClick(content: String) {
        send(ClicklogItem(no = 65, content = content).also {
            AppLogger.logVerbose(TAG, "discoverTabClick: click=>$it")
        })
    }

    fun albumPlayClick(albumId: Long?) {
        if (albumId == null) {
            return
        }
        send(ClicklogItem(no = 38, albumid = albumId.toString()))
    }

    fun albumLoadMoreClick(albumId: Long, isLoadMore: Boolean) {
        // The album id is stored in programid here, not albumid; type 1 means load more and 2
        // anything else.
        send(
            ClicklogItem(
                no = 37,
                programid = albumId.toString(),
                type = if (isLoadMore) 1 else 2,
            )
        )
    }

    fun createPageClick(
        clickType: PageCreateType,
    ) = send(ClicklogItem(no = 71, type = clickType.id).also {
        AppLogger.logVerbose(TAG, "createPageClick: $it")
    })

    fun albumDetailClick(times: Int) {
        send(
            ClicklogItem(
                no = 67,
                type = times
            ).also {
                AppLogger.logVerbose(TAG, "albumDetailClick: $it")
            })
    }

    fun profileClick(times: Int) {
        send(
            ClicklogItem(
                no = 66,
                type = times
            ).also {
                AppLogger.logVerbose(TAG, "profileClick: $it")
            })
    }

    fun programCAFinishClick(times: Int) {
        send(
            ClicklogItem(
                no = 70,
                type = times
            ).also {
                AppLogger.logVerbose(TAG, "programCAFinishClick: $it")
            })
    }

    fun reportClickType51(type: Int) {
        send(ClicklogItem(no = 51, type = type))
    }

    fun reportClickType53(type: Int) {
        send(ClicklogItem(no = 53, type = type))
    }

    fun reportClickType60(type: Int, content: String?, from: Int?) {
        send(ClicklogItem(no = 60, type = type, from = from, content = content))
    }

    fun reportClickType39(type: Int) {
        send(ClicklogItem(no = 39, type = type))
    }

    fun reportClickType56(programId: Long) {
        send(ClicklogItem(no = 56, programid = programId.toString()))
    }

    fun reportClickType62(type: Int, isChecked: Boolean) {
        // content is "1" when checked and "2" when unchecked.
        send(ClicklogItem(no = 62, type = type, content = if (isChecked) "1" else "2"))
    }

    fun reportClickType24(type: Int) {
        send(ClicklogItem(no = 24, type = type))
    }

    fun reportClickType25(programId: Long?, isChecked: Boolean) {
        // type 2 means checked and 3 unchecked; programid stays null when no id is given.
        send(ClicklogItem(no = 25, programid = programId?.toString(), type = if (isChecked) 2 else 3))
    }

    fun reportClickType32(content: String, type: Int) {
        send(ClicklogItem(no = 32, type = type, content = content))
    }

    /**
     * Holds at most 200 pending items; when full, the oldest queued item is discarded for the new
     * one. It must be declared above init, because the coroutine started there reads it.
     */
    private val eventChannel = Channel<ClicklogItem>(
        capacity = 200,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun send(event: ClicklogItem) {
        // trySend never suspends, so this can be called from any thread. With the drop-oldest
        // buffer a full queue does not reject the item, and the result is ignored.
        eventChannel.trySend(event)
    }

    init {
        // 逐条取出事件并发送到打点服务器
        appScope.launch {
            // A single consumer: the loop suspends while the channel is empty and sends items one
            // at a time in queue order.
            for (event in eventChannel) {
                try {
                    // 1) 时间戳(毫秒)
                    event.timestamp = System.currentTimeMillis()
                    val userId = UserProfile.uid
                    // Overwrites any userid the builder set; a uid of 0 or below is sent as no
                    // user.
                    event.userid = if (userId > 0) userId else null

                    // The JSON dump of each item is logged only in debug builds.
                    if (isDebug()) {
                        logD("clicklog", BitmapSaver.toJson(event))
                    }

                    // 2) 网络发送
                    retry {
                        httpClient.post {
                            method = HttpMethod.Post
                            // The debug or release endpoint is passed to baseOr, and
                            // "/v1/clicklog" is appended to whatever base it returns.
                            url(baseOr(if (isDebug()) "https://test-clicklog.radio.example" else "https://prod-clicklog.radio.example") + "/v1/clicklog")
                            // Each request wraps exactly one item in ClicklogRequest, encoded with
                            // kotlinx protobuf.
                            setBody(ProtoBuf.encodeToByteArray(ClicklogRequest(items = listOf(event))))
                            contentType(ContentType.Application.ProtoBuf)
                        }
                    }
                } catch (e: Throwable) {
                    // A failure that escapes retry goes to exceptionHandler; the item is not
                    // re-queued, and the loop moves on to the next one.
                    exceptionHandler(e)
                }
            }
        }
    }

    private val TAG = ClickReporter::class.simpleName

}
