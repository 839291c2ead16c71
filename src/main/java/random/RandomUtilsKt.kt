package random

/** Returns a [Random] seeded with [seed]. */
public fun fromSeed(seed: Long): Random = XorWowRandom(seed.toInt(), seed.shr(32).toInt())

/**
 * Half-open notation: until is excluded from the range.
 */
private fun emptyRangeMessage(from: Any, until: Any): String = "Random range is empty: [$from, $until)."

internal fun checkIntRange(from: Int, until: Int) {
    // Requires until > from, so equal bounds also throw IllegalArgumentException.
    require(until > from) { emptyRangeMessage(from, until) }
}

internal fun checkLongRange(from: Long, until: Long) {
    require(until > from) { emptyRangeMessage(from, until) }
}

/**
 * Index of the highest set bit for value > 0, e.g. floorLog2(8) = 3 and floorLog2(9) = 3.
 */
internal fun floorLog2(value: Int) = Int.SIZE_BITS - 1 - value.countLeadingZeroBits()

/** Get an [Int] with [bitCount] upper bits from the given [Int]. */
internal fun takeUpperBits(value: Int, bitCount: Int) = value.ushr(Int.SIZE_BITS - bitCount) and (-bitCount).shr(31)
