/*
 * Private helpers that build a recommendation-feed request and read playback state from the shared
 * LfExoPlayerManager instance. fetchRecommend pairs the previous response's pending contents with
 * a "channelId,cardIdx" offset string and asks HomeApi for a page of 10. The player helpers fall
 * back to false or 0 when no player instance exists.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.RecV2Resp

class HomeViewModel3 {

    private suspend fun fetchRecommend(recall: List<Any?>?, prevResult: RecV2Resp?, tracks: List<Any?>?, fresh: Boolean, explicitOffset: Int?, defaultOffset: Int, pageIndex: Int): Any? {
        val list = prevResult?.pendingContents
        // "<channelId>,<cardIdx>"
        val sb = StringBuilder()
        sb.append(channelId)
        sb.append(',')
        sb.append(cardIdx)
        val offsetStr = sb.toString()
        // Only a fresh load uses explicitOffset, which may be null; otherwise defaultOffset is
        // sent, so fresh=false with defaultOffset 20 sends offset 20.
        val offsetVal = if (fresh) explicitOffset else defaultOffset
        return HomeApi.fetchRecommendList(pageToken, 10, recall, list, tracks, offsetStr, channelId, pageIndex, isRefresh = fresh, offset = offsetVal)
    }

    private fun syncPlayingState(trackId: Long) {
        val player = LfExoPlayerManager.getInstance()
        // The second argument is true only when trackId is a key in audioClips.
        player?.playMiniAudioClips(audioClips, audioClips.containsKey(trackId), false)
    }

    private suspend fun programProgress(recommend: HomeRecommend): Long {
        val player = LfExoPlayerManager.getInstance()
        val state = player?.getItemState(recommend.programId)
        // Returns 0 when there is no player or no state for that program.
        return state?.positionMs ?: 0L
    }

    private suspend fun playerState(): Pair<Boolean, Long> {
        val player = LfExoPlayerManager.getInstance()
        val recommend = player?.currentItem?.recommend
        val isPlaying = player != null && player.isPlayerPlaying
        // With no player or current item, the result is (false, 0).
        val programId = recommend?.programId ?: 0L
        return Pair(isPlaying, programId)
    }

    private suspend fun <T> delegate(block: suspend () -> T): T {
        return block()
    }
}
