/*
 * Loads the subtitle from subtitleUrl into subtitleObj. When the URL is null it returns without
 * fetching or changing subtitleObj.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.HomeRecommend

private class SubtitleLoader(private val recommend: HomeRecommend) {
    suspend fun run() {
        val url = recommend.subtitleUrl
        recommend.subtitleObj = ProgramApi.fetchSubtitle(url ?: return)
    }
}
