/*
 * Calls program endpoints under the "program/" base path: one fetches the channel list, the other
 * fetches recommendations. fetchRecommend logs the request, packs cursor, pending lists and
 * locally saved hints into a multipart body, and sends it through the inherited request helper
 * with a type token. It then counts coffee items in the reply for a log line before returning it.
 * LocalData.saveHintFlow values are read once per call.
 */
package com.cynolin.laifufm.api

import app.ui.AppLogger
import app.deviceid.BuglyReporter
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.RecV2Id
import com.cynolin.laifufm.util.RecV2Resp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod

object HomeApi : BaseApi(null) {
    override fun basePath() = BASE_PATH

    /**
     * Posts to channel/list with a fresh builder, so no body fields are set; ChannelListToken
     * selects the parse type.
     */
    suspend fun fetchChannelList() = request(
        buildUrlStatic("channel/list", ""),
        HttpMethod.Post, ChannelListToken(), HttpRequestBuilder(), true
    )

    class OnboardingParams(
        val listType: String,
        val isVui: Boolean,
        val isSkipCreate: Boolean,
        val isCreateFinished: Boolean
    )

    suspend fun fetchRecommend(
        cursor: String,
        count: Int,
        pendingContents: List<RecV2Id>?,
        cancelledPendingContents: List<RecV2Id>?,
        lastPendingContents: List<RecV2Id>?,
        echo: String?,
        channelId: Int,
        requestScene: Int,
        onboardingParams: OnboardingParams? = null,
        callback: Boolean = false,
        recToken: String? = null,
        playIdx: Int? = null,
    ): RecV2Resp {
        // Only the first eight cursor characters are logged, and recToken appears only as a
        // presence flag.
        AppLogger.logVerbose(
            "HomeApi",
            "getRecommend REQ: scene=$requestScene channel=$channelId cursor=${cursor.take(8)} playListSize=${pendingContents?.size} playIdx=$playIdx callback=$callback hasRecToken=${!recToken.isNullOrBlank()} echo=${echo}"
        )
        // The diagnostic key groups reports by channel, scene and onboarding presence, with a
        // 15000 ms window.
        BuglyReporter.logDiag(
            "HomeApi/getRecommend",
            "cursorEmpty=${cursor.isEmpty()},count=$count,channelId=$channelId,requestScene=$requestScene,onboarding=${onboardingParams != null},callback=$callback,hasRecToken=${!recToken.isNullOrBlank()},playIdx=$playIdx",
            "HomeApi/getRecommend/$channelId/$requestScene/${onboardingParams != null}",
            windowMillis = 15000L
        )
        val url = buildUrlStatic("v2/program/recommend", "")
        val option = HttpMethod.Post
        val token = RecommendRespToken()
        val params = HttpRequestBuilder()
        params.setMultipartBody(
            "cursor" to cursor,
            "count" to count,
            "pending_contents" to pendingContents,
            "cancelled_pending_contents" to cancelledPendingContents,
            "last_pending_contents" to lastPendingContents,
            "echo" to echo,
            "last_used_timestamp" to (LocalData.saveHintFlow.value.lastPlayTime / 1000),
            "channel_id" to channelId,
            "request_scene" to requestScene,
            "is_personal" to (if (LocalData.saveHintFlow.value.personal) 1 else 0),
            "onboarding_params" to onboardingParams,
            "callback" to callback,
            "rec_token" to recToken,
            "play_idx" to playIdx
        )
        val resp = request(url, option, token, params, true)
        // Count pending contents whose program result is a coffee item
        var coffee = 0
        // Each pending item is looked up by contentId, or by "pid_" plus programId when contentId
        // is null, so programId 42 gives key pid_42. Missing results are not counted.
        resp.pendingContents.forEach {
            val hm = it.contentId ?: "pid_${it.programId}"
            val h = resp.programResults[hm]
            if (h?.isCoffee == true) {
                coffee++
            }
        }
        AppLogger.logVerbose(
            "HomeApi",
            "getRecommend RESP: scene=$requestScene channel=$channelId pendingSize=${resp.pendingContents.size} respPlayIdx=${resp.playIdx} coffeeCount=$coffee cursor=${resp.cursor.take(8)} echo=${resp.echo}"
        )
        return resp
    }

    /**
     * Value returned by basePath() for this API object.
     */
    const val BASE_PATH = "program/"
}
