/*
 * Forwards each random.Random call to the javaRandom that a subclass supplies. nextBits draws a
 * full nextInt and keeps its top bitCount bits through takeUpperBits, returning 0 when bitCount is
 * 0.
 */
package random

/** A [random.Random] adapter backed by a [java.util.Random]. */
internal abstract class JavaRandomAdapter : Random() {

    abstract val javaRandom: java.util.Random

    override fun nextBits(bitCount: Int): Int = takeUpperBits(javaRandom.nextInt(), bitCount)

    override fun nextInt(): Int = javaRandom.nextInt()

    override fun nextInt(until: Int): Int = javaRandom.nextInt(until)

    override fun nextLong(): Long = javaRandom.nextLong()

    override fun nextBytes(array: ByteArray): ByteArray {
        javaRandom.nextBytes(array)
        return array
    }
}
