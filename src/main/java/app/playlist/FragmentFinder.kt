/*
 * Finds the FragmentActivity behind a possibly wrapped Context, or returns null when there is
 * none.
 */
package app.playlist

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

internal fun Context?.hostActivity(): FragmentActivity? = fragmentActivity()

/** Resolve the host [FragmentActivity] by unwrapping [ContextWrapper]s. */
internal fun Context?.fragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    while (ctx != null) {
        if (ctx is FragmentActivity) return ctx
        // A context that is not a ContextWrapper ends the walk with null instead of looping.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}
