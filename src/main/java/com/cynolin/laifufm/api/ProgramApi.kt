/*
 * Wraps the server's program endpoints as suspend calls: each method builds a URL under the
 * `program/` prefix, fills a `HttpRequestBuilder` with a JSON body, multipart fields or query
 * parameters, and passes it to the shared `requestSuspend` with a `TypeToken` of `ApiResp<T>`.
 * Judging by the return types, that call yields the `T` payload of the `ApiResp`, so callers get
 * the decoded model directly. Several methods are plain aliases that forward to another method
 * unchanged. Only `fetchSubtitle` avoids `requestSuspend`: it fetches an arbitrary URL with the
 * shared client, parses the body itself, and turns failures into null plus a diagnostic log.
 */
package com.cynolin.laifufm.api

import app.lifecycle.fragment.BitmapSaver

import app.deviceid.BuglyReporter

import com.cynolin.laifufm.util.CoffeeSettings
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2
import com.cynolin.laifufm.util.PollProgram
import com.cynolin.laifufm.util.SaveCoffeeSettingsResp
import com.cynolin.laifufm.util.SaveCoverResp
import com.cynolin.laifufm.util.ShareInfo
import com.cynolin.laifufm.util.SubtitleObjWrap
import com.cynolin.laifufm.util.ValidateInputResp

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

object ProgramApi : BaseApi() {
    @JvmField
    val BASE_PATH: String = "program/"
    /**
     * Each endpoint passes this prefix to `buildUrl`, so changing `BASE_PATH` moves every call in
     * this object at once.
     */
    override fun pathPrefix(): String = BASE_PATH

    suspend fun getListenHistory(
        pageReq: PageReqV2
    ): PageRespV2<HomeRecommend> {
        val url = buildUrl("my_listen_history", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<PageRespV2<HomeRecommend>>>(){}
        // The page request goes as a JSON body, unlike most calls here, which send multipart
        // fields.
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply {
            setJsonBody(pageReq)
        }, false)
    }

    /**
     * Alias that forwards to `getListenHistory` with the same request.
     */
    suspend fun getHistory(pageReq: PageReqV2) = getListenHistory(pageReq)

    /**
     * Alias that forwards to `getCollectHistory` with the same request.
     */
    suspend fun getMyCollection(pageReq: PageReqV2) = getCollectHistory(pageReq)

    suspend fun getCollectHistory(
        pageReq: PageReqV2
    ): PageRespV2<HomeRecommend> {
        val url = buildUrl("my_collect_history", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<PageRespV2<HomeRecommend>>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply {
            setJsonBody(pageReq)
        }, false)
    }

    suspend fun deleteProgram(programId: Long) = requestSuspend(
        buildUrl("delete", pathPrefix()),
        HttpMethod.Post,
        object: TypeToken<ApiResp<Boolean>>(){},
        HttpRequestBuilder().apply { setMultipartBody("program_id" to programId) },
        false
    )

    /**
     * Same field as `deleteProgram`, but it targets `listen_history/delete`, so only the
     * listen-history entry is affected.
     */
    suspend fun deleteListenHistory(programId: Long) = requestSuspend(
        buildUrl("listen_history/delete", pathPrefix()),
        HttpMethod.Post,
        object: TypeToken<ApiResp<Boolean>>(){},
        HttpRequestBuilder().apply { setMultipartBody("program_id" to programId) },
        false
    )

