package popup

/** State a top tab of home keeps while it is shown; cleared when another tab is chosen. */
object PageStateHolder {
    private val states = HashMap<String, Any?>()

    fun reset() = states.clear()
}
