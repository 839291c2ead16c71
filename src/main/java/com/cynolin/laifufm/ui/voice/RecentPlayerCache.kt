package com.cynolin.laifufm.ui.voice

import n7.l_2

/**
 * Access-ordered map capped at 32 entries. Adding a 33rd entry evicts the least recently read or
 * written key.
 */
private class RecentPlayerCache : LinkedHashMap<Long, l_2>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, l_2>): Boolean {
        return size > 32
    }
}
