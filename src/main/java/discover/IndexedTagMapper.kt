/*
 * Adapts an index to transform(items[index]); invalid indices throw from the list.
 */
package discover

class IndexedTagMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = transform(items[p1])
}
