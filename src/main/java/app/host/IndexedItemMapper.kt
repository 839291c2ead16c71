/*
 * Turns a numeric index into mapper(items[index]); invoke truncates any Number, so 2.7 reads
 * items[2].
 */
package app.host

class IndexedItemMapper(
    private val mapper: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any, Any?> {

    fun getItem(index: Int): Any? = mapper.invoke(items[index])

    override fun invoke(p1: Any): Any? = getItem((p1 as Number).toInt())

}
