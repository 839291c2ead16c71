/*
 * Removes the back-press callback when the observed lifecycle reaches ON_DESTROY, so the
 * dispatcher no longer holds or invokes it.
 */
package app.host

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class DestroyObserver(
    private val callback: IncompleteBackCallback
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            callback.remove()
        }
    }
}
