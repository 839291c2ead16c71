/*
 * Applies a chosen program in the same order: it saves the info, resets the host's custom view
 * model, hides loading and then navigates home.
 */
package app.host

import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.voice.WsProgInfo
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

class ApplyProgramCoroutine(
    private val info: WsProgInfo,
    private val host: CustomHostFrag,
    private val activity: BaseActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        ProgInfoStore.store(info)
        host.getCustomViewModel().reset()
        // Loading is hidden before the cast below, which requires the host's activity to be a
        // CustomHostAct.
        activity.hideLoading()
        (host.activity as CustomHostAct).navigateToHome()
    }

}
