/*
 * Shows an album's play and subscribe counts in two RollingTextViews. lastAlbumId is the only
 * state kept between calls. The first bind for a new album ID can animate each count from its
 * previous value to its current one. Binding the same ID again only writes the current counts as
 * plain text.
 */
package app.album

import com.cynolin.laifufm.util.AlbumInfo

class AlbumCountBinder(
    private val playCountView: RollingTextView,
    private val subscribeCountView: RollingTextView
) {

    /**
     * ID from the latest bind that got past the zero check. It decides whether the next bind may
     * animate.
     */
    private var lastAlbumId: Long? = null

    fun clearCounts() {
        playCountView.resetAnimation()
        subscribeCountView.resetAnimation()
    }

    fun bindAlbumInfo(info: AlbumInfo) {
        // An album ID of 0 is ignored, leaving both views and lastAlbumId as they were.
        if (info.albumId == 0L) return

        // Counts below 1 are raised to 1, so a count of 0 or -5 is shown and animated as 1.
        val targetPlayCount = info.playCount.coerceAtLeast(1)
        val targetSubscribeCount = info.subscribeCount.coerceAtLeast(1)
        val prevPlayCount = info.lastPlayCount.coerceAtLeast(1)
        val prevSubscribeCount = info.lastSubscribeCount.coerceAtLeast(1)

        // Binding 42 and then 42 again takes the else branch; binding 43 next animates again.
        if (lastAlbumId == null || lastAlbumId != info.albumId) {
            lastAlbumId = info.albumId

            val isPlayAscending = CountFormatHelper.shouldAnimate(prevPlayCount, targetPlayCount)
            val isSubscribeAscending =
                CountFormatHelper.shouldAnimate(prevSubscribeCount, targetSubscribeCount)

            if (isPlayAscending) {
                playCountView.animateNumber(
                    prevPlayCount,
                    targetPlayCount,
                    CountFormatHelper.recommendedDuration(targetPlayCount)
                )
            } else {
                // Any running animation is reset before plain text is written over it.
                playCountView.resetAnimation()
                playCountView.text = targetPlayCount.toString()
            }

            if (isSubscribeAscending) {
                subscribeCountView.animateNumber(
                    prevSubscribeCount,
                    targetSubscribeCount,
                    CountFormatHelper.recommendedDuration(targetSubscribeCount)
                )
            } else {
                subscribeCountView.resetAnimation()
                subscribeCountView.text = targetSubscribeCount.toString()
            }
        } else {
            // For the same album, both animations stop and the targets are shown as they are.
            playCountView.resetAnimation()
            subscribeCountView.resetAnimation()
            playCountView.text = targetPlayCount.toString()
            subscribeCountView.text = targetSubscribeCount.toString()
        }
    }
}
