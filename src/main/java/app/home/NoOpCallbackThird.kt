package app.home

/** Default content type for list items: none. */
internal object NoOpCallbackThird : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type and any item's node can be reused
     * for another.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
