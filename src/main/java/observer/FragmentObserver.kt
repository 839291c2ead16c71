package observer

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleEventObserver
import app.ui.AppLogger

/** Logs the lifecycle events of the pages it is given. */
object FragmentObserver {
    fun observe(frag: Fragment) {
        frag.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            AppLogger.logDebug("FragmentObserver", "${frag.javaClass.simpleName} $event")
        })
    }
}
