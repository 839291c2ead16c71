/*
 * Maps a raw type to a category: 5 gives 0, 6 gives 1, and any other value gives 2.
 */
package app.ui

class StatusCategory(val rawType: Int = 5) {
    val category = if (rawType == 5) 0 else if (rawType == 6) 1 else 2
    val isCategory0: Boolean = category == 0
    val isCategory1: Boolean = category == 1
    val isCategory2: Boolean = category == 2

    companion object
}
