/*
 * Connects the host's voice helper to the given activity when the coroutine runs.
 */
package app.host

import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

class PostCreateCoroutine(
    private val host: CustomHostFrag,
    private val activity: BaseActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        host.connectVoiceHelper(activity)
    }

}
