/*
 * Loads cursor-keyed pages of ten items by calling the supplied suspend function. Paging only
 * moves forward: prevKey is always null, and each next key is taken from the response's
 * nextCursor.
 */
package app.ui

import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2
import androidx.paging.PagingSource

class PageListSource(
    private val getPageList: suspend (PageReqV2) -> PageRespV2<out Any>
) : BaseStateResolver<String, Any>() {

    override suspend fun loadValue(params: PagingSource.LoadParams<String>): PagingSource.LoadResult<String, Any> {

        // The first load has a null key, which is sent as an empty string.
        val syncKeyStr = params.key ?: ""

        val response = getPageList(PageReqV2(syncKeyStr, 10))

        return PagingSource.LoadResult.Page(
            data = response.list,
            prevKey = null,
            nextKey = response.nextCursor()
        )
    }

    override fun buildResult(first: String?, second: String?): String? {
        return null
    }
}
