/*
 * A one-argument function that ignores its input and always returns null.
 */
package discover

object NullTagCallback : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
