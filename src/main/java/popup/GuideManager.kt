package popup

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

/** The page the first-run tips are shown over; forgotten when that page is destroyed. */
object GuideManager {
    private var host: WeakReference<Fragment>? = null

    val current: Fragment? get() = host?.get()

    fun register(frag: Fragment) {
        host = WeakReference(frag)
        frag.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (host?.get() === frag) host = null
            }
        })
    }
}
