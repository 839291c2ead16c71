/*
 * Suspend wrapper that returns true when the given list holds any element.
 */
package com.cynolin.laifufm.ui.home

class HasItemsSuspend {
    suspend fun invokeForList(list: List<*>): Boolean =
        list.isNotEmpty()
}
