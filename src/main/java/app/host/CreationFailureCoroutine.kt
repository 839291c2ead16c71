/*
 * Reports a failed program creation: it hides loading, shows a toast picked from the failure cause
 * and then tells the host's custom view model that creation failed.
 */
package app.host

import app.lifecycle.fragment.ProgramBusyException
import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory
import com.github.dravedor.utils.ui.BaseActivity

class CreationFailureCoroutine(
    private val activity: BaseActivity,
    private val cause: Throwable,
    private val host: CustomHostFrag,
) {

    suspend fun run() {
        activity.hideLoading()
        if (cause is ProgramBusyException) {
            // A null message becomes empty here, so the blank check below falls back to the
            // generic failure text.
            val message = cause.message.orEmpty()
            // A ProgramBusyException whose message contains "busy" in any letter case gets the
            // fixed busy text; other messages from it are shown as they are.
            if (message.contains("busy", ignoreCase = true)) {
                ToastUtil.show(UiFactory.messageText("还在制作上一个节目，做完后再来哦"))
            } else {
                ToastUtil.show(UiFactory.messageText(message.ifBlank { "创建失败，请重试" }))
            }
        } else {
            ToastUtil.show(UiFactory.messageText("创建失败，请重试"))
        }
        // This runs after the toast in every branch, so the view model is notified whatever the
        // cause.
        host.getCustomViewModel().onCreateFailed()
    }

}
