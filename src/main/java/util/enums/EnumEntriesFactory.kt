package util.enums

object EnumEntriesFactory {
    /**
     * Returns an EnumEntries implementation backed by the given array of enum values.
     */
    @JvmStatic
    fun <T : Enum<T>> enumEntriesOf(entries: Array<T>): EnumEntries<T> = EnumEntriesList(entries)

}
