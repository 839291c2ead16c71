/*
 * Wraps the album endpoints as suspend calls: each fetch or set method builds a URL under the
 * album/ path, picks the HTTP method and body encoding, and hands them to requestSuspend with a
 * TypeToken describing the expected ApiResp payload. Detail, program paging and all write calls
 * send multipart bodies. The subscription list sends the page object as JSON. The album list,
 * stats and subscription-update feed are GET requests. getAlbumInfo, getAlbumPage and
 * getMyAlbumSub are thin aliases that fall back to the default visibility. updateAlbum chains two
 * requests, saving a cover through ProgramApi before the album update, and setSubscribe reports a
 * click before sending its request.
 */
package com.cynolin.laifufm.api

import app.api.Visibility
import com.cynolin.laifufm.util.AlbumInfo
import com.cynolin.laifufm.util.AlbumListResp
import com.cynolin.laifufm.util.AlbumStatsResp
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2
import com.cynolin.laifufm.util.PlaySequenceResp
import com.cynolin.laifufm.util.ShareInfo
import com.cynolin.laifufm.util.SubscribeUpdatesResp
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/**
 * 专辑相关接口封装，覆盖专辑列表、详情、订阅、分享、播放序列以及节目可见性等能力。
 */
object AlbumApi : BaseApi() {

    /**
     * Also returned through basePath(), so buildUrl calls passing either basePath() or ALBUM_PATH
     * get the same prefix.
     */
    override fun basePath(): String = ALBUM_PATH

    /**
     * Each named TypeToken subclass keeps its full generic ApiResp type at runtime so the response
     * envelope can be deserialized. The JsonElement types leave the payload undecoded, and the
     * Unit type discards it.
     */
    private class AlbumDetailType : TypeToken<ApiResp<AlbumInfo>>()
    private class HomeRecommendType : TypeToken<ApiResp<PageRespV2<HomeRecommend>>>()
    private class AlbumPageType : TypeToken<ApiResp<PageRespV2<AlbumInfo>>>()
    private class AlbumListType : TypeToken<ApiResp<AlbumListResp>>()
    private class AlbumStatsType : TypeToken<ApiResp<AlbumStatsResp>>()
    private class SubscribeUpdatesType : TypeToken<ApiResp<SubscribeUpdatesResp>>()
    private class PlaySequenceType : TypeToken<ApiResp<PlaySequenceResp>>()
    private class ShareInfoType : TypeToken<ApiResp<ShareInfo>>()
    private class SubscribeResultType : TypeToken<ApiResp<JsonElement>>()
    private class UpdateAlbumResultType : TypeToken<ApiResp<Unit>>()
    private class ProgramVisibilityResultType : TypeToken<ApiResp<JsonElement>>()

    /**
     * 查询专辑详情，可按可见性过滤。
     */
    suspend fun fetchAlbumDetail(
        albumId: String,
        visibility: Visibility = Visibility.All,
    ): AlbumInfo {
        val url = buildUrl("detail", ALBUM_PATH)
        return requestSuspend<AlbumInfo>(url, HttpMethod.Post, AlbumDetailType()) {
            // A numeric id is sent as a Long and anything else is sent as the raw string; for
            // example, "123" becomes 123L while "abc" stays "abc".
            setMultipartBody(
                "album_id" to (albumId.toLongOrNull() ?: albumId),
                "visibility" to visibility.value
            )
        }
    }

    suspend fun getAlbumInfo(albumId: String) = fetchAlbumDetail(albumId)

    suspend fun getAlbumPage(page: PageReqV2, albumId: Long) = fetchPrograms(page, albumId)

    suspend fun fetchPrograms(
        page: PageReqV2,
        albumId: Long,
        visibility: Visibility = Visibility.All,
    ): PageRespV2<HomeRecommend> {
        val url = buildUrl("programs", ALBUM_PATH)
        return requestSuspend<PageRespV2<HomeRecommend>>(
            url,
            HttpMethod.Post,
            HomeRecommendType()
        ) {
            // The pairs from page.build() are spread between album_id and visibility, so the
            // paging fields travel in the same multipart body.
            setMultipartBody(
                "album_id" to albumId,
                *page.build(),
                "visibility" to visibility.value
            )
        }

    }

    suspend fun getMyAlbumSub(page: PageReqV2) = fetchMySubscriptions(page)

