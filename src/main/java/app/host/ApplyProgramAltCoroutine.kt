/*
 * Applies a chosen program: it stores the program info, resets the host's custom view model and
 * hides the loading indicator, then opens the home screen.
 */
package app.host

import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.voice.WsProgInfo
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope

class ApplyProgramAltCoroutine(
    private val info: WsProgInfo,
    private val host: CustomHostFrag,
    private val activity: BaseActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        ProgInfoStore.store(info)
        host.getCustomViewModel().reset()
        // The navigation that follows casts the host's activity, so that activity must be a
        // CustomHostAct.
        activity.hideLoading()
        (host.activity as CustomHostAct).navigateToHome()
    }

}
