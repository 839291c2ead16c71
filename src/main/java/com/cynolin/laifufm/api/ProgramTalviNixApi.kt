package com.cynolin.laifufm.api

import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2
import com.cynolin.laifufm.util.PlaySequenceResp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod

object ProgramTalviNixApi : BaseApi(null) {
    const val BASE_PATH = "program/later_play/"

    override fun basePath(): String = BASE_PATH

    /**
     * Sends the paging request as a JSON body. The other calls in this class use multipart bodies
     * instead.
     */
    suspend fun getTalviNixList(pageReqV2: PageReqV2): PageRespV2<HomeRecommend> {
        val url = buildUrl("list", basePath())
        val params = HttpRequestBuilder()
        params.setJsonBody(pageReqV2)
        return requestSuspend(url, HttpMethod.Post, TalviNixListResponseType(), params, false)
    }

    suspend fun addToTalviNix(programId: Long): Boolean {
        val url = buildUrl("add", basePath())
        val params = HttpRequestBuilder()
        params.setMultipartBody("program_id" to programId)
        return requestSuspend(url, HttpMethod.Post, AddToTalviNixResponseType(), params, false)
    }

    /**
     * A left-out reason is null.
     */
    suspend fun deletePrograms(list: List<Long>?, reason: String? = null): Boolean =
        deleteProgramsInMode(false, list, reason)

    suspend fun removeTalviNix(list: List<Long>?): Boolean = deletePrograms(list)

    /**
     * mode 1 asks to clear the whole list, and mode 0 deletes only the ids in list.
     */
    suspend fun deleteProgramsInMode(clearAll: Boolean, list: List<Long>?, reason: String? = null): Boolean {
        val url = buildUrl("delete")
        val params = HttpRequestBuilder()
        val parts = buildList<Pair<String, Any?>> {
            add("program_ids" to list)
            add("mode" to if (clearAll) 1 else 0)
            // When reason is null it is left out of the body entirely, not sent as an empty part.
            if (reason != null) {
                add("reason" to reason)
            }
        }
        params.setMultipartBody(*parts.toTypedArray())
        // Sent as a DELETE request that carries a multipart body.
        return requestSuspend(url, HttpMethod.Delete, DeleteFromTalviNixResponseType(), params, false)
    }

    /**
     * list is null and clearAll is true, so mode is sent as 1.
     */
    suspend fun clearTalviNix(): Boolean = deleteProgramsInMode(true, null)

    /**
     * Sends track_program_id, page_size and modes as multipart parts.
     */
    suspend fun openTalviNixProgram(programId: Long, pageSize: Int, modes: List<Int>): PlaySequenceResp {
        val url = buildUrl("open", basePath())
        val params = HttpRequestBuilder()
        params.setMultipartBody("track_program_id" to programId, "page_size" to pageSize, "modes" to modes)
        return requestSuspend(url, HttpMethod.Post, TalviNixOpenResponseType(), params, false)
    }
}
