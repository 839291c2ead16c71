/*
 * Hides the activity's loading indicator when run from a coroutine.
 */
package app.host

import com.github.dravedor.utils.ui.BaseActivity

class DismissDialogCoroutine(
    private val activity: BaseActivity,
) {

    suspend fun run() {
        activity.hideLoading()
    }

}
