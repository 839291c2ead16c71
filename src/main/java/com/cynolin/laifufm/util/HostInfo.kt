/*
 * Holds one host record as an immutable value whose defaults mark an empty record (hostId below
 * zero), with status 1 meaning completed. The ui-prefixed fields carry list state. The rawType of
 * uiHostType is paired with hostId both in toIdType and in the DiffUtil callback, so a
 * RecyclerView adapter treats the same id under another type as a different item.
 */
package com.cynolin.laifufm.util

import androidx.recyclerview.widget.DiffUtil
import app.ui.StatusCategory

/**
 *
 * 主持人信息
 */
data class HostInfo(
    val hostId: Long = -1L,
    val name: String = "",
    val headUrl: String = "",
    val greetingAudio: String? = "",
    val status: Int = 0, // 1: "已完成"
    val tag: String = "",
    val gender: Int = 0,
    val personality: String? = "",
    val editable: Boolean = false,
    val shareable: Boolean = false,
    val deleteable: Boolean = false,
    val creator: Creator? = null,
    val uiHostType: StatusCategory = StatusCategory(),
    val uiSelect: Boolean = false,
    val uiSelectTime: Long = -1L,
) {

    /**
     * 是否创建完成
     */
    val isCompleted: Boolean
        get() = status == 1


    /**
     * true: 数据为空
     */
    val isEmpty: Boolean
        get() = hostId < 0

    /**
     * 转变为{@link HostIdType} 数据
     *
     * @return HostIdType
     */
    fun toIdType(): HostIdType =
        HostIdType(hostId, uiHostType.rawType)

    /**
     * Not a data class, so two Creator instances with the same id and name are unequal, and the
     * generated equals of HostInfo then reports a change.
     */
    class Creator(val id: Int, val name: String)

    object HostInfoDiffCallback : DiffUtil.ItemCallback<HostInfo>() {
        override fun areItemsTheSame(oldItem: HostInfo, newItem: HostInfo): Boolean {
            // For example, hostId 5 with rawType 1 versus 2 counts as two items.
            return (oldItem.hostId == newItem.hostId)
                    && (oldItem.uiHostType.rawType == newItem.uiHostType.rawType)
        }

        override fun areContentsTheSame(oldItem: HostInfo, newItem: HostInfo): Boolean {
            return oldItem == newItem
        }
    }


}
