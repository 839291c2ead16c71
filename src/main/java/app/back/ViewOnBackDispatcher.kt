package app.back

import android.view.View
import androidx.core.viewtree.getParentOrViewTreeDisjointParent

/**
 * Reading finds the nearest [OnBackDispatcher] set on this view or one of its ancestors
 * (following view tree disjoint parents); writing stores it on this view.
 */
public var View.onBackDispatcher: OnBackDispatcher?
    get() {
        var view: View? = this
        while (view != null) {
            val dispatcher =
                view.getTag(R.id.on_back_dispatcher_owner) as? OnBackDispatcher
            if (dispatcher != null) {
                return dispatcher
            }
            // The search stops when a parent is not a View, and returns null if no view on the
            // path holds a dispatcher tag.
            val parentView = view.getParentOrViewTreeDisjointParent()
            view = if (parentView is View) parentView else null
        }
        return null
    }
    set(value) {
        setTag(R.id.on_back_dispatcher_owner, value)
    }
