/*
 * Provides a base class for HTTP API clients that share one lazily built Ktor CIO client, whose
 * base URL comes from a domain saved in LocalData or a fixed default. Subclasses pick a path
 * prefix by overriding the apiPrefix/basePath/pathPrefix hooks, then call one of the
 * requestSuspend, request or apiCall overloads, and all of them delegate to executeRequest.
 * executeRequest runs on the IO dispatcher and refuses to send while NetworkMonitor reports
 * offline. It parses the body into ApiResp with Gson and returns its data on success, clears the
 * user token on auth-failure responses, and wraps every other failure except ApiException in
 * NetError.
 */
package com.cynolin.laifufm.api

import app.api.ApiHeader
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.ApiException
import app.lifecycle.fragment.AppEnv
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.ToastUtil
import app.ui.AppLogger
import app.ui.NetworkMonitor
import app.ui.SwitchConfigCenter
import app.ui.UiFactory

import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.google.gson.reflect.TypeToken

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.io.IOException

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * —— API 基类 ——
 */
abstract class BaseApi(private val hostKey: String? = null) {
    private val logTag: String = "LfNetwork"

    companion object {
        /**
         * Time of the last offline toast, shared by every BaseApi subclass and read and written
         * only by checkNetworkOnce.
         */
        @Volatile private var lastRequestTime = 0L
        /**
         * This is a getter, so the saved domain is read again on every access rather than fixed
         * once.
         */
        val host: String get() = baseOr("https://prod-api.radio.example")
        /** The voice WebSocket base: [host] with the ws/wss scheme. */
        val wsHost: String get() = host.replaceFirst("http", "ws")

        /** The saved API base domain (SaveHint.devApiBaseDomain) when set, else [default]. */
        fun baseOr(default: String): String = LocalData.saveHintFlow.value.devApiBaseDomain.ifBlank { default }
        val apiBase: String get() = "${host}/app-server/"

        /** HttpClient 单例 */
        val httpClient: HttpClient by lazy {
            HttpClient(CIO) {
                defaultRequest {
                    url(apiBase)
                    ApiHeader.addHeaders(headers)
                }
                engine {
                    // Allows up to 1000 connections in the CIO engine pool.
                    maxConnectionsCount = 1000
                    endpoint { }
                    https { }
                }
                // Retries up to 3 times on exceptions or server errors, waiting exponentially
                // longer between attempts.
                install(HttpRequestRetry) { configureRetry(this) }
                // Only the connect timeout is limited, to 5 seconds; request and socket timeouts
                // are left unset.
                install(HttpTimeout) { connectTimeoutMillis = 5000L }
                // Non-2xx responses do not throw, so their bodies still reach the ApiResp parsing
                // in executeRequest.
                expectSuccess = false
                install(WebSockets) { pingIntervalMillis = 30000L }
            }
        }

        // 3 秒内最多提示一次网络不通
        suspend fun checkNetworkOnce() {
            val now = System.currentTimeMillis()
            // Example: a toast at t=0 means a call at t=2500 returns silently, and a call at
            // t=3100 shows the toast again.
            if (now - lastRequestTime < 3000) return
            lastRequestTime = now
            // The toast is switched to the main dispatcher because callers run on the IO
            // dispatcher.
            withContext(AppEnv.mainDispatcher) {
                ToastUtil.show(UiFactory.normalToastText("网络不通，请检查网络"))
            }
        }

        private fun configureRetry(install: HttpRequestRetryConfig) {
            install.retryOnExceptionOrServerErrors(3)
            install.exponentialDelay()
        }
    }

    /**
     * The hooks chain apiPrefix to basePath to pathPrefix to "", so a subclass can override at
     * whichever level it needs.
     */
    protected open fun apiPrefix(): String = basePath()
    protected open fun basePath(): String = pathPrefix()
    protected open fun pathPrefix(): String = ""
    open fun getHostConfigKey(): String = hostKey.orEmpty()
    open fun baseUrl(): String = host

    /**
     * Plain concatenation with no slash added: "user/info".url("v1/") gives "api/v1/user/info", so
     * a prefix must end with "/" itself.
     */
    protected open fun String.url(prefix: String = apiPrefix()): String = "api/" + prefix + this

    @JvmName("buildApiUrl")
    fun buildUrl(path: String, base: String = apiPrefix()): String = path.url(base)
    fun buildUrlStatic(path: String, base: String): String = buildUrl(path, base)
    fun buildStaticUrl(path: String, segment: String): String = buildUrl(path, segment)

    protected fun HttpRequestBuilder.setJsonBody(body: Any) {
        val jsonStr = BitmapSaver.toJson(body)
        setBody(jsonStr)
        contentType(ContentType.Application.Json)
    }

    /**
     * Despite the name, the pairs are sent as one JSON object; with duplicate keys, mapOf keeps
     * the last value.
     */
    protected fun HttpRequestBuilder.setMultipartBody(vararg body: Pair<String, Any?>) {
        val jsonBody = BitmapSaver.toJson(mapOf(*body))
        setBody(jsonBody)
        contentType(ContentType.Application.Json)
    }

    protected suspend fun <T> requestSuspend(
        url: String,
        method: HttpMethod,
        responseType: TypeToken<ApiResp<T>>,
        params: HttpRequestBuilder = HttpRequestBuilder(),
        isNetError: Boolean = false,
    ): T = executeRequest(url, method, responseType, params, isNetError)

