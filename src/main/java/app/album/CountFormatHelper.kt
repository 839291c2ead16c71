package app.album

import kotlin.math.log10

/**
 * Policy for the rolling counts of the album page: roll only when the count went up, and roll
 * longer for bigger numbers (520 ms up to 3000 ms, reached at about 80000).
 */
object CountFormatHelper {
    private const val MIN_DURATION = 520L
    private const val MAX_DURATION = 3000L
    private const val FAST_MAGNITUDE = 80000

    fun shouldAnimate(last: Int, current: Int): Boolean = current > last

    fun recommendedDuration(end: Int): Long {
        val ratio = log10(end.coerceAtLeast(1).toDouble()) / log10(FAST_MAGNITUDE.toDouble())
        return (MIN_DURATION + (MAX_DURATION - MIN_DURATION) * ratio).toLong().coerceIn(MIN_DURATION, MAX_DURATION)
    }
}
