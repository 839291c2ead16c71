/*
 * Adapts an index-and-item lambda plus a list into a function of the index alone.
 */
package app.telrelor

class IndexedItemMapper(
    private val content: (Int, Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return content(index, item)
    }
}
