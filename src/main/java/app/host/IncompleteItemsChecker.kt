/*
 * Returns true for an empty list. Otherwise it shows the incomplete-items dialog on the main
 * dispatcher, because that touches UI, and returns false.
 */
package app.host

import app.lifecycle.fragment.AppDispatchers
import kotlinx.coroutines.withContext

class IncompleteItemsChecker(
    private val list: List<String>,
    private val host: HostEditFragment
) {
    suspend fun invoke(): Boolean {
        if (list.isNotEmpty()) {
            withContext(AppDispatchers.main) {
                IncompleteItemsDialog(host, list).show()
            }
            return false
        }
        return true
    }
}
