/*
 * Treats the argument as a numeric list position and returns the callback's result for that
 * element.
 */
package app.home

internal class ListIndexMapperFourth(
    private val callback: (Any?) -> Any?,
    private val list: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        callback(list[(p1 as Number).toInt()])
}