    suspend fun fetchMySubscriptions(page: PageReqV2): PageRespV2<AlbumInfo> {
        val url = buildUrl("my_subscribe", ALBUM_PATH)
        return requestSuspend<PageRespV2<AlbumInfo>>(url, HttpMethod.Post, AlbumPageType()) {
            // Unlike the other paged call, this one sends the PageReqV2 itself as a JSON body.
            setJsonBody(page)
        }

    }

    suspend fun fetchMyAlbums(): AlbumListResp {
        val url = buildUrl("my_albums", ALBUM_PATH)
        return requestSuspend<AlbumListResp>(url, HttpMethod.Get, AlbumListType())

    }

    suspend fun fetchStats(): AlbumStatsResp {
        val url = buildUrl("stats", ALBUM_PATH)
        return requestSuspend<AlbumStatsResp>(url, HttpMethod.Get, AlbumStatsType())

    }

    suspend fun fetchSubscribeUpdates(
        cursor: String?,
        count: Int
    ): SubscribeUpdatesResp {
        val url = buildUrl("subscribe/updates", ALBUM_PATH)
        return requestSuspend<SubscribeUpdatesResp>(url, HttpMethod.Get, SubscribeUpdatesType()) {
            // Ktor's parameter() skips null values, so a null cursor (for example on the first
            // request) sends only count.
            parameter("cursor", cursor)
            parameter("count", count)
        }

    }

    suspend fun fetchPlaySequence(
        albumId: Long,
        trackAlbumId: Long,
        trackProgramId: Long,
        pageSize: Int,
        modes: List<Int>,
    ): PlaySequenceResp {
        val url = buildUrl("play_sequence", ALBUM_PATH)
        return requestSuspend<PlaySequenceResp>(url, HttpMethod.Post, PlaySequenceType()) {
            setMultipartBody(
                "album_id" to albumId,
                "track_album_id" to trackAlbumId,
                "track_program_id" to trackProgramId,
                "page_size" to pageSize,
                "modes" to modes,
            )
        }

    }

    suspend fun fetchShareInfo(
        albumId: Long,
    ): ShareInfo {
        val url = buildUrl("share", ALBUM_PATH)
        return requestSuspend<ShareInfo>(url, HttpMethod.Post, ShareInfoType()) {
            setMultipartBody("album_id" to albumId)
        }

    }

    suspend fun setSubscribe(
        albumId: Long,
        subscribe: Boolean,
    ): JsonElement {

        // The click is reported before the request, so it is recorded even if the subscribe call
        // then fails.
        ClickReporter.detailBackClick(albumId.toString(), subscribe)

        val url = buildUrl("subscribe", ALBUM_PATH)
        return requestSuspend<JsonElement>(url, HttpMethod.Post, SubscribeResultType()) {
            // The flag is encoded as 1 for subscribe and 0 for unsubscribe.
            setMultipartBody(
                "album_id" to albumId,
                "is_subscribe" to if (subscribe) 1 else 0,
            )
        }

    }

    suspend fun updateAlbum(
        albumId: Long,
        albumName: String?,
        description: String?,
        originalName: String?
    ) {
        // 如果有新封面，先调用 saveCover
        if (originalName != null) {
            // If saveCover throws, the exception propagates and the album update below is never
            // sent.
            com.cynolin.laifufm.api.ProgramApi.saveCover(albumId, originalName)
        }
        val url = buildUrl("update", basePath())
        // The server payload is discarded; success is signalled only by the call returning without
        // an exception.
        requestSuspend<Unit>(url, HttpMethod.Post, UpdateAlbumResultType()) {
            setMultipartBody(
                "album_id" to albumId,
                "album_name" to albumName,
                "description" to description,
            )
        }

    }

    suspend fun setProgramVisibility(
        programId: Long,
        visibility: Visibility,
    ): JsonElement {
        val url = buildUrl("program/visibility", ALBUM_PATH)
        return requestSuspend<JsonElement>(url, HttpMethod.Post, ProgramVisibilityResultType()) {
            // Unlike the album-level calls, this call targets a single program by programId.
            setMultipartBody(
                "program_id" to programId,
                "visibility" to visibility.value,
            )
        }

    }

    private const val ALBUM_PATH = "album/"
}
