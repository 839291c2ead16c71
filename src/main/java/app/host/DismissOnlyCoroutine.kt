/*
 * Does nothing else when run except hide the activity's loading indicator.
 */
package app.host

import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

class DismissOnlyCoroutine(
    private val activity: BaseActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        activity.hideLoading()
    }

}
