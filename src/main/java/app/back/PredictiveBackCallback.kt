/*
 * Bridges the inherited back handlers to the platform OnBackInvokedDispatcher. One platform
 * callback is built at construction and reused for every register and unregister call, so the
 * dispatcher can match it on removal. setEnabled turns that registration on or off at the priority
 * given to the constructor.
 */
package app.back

import android.os.Build
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import compat.CallbackHelper

internal abstract class PredictiveBackCallback(
    private val dispatcher: OnBackInvokedDispatcher,
    private val priority: Int
) : BackCallbackBase() {
    private val callback: OnBackInvokedCallback =
        if (Build.VERSION.SDK_INT == 33) {
            OnBackInvokedCallback { onBackInvoked() }
        } else {
            createCallback()
        }

    private var isRegistered = false

    override fun setEnabled(enabled: Boolean) {
        updateRegistration(enabled)
    }

    private fun createCallback(): OnBackInvokedCallback {
        return CallbackHelper
            .toInvokedCallback(object : OnBackAnimationCallback {
                override fun onBackInvoked() = this@PredictiveBackCallback.onBackInvoked()

                override fun onBackProgressed(backEvent: BackEvent) {
                    // Each platform BackEvent is converted by BackEventHelper before it reaches
                    // the inherited handler.
                    this@PredictiveBackCallback.onBackProgressed(BackEventHelper.convert(backEvent))
                }

                override fun onBackCancelled() = this@PredictiveBackCallback.onBackCancelled()

                override fun onBackStarted(backEvent: BackEvent) {
                    this@PredictiveBackCallback.onBackStarted(BackEventHelper.convert(backEvent))
                }
            })
    }

    /**
     * isRegistered makes repeated calls with the same value do nothing, so the callback is never
     * registered twice or unregistered while absent.
     */
    private fun updateRegistration(enabled: Boolean) {
        if (enabled && !isRegistered) {
            dispatcher.registerOnBackInvokedCallback(priority, callback)
            isRegistered = true
        } else if (!enabled && isRegistered) {
            dispatcher.unregisterOnBackInvokedCallback(callback)
            isRegistered = false
        }
    }
}
