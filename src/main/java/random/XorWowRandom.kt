package random

import java.io.Serializable

/**
 * XorWow random number generator.
 */
public class XorWowRandom(private var x: Int, private var y: Int, private var z: Int, private var w: Int, private var v: Int, private var addend: Int) : Random(), Serializable {
    init {
        // Checked before warm-up: with x..v all zero, v stays zero and nextInt returns only the
        // addend sequence.
        checkNonZeroState()

        repeat(64) { nextInt() } // Escape seeds near (0, 0, ..., 0).
    }

    /**
     * Creates a XorWowRandom seeded with [seed1] and [seed2].
     */
    public constructor(seed1: Int, seed2: Int) : this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

    /**
     * A bitCount of 0 yields 0 but still advances the state.
     */
    public override fun nextBits(bitCount: Int): Int {
        return takeUpperBits(nextInt(), bitCount)
    }

    /**
     * Shifts x..w down one slot and stores the new xorshift value in v; the output adds the
     * counter.
     */
    public override fun nextInt(): Int {
        val t0 = x
        val t1 = y

        var t = t0
        t = t xor (t ushr 2)
        x = t1
        y = z
        z = w
        val v0 = v
        w = v0
        t = t xor (t shl 1)
        t = t xor v0 xor (v0 shl 4)
        v = t
        // Counter wraps on Int overflow; it is excluded from the non-zero state check.
        addend += 362437
        return t + addend
    }

    // Requires at least one non-zero element of the shifted state
    private fun checkNonZeroState() {
        require(x or y or z or w or v != 0) { "Initial state must have at least one non-zero element." }
    }

    private companion object
}
