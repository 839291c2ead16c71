package app.playlist

import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.SavePlayList

/** Cached play list with the index to play and an optional program to restore. */
internal data class CachedPlayListPlan(
    val cache: SavePlayList,
    val requestPlayIdx: Int,
    val restoreProgram: HomeRecommend?,
) {
    /**
     * True when a program should be restored along with the cached list.
     */
    val hasRestoreProgram: Boolean get() = restoreProgram != null
}
