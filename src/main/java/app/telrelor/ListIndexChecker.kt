/*
 * Reads the item at the index, throwing when it is out of range, then returns null.
 */
package app.telrelor

class ListIndexChecker(
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
