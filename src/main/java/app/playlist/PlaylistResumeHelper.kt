package app.playlist

import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.RecV2Id
import com.cynolin.laifufm.util.SavePlayList

/** Saves a channel's card list with the card being played, and turns a saved list back into a plan to resume it. */
internal object PlaylistResumeHelper {

    /** Null for an empty list; the card at [cardIdx] is kept whole so it can be shown first on restore. */
    fun buildSavePlayList(channelId: Int, list: List<HomeRecommend>, cardIdx: Int, exposedIds: Set<Long>): SavePlayList? {
        if (list.isEmpty()) return null
        val index = cardIdx.coerceIn(0, list.lastIndex)
        val items = list.map { SavePlayList.Item(RecV2Id(it.contentId, it.programId), it.timePeriods, it.programId in exposedIds) }
        return SavePlayList(channelId, items, index, list[index])
    }

    /**
     * Null when nothing was saved. With a saved card, that card is restored first and played at
     * index 0; otherwise the saved index is played.
     */
    fun buildResumePlan(save: SavePlayList?): CachedPlayListPlan? {
        if (save == null || save.notSet || save.list.isEmpty()) return null
        val restore = save.anchorProgram
        return CachedPlayListPlan(save, if (restore != null) 0 else save.targetPlayIdx, restore)
    }
}