    protected suspend fun <T> requestSuspend(
        url: String,
        mode: HttpMethod,
        resultType: TypeToken<ApiResp<T>>,
        body: HttpRequestBuilder.() -> Unit,
    ): T = executeRequest(url, mode, resultType, HttpRequestBuilder().apply(body), false)

    /**
     * Reified T lets the anonymous TypeToken subclass capture the full ApiResp<T> type for Gson.
     */
    protected suspend inline fun <reified T> requestSuspend(
        url: String,
        method: HttpMethod,
        noinline block: (HttpRequestBuilder) -> Unit,
    ): T = executeRequest(url, method, object : TypeToken<ApiResp<T>>() {}, HttpRequestBuilder().also(block), false)

    protected suspend fun <T> request(
        url: String,
        method: HttpMethod,
        type: TypeToken<ApiResp<T>>,
        req: HttpRequestBuilder,
        isNetError: Boolean = false,
    ): T = executeRequest(url, method, type, req, isNetError)

    /**
     * Unlike the other overloads, this one runs apiPath through url() to add the "api/" and prefix
     * parts.
     */
    protected suspend fun <T> apiCall(
        method: HttpMethod,
        apiPath: String,
        responseType: TypeToken<ApiResp<T>>,
        block: HttpRequestBuilder.() -> Unit,
    ): T = executeRequest(apiPath.url(), method, responseType, HttpRequestBuilder().apply(block), false)

    /**
     * 统一请求执行：拦截网络判断 + 响应解析 + 登出处理 + 异常包装。
     * 支持 Api 报错网络上报。
     */
    protected suspend fun <T> executeRequest(
        path: String,
        method: HttpMethod,
        type: TypeToken<ApiResp<T>>,
        req: HttpRequestBuilder,
        isNetError: Boolean,
    ): T = withContext(AppEnv.ioDispatcher) {
        // Offline requests are never sent; this NetError is thrown outside the try, so it is not
        // wrapped a second time.
        if (!NetworkMonitor.onlineFlow.value) {
            checkNetworkOnce()
            if (isNetError) NetworkMonitor.notifyFailure("$path/offline")
            throw NetError(IOException("offline, request blocked"), "${req.url.buildString()} base=$apiBase")
        }
        var responseText = ""
        try {
            // Sets the relative path, which the client resolves against apiBase through
            // defaultRequest.
            req.url(path)
            req.method = method
            val response = HttpStatement(req, httpClient).execute()
            responseText = response.bodyAsText()

            if (AppEnv.isDebug) {
                AppLogger.logVerbose(logTag, "net work request: url=>" + response.request.url + ", body: " + req.body)
                AppLogger.logVerbose(logTag, "net work response: $responseText")
            }

            val apiResp: ApiResp<T> = BitmapSaver.gson().fromJson(responseText, type)

            // When data is null, Unit is returned in its place, which suits endpoints typed as
            // ApiResp<Unit>.
            if (apiResp.isOk) {
                NetworkMonitor.notifySuccess(path)
                // 无数据时返回 Unit
                return@withContext (apiResp.data ?: Unit) as T
            }

            // Auth failure is recognised by code 401, code 40011 or the message "auth fail".
            if (apiResp.code == 401 || apiResp.code == 40011 || apiResp.message == "auth fail") {
                val code = apiResp.code
                val msg  = apiResp.message
                val authLogMsg = buildString {
                    append("code=$code,msg=$msg,")
                    append("method=${method},url=$path,")
                    append("reqUrl=${response.request.url},baseDomain=$host,")
                    append("isLogin=${UserProfile.isLogin},uid=${UserProfile.uid},tokenBlank=${UserProfile.token.isBlank()},")
                    append("networkOnline=${NetworkMonitor.onlineFlow.value}")
                }
                // Diagnostics are throttled per code and path, at most once per 20 seconds.
                BuglyReporter.logDiag(
                    "BaseApi/authFailResponse",
                    authLogMsg,
                    "BaseApi/authFailResponse/$code/$path",
                    20_000L
                )
                val authMsg = "privateAwait：code= $code,msg= $msg"
                // The exception report is throttled to once per 60 seconds per key, and the lambda
                // limits it to users in the gray group.
                BuglyReporter.reportThrottled(
                    authMsg,
                    Exception("身份认证失败"),
                    "BaseApi/authFailException/$code/$path",
                    60_000L
                ) { SwitchConfigCenter.isCurrentUidInGray }
                // After the token is cleared, control falls through and still throws ApiException
                // to the caller.
                UserProfile.clearToken("api_auth_fail code=$code,msg=$msg,url=$path")
            }

            if (isNetError) NetworkMonitor.notifyFailure("$path/apiError")
            throw ApiException(apiResp)
        } catch (e: Exception) {
            // CancellationException is also an Exception, so this rethrows on cancellation instead
            // of wrapping it in NetError.
            ensureActive()
            // Passes ApiException through unchanged so callers see the server's code and message.
            if (e is ApiException) throw e
            if (isNetError) NetworkMonitor.notifyFailure("$path/exception")
            // Wraps IO, timeout and JSON parse errors together with the request URL, base and
            // body.
            throw NetError(e, "${req.url.buildString()} base=$apiBase body=${req.body}")
        }
    }
}
