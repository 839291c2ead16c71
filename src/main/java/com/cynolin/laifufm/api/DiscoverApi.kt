package com.cynolin.laifufm.api

import com.cynolin.laifufm.util.DiscoverContentTabResp
import com.cynolin.laifufm.util.DiscoverMainResp
import com.cynolin.laifufm.util.DiscoverProgramListResp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/**
 * Discover endpoints. Every call here is a GET under discover/ with no JSON body.
 */
object DiscoverApi : BaseApi(null) {
    const val BASE_PATH = "discover/"

    override fun basePath(): String = BASE_PATH

    /**
     * getMain, getAllListen and getCreationExcellent differ only in path and response type, and
     * send no fields.
     */
    suspend fun getMain(): DiscoverMainResp {
        val url = buildUrl("main", BASE_PATH)
        return requestSuspend(url, HttpMethod.Get, DiscoverMainResponseType(), HttpRequestBuilder(), false)
    }

    suspend fun getAllListen(): DiscoverProgramListResp {
        val url = buildUrl("all_listen", BASE_PATH)
        return requestSuspend(url, HttpMethod.Get, DiscoverAllListenResponseType(), HttpRequestBuilder(), false)
    }

    suspend fun getCreationExcellent(): DiscoverProgramListResp {
        val url = buildUrl("creation_excellent", BASE_PATH)
        return requestSuspend(url, HttpMethod.Get, DiscoverCreationExcellentResponseType(), HttpRequestBuilder(), false)
    }

    /**
     * The scene value is sent as a single field named scene.
     */
    suspend fun getScene(scene: String): DiscoverProgramListResp {
        val url = buildUrl("scene", BASE_PATH)
        val params = HttpRequestBuilder()
        params.parameter("scene", scene)
        return requestSuspend(url, HttpMethod.Get, DiscoverSceneResponseType(), params, false)
    }

    /**
     * Cursor-paged tab content. tab, cursor, count and novel_tag go through the same query
     * parameter helper.
     */
    suspend fun getContentTab(tab: String, cursor: String?, count: Int, novelTag: String?): DiscoverContentTabResp {
        val url = buildUrl("content_tab", BASE_PATH)
        val params = HttpRequestBuilder()
        params.parameter("tab", tab)
        params.parameter("cursor", cursor)
        params.parameter("count", count)
        params.parameter("novel_tag", novelTag)
        return requestSuspend(url, HttpMethod.Get, DiscoverContentTabResponseType(), params, false)
    }
}
