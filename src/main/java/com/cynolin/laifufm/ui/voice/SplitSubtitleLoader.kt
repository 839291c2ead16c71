/*
 * Fetches the subtitle at splitedSubtitleUrl into subHomeObj. A null URL returns early and leaves
 * subHomeObj untouched.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.HomeRecommend

private class SplitSubtitleLoader(private val recommend: HomeRecommend) {
    suspend fun run() {
        val url = recommend.splitedSubtitleUrl
        recommend.subHomeObj = ProgramApi.fetchSubtitle(url ?: return)
    }
}
