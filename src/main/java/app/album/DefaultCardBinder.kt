/*
 * Draws a recommendation card's progress view and duration label, either from the item's stored
 * fields (bindPlayCard) or from live playback state (bindPlaying). PlayCardController uses the
 * first as its reset callback and the second as its update callback.
 */
package app.album

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import app.lifecycle.fragment.dpToPx
import app.res.AppDrawables
import res.ViewIds
import com.cynolin.laifufm.ui.album.PlayCardInListView
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend

class DefaultCardBinder : PlayCardController(::bindPlayCard, ::bindPlaying) {
    companion object {
        /**
         * Uses only the item's stored position and passes false where bindPlaying passes the
         * player's paused flag.
         */
        fun bindPlayCard(vb: ViewBinding, item: HomeRecommend) {
            val percent = item.processPercent()
            vb.root.findViewById<View>(ViewIds.playCard).let {
                if (it is PlayCardInListView) {
                    it.updateProgress(false, percent)
                }
            }
            val remainingTime = item.programTimeLength - item.programCurrentTime
            vb.root.findViewById<TextView>(ViewIds.durationText)?.apply {
                // At 99% or more the program counts as finished, so the label shows the total
                // length with the play icon before it.
                if (percent >= 0.99f) {
                    compoundDrawablePadding = 5.dpToPx()
                    text = item.programTotalMinute
                    setCompoundDrawablesWithIntrinsicBounds(
                        AppDrawables.playIcon, 0,
                        0, 0
                    )
                } else {
                    // The icon is cleared because a reused label may still carry the one set in
                    // the finished branch.
                    text = item.getProgramRemainMinute(remainingTime)
                    setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,
                        0, 0
                    )
                }
            }
        }

        fun bindPlaying(vb: ViewBinding, item: LfExoPlayerManager.PlaybackState) {
            vb.root.findViewById<View>(ViewIds.playCard).let {
                if (it is PlayCardInListView) {
                    it.updateProgress(item.paused, item.progressPercent)
                }
            }
            vb.root.findViewById<TextView>(ViewIds.durationText)?.apply {
                // Here completion is judged by remaining milliseconds, not percent: at or below
                // 0.01 the label switches to the total length and icon.
                if (item.remainingMs <= 0.01) {
                    text = item.recommend.programTotalMinute
                    setCompoundDrawablesWithIntrinsicBounds(
                        AppDrawables.playIcon, 0,
                        0, 0
                    )
                } else {
                    text = item.recommend.getProgramRemainMinute(item.remainingMs)
                    setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,
                        0, 0
                    )
                }
            }
        }
    }
}
