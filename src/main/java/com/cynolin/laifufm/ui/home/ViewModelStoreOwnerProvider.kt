/*
 * Casts whatever the wrapped function returns to ViewModelStoreOwner; any other value fails the
 * cast on each call.
 */
package com.cynolin.laifufm.ui.home

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProvider(private val function: () -> Any?) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return function() as ViewModelStoreOwner
    }
}
