/*
 * Wraps the search endpoints as suspend calls on BaseApi's requestSuspend, each building its URL
 * with buildUrlStatic and decoding the reply into a typed response. The three POST methods send
 * the same SearchReq as a JSON body to the same v2/search/search endpoint after reporting the
 * query to ClickReporter. They differ only in which part of the SearchResponse they return.
 * fetchTopSuggestion and fetchSuggestions are aliases for the two GET calls.
 */
package com.cynolin.laifufm.api

import io.ktor.http.HttpMethod
import com.cynolin.laifufm.util.AlbumResultObj
import com.cynolin.laifufm.util.ProgramResultObj
import com.cynolin.laifufm.util.SearchAlbumResp
import com.cynolin.laifufm.util.SearchReq
import com.cynolin.laifufm.util.SearchResponse

object SearchApi : BaseApi(null) {
    override fun basePath(): String {
        // exploreAlbums passes this value as the base to buildUrlStatic, while the other calls
        // pass an empty base.
        return searchPath
    }

    @JvmField
    val searchPath = "search/"

    suspend fun searchAlbums() =
        requestSuspend<SearchAlbumResp>(
            buildUrlStatic("v2/search/albums", ""),
            HttpMethod.Get,
            {})

    suspend fun fetchTopSuggestion() = searchAlbums()

    suspend fun fetchSuggestions() = exploreAlbums()

    /**
     * This overload takes a SearchReq and delegates to the POST search, unlike the no-argument
     * searchAlbums GET.
     */
    suspend fun searchAlbums(req: SearchReq) = searchAlbum(req)

    suspend fun exploreAlbums() =
        requestSuspend<List<SearchAlbumResp>>(
            buildUrlStatic("explore", basePath()),
            HttpMethod.Get,
            {})

    /**
     * 搜索专辑
     *
     * @param req [SearchReq] 搜索关键词以及相关参数
     * @return [AlbumResultObj] 搜索结果
     */
    suspend fun searchAlbum(
        req: SearchReq) =
        run {
            // The click is reported before the request, so it is recorded even when the request
            // throws.
            ClickReporter.reportTitleClick(req.query)
            // A response without an album section yields a default AlbumResultObj instead of null.
            requestSuspend<SearchResponse>(
                buildUrlStatic("v2/search/search", ""),
                HttpMethod.Post,
                {
                    it.setJsonBody(req)
                })
            .album ?: AlbumResultObj()
        }
    /**
     * 搜索响应 (请求)
     *
     * @param req [SearchReq] 搜索关键词以及相关参数
     * @return [SearchResponse]
     */
    suspend fun searchResponse(req: SearchReq) =
        run {
            ClickReporter.reportTitleClick(req.query)
            // Returns the whole SearchResponse, so one request serves both the album and program
            // parts.
            requestSuspend<SearchResponse>(
                buildUrlStatic("v2/search/search", ""),
                HttpMethod.Post,
                {
                    it.setJsonBody(req)
                })
        }

    /**
     * 搜索节目
     *
     * @param req [SearchReq] 搜索关键词以及相关参数
     * @return [ProgramResultObj] 搜索结果
     */
    suspend fun searchProgram(
        req: SearchReq) = run {
        ClickReporter.reportTitleClick(req.query);
        // A response without a program section falls back to a default ProgramResultObj.
        requestSuspend<SearchResponse>(
            buildUrlStatic("v2/search/search", ""),
            HttpMethod.Post,
            {
                it.setJsonBody(req)
            }
        ).program ?: ProgramResultObj()
    }
}
