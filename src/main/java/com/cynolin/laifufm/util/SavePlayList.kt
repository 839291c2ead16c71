/*
 * Snapshots a playlist: channel id, items, target play index, an optional anchor program, and a
 * millisecond timestamp taken at construction unless given.
 */
package com.cynolin.laifufm.util

import app.ui.ProgramInfo

data class SavePlayList(
        var channelId: Int = -9876,
        var list: List<Item> = listOf(),
        val targetPlayIdx: Int = 0,
        val anchorProgram: HomeRecommend? = null,
        val time: Long = System.currentTimeMillis()
) {
        // -9876 is the default channel id, meaning no channel was stored
        val notSet: Boolean
                get() = this.channelId == -9876

        data class Item(val pid: RecV2Id?, override val timePeriods: List<List<Int>>, val exposed: Boolean) : ProgramInfo {
                /**
                 * Falls back to 0 when pid is null or its programId is null, so callers of
                 * ProgramInfo always get a number.
                 */
                override val programId: Long
                        get() = pid?.programId ?: 0
        }
}
