/*
 * Writes a fixed 41-byte big-endian state frame. It holds a type byte followed by fields from
 * WsSendHeader: three longs, then volume and speed as 4-byte floats, then speakerId as a long. No
 * parser is provided for this frame.
 */
package com.cynolin.laifufm.ui.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

class WsSendStateMsg(val type: Byte, val header: WsSendHeader) {

    /**
        1 + 8 + 8 + 8 + 4 + 4 + 8
     */
    fun buildByteArray(): ByteArray {
        // 创建 ByteBuffer
        val buffer = ByteBuffer.allocate(FIXED_LENGTH)
        buffer.order(ByteOrder.BIG_ENDIAN)

        // 写入字段
        buffer.put(type)
        buffer.putLong(header.programId)
        buffer.putLong(header.currentTs)
        buffer.putLong(header.programTs)
        buffer.putFloat(header.volume)
        buffer.putFloat(header.speed)
        buffer.putLong(header.speakerId)
        // 返回结果
        return buffer.array()
    }

    companion object {
        private const val FIXED_LENGTH = 41
    }
}