    suspend fun getCoffeeSettings(): CoffeeSettings {
        // This is the same path as saveCoffeeSettings. The two calls differ only in the HTTP
        // method and the body.
        val url = buildUrl("personalized_tech_mc/settings", pathPrefix())
        val mediaType = HttpMethod.Get
        val type = object: TypeToken<ApiResp<CoffeeSettings>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder(), false)
    }

    suspend fun saveCoffeeSettings(
        posTags: List<Any>?,
        negTags: List<Any>?,
        durationIdx: Int
    ): SaveCoffeeSettingsResp {
        return requestSuspend(
            buildUrl("personalized_tech_mc/settings", pathPrefix()),
            HttpMethod.Post,
            object : TypeToken<ApiResp<SaveCoffeeSettingsResp>>(){},
            HttpRequestBuilder().apply {
                // Each tag list is wrapped in a map under the key `tags`, so both fields are sent
                // as `{"tags": [...]}` objects. A null list still produces the map, with a null
                // value.
                setMultipartBody(
                    "pos_tags" to mapOf("tags" to posTags),
                    "neg_tags" to mapOf("tags" to negTags),
                    "duration_choice_idx" to durationIdx
                )
            },
            false
        )
    }

    // true only when the error is none of the known network failures
    fun isRetryableNetworkError(e: Exception): Boolean {
        // Returns false for the seven listed types and their subclasses, and true for anything
        // else. For example, a JSON parse error returns true, while `UnknownHostException` returns
        // false.
        return !(e is UnknownHostException
            || e is ConnectException
            || e is SocketTimeoutException
            || e is HttpRequestTimeoutException
            || e is SocketException
            || e is SSLException
            || e is NetError)
    }

suspend fun setCollect(programId: Long, collect: Boolean): Boolean {
        // The click is reported before the request is sent, so it is recorded whether or not the
        // request then fails or throws.
        ClickReporter.reportClickType25(programId, collect)
        val url = buildUrl("collect", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<Boolean>>(){}
        // The boolean is sent as 1 or 0; for example, `collect = false` sends `is_collect=0`.
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("program_id" to programId, "is_collect" to if (collect) 1 else 0) }, false)
    }

/**
 * Alias that forwards to `pollCreate` with the same arguments.
 */
suspend fun pollProgram(createId: String?, streamProgramId: Long?) = pollCreate(createId, streamProgramId)

suspend fun pollCreate(createId: String?, streamProgramId: Long?): PollProgram {
        val url = buildUrl("poll", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<PollProgram>>(){}
        // Both ids are nullable and are always passed to `setMultipartBody`, even when one of them
        // is null. `cancelCreate` and `retryCreate` send the same two fields.
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("create_id" to createId, "stream_program_id" to streamProgramId) }, false)
    }

suspend fun cancelCreate(createId: String?, streamProgramId: Long?): JsonElement {
        val url = buildUrl("cancel_create", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<JsonElement>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("create_id" to createId, "stream_program_id" to streamProgramId) }, false)
    }

suspend fun retryCreate(createId: String?, streamProgramId: Long?): JsonElement {
        val url = buildUrl("retry_create", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<JsonElement>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("create_id" to createId, "stream_program_id" to streamProgramId) }, false)
    }

suspend fun pollSearch(programId: Long): List<HomeRecommend> {
        return requestSuspend(
            buildUrl("poll_search", pathPrefix()),
            HttpMethod.Post,
            object : TypeToken<ApiResp<List<HomeRecommend>>>() {},
            HttpRequestBuilder().apply { setMultipartBody("program_id" to programId) },
            false
        )
    }

/**
 * This is a GET with `program_id` as a query parameter. `queryContent` hits the same `query` path
 * but sends `content_id` instead.
 */
suspend fun queryProgram(programId: String): HomeRecommend {
    return requestSuspend(
        buildUrl("query", pathPrefix()),
        HttpMethod.Get,
        object : TypeToken<ApiResp<HomeRecommend>>() {},
        HttpRequestBuilder().apply { parameter("program_id", programId) },
        false
    )
}

/**
 * Alias that forwards to `queryProgram` with the same id.
 */
suspend fun getProgramRecommend(programId: String) = queryProgram(programId)

