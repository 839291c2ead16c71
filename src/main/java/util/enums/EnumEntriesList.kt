/*
 * Exposes a fixed array of enum constants as a read-only list. Each constant's ordinal serves as
 * its index, so membership and index lookups take one array access instead of a scan.
 */
package util.enums

import java.io.Serializable
import util.collections.ArrayUtils
import util.collections.BaseList

/**
 * Implementation of EnumEntries backed by an array of enum entries.
 */
public class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>) : BaseList<T>(), EnumEntries<T>, Serializable {
    override fun contains(element: T): Boolean {
        // Matches only when the slot at the element's ordinal holds that same instance.
        return ArrayUtils.getOrNull(entries, element.ordinal) === element
    }

    override val size: Int get() = entries.size
    override fun get(index: Int): T {
        BaseList.checkIndex(index, entries.size)
        return entries[index]
    }
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (ArrayUtils.getOrNull(entries, ordinal) === element) ordinal else -1
    }
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
