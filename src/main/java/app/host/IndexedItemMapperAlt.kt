/*
 * Maps a numeric index to mapper(items[index]); a fractional index truncates, for example 3.9
 * reads items[3].
 */
package app.host

class IndexedItemMapperAlt(
    private val mapper: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any, Any?> {

    fun getItem(index: Int): Any? = mapper.invoke(items[index])

    override fun invoke(p1: Any): Any? = getItem((p1 as Number).toInt())

}