suspend fun queryContent(contentId: String): HomeRecommend {
    return requestSuspend(
        buildUrl("query", pathPrefix()),
        HttpMethod.Get,
        object : TypeToken<ApiResp<HomeRecommend>>() {},
        HttpRequestBuilder().apply { parameter("content_id", contentId) },
        false
    )
}

suspend fun shareSubtitleImage(dto: TelreLorImageReqDto): TelreLorImageDataDto {
        val url = buildUrl("subtitle/share_image", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object : TypeToken<ApiResp<TelreLorImageDataDto>>() {}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setJsonBody(dto) }, false)
    }

suspend fun getShareInfo(programId: Long): ShareInfo {
        val url = buildUrl("share", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<ShareInfo>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("program_id" to programId) }, false)
    }

suspend fun saveCover(albumId: Long, coverUrl: String): Boolean {
        val url = buildUrl("my_create/save_cover", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<SaveCoverResp>>(){}
        // Only the `success` flag of `SaveCoverResp` reaches the caller; any other fields of the
        // response are dropped.
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("album_id" to albumId, "cover_url" to coverUrl) }, false).success
    }

suspend fun validateInput(content: String, tags: List<Any>?): ValidateInputResp {
        val url = buildUrl("personalized_tech_mc/validate_input", pathPrefix())
        val mediaType = HttpMethod.Post
        val type = object: TypeToken<ApiResp<ValidateInputResp>>(){}
        return requestSuspend(url, mediaType, type, HttpRequestBuilder().apply { setMultipartBody("text" to content, "tags" to tags) }, false)
    }

suspend fun fetchSubtitle(url: String): SubtitleObjWrap? {
        return try {
            // The request goes straight to the shared client rather than through `requestSuspend`,
            // so the body is not unwrapped from `ApiResp`.
            val client = BaseApi.httpClient
            val req = HttpRequestBuilder()
            req.url(url)
            // subtitle download uses its own timeouts: 8s for the first, 45s for the other two
            req.timeout {
                connectTimeoutMillis = 8000L
                requestTimeoutMillis = 45000L
                socketTimeoutMillis = 45000L
            }
            // The URL is taken as given, not built from `pathPrefix`, so it may point at any host.
            req.method = HttpMethod.Get
            val resp = HttpStatement(req, client).execute()
            val text = resp.bodyAsText()
            // The raw body is parsed directly as `SubtitleObjWrap`. A malformed body throws from
            // Gson and is caught below, which yields null.
            BitmapSaver.gson().fromJson<SubtitleObjWrap>(text, object : TypeToken<SubtitleObjWrap>() {}.type)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's scope still cancels, instead of
            // the cancellation being turned into a null result.
            if (e is CancellationException) throw e
            // Diagnostics are logged only when `isRetryableNetworkError` returns true, that is,
            // when the error is not one of its listed network types. Failures of those listed
            // types return null without a log.
            if (isRetryableNetworkError(e)) {
                // `runCatching` absorbs the exception that `URI` throws on a malformed string. A
                // URL that parses but has no host, such as a relative path, gives `""`, which the
                // key below replaces with `unknown_host`.
                val hostname = runCatching {
                    val parsed = URI(url)
                    parsed.host ?: ""
                }.getOrDefault("")
                // The message keeps at most 120 characters of the URL and 200 of the exception
                // message; a null message prints as `msg=null`. The third argument groups the logs
                // by exception class and host, for example
                // `ProgramApi/subtitleTimeout/JsonSyntaxException/unknown_host`.
                BuglyReporter.logDiag(
                    "ProgramApi/subtitleTimeout",
                    "url=${url.take(120)},ex=${e::class.simpleName},msg=${e.message?.let { it.take(200) }}",
                    "ProgramApi/subtitleTimeout/${e::class.simpleName}/${hostname.ifBlank { "unknown_host" }}",
                    60_000L
                )
            }
            // Every non-cancellation failure ends here, so callers must treat null as "no
            // subtitle" rather than expect an exception.
            null
        }
    }
}
