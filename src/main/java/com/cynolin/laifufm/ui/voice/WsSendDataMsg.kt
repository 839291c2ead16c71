/*
 * Encodes and decodes a binary frame: one type byte, an 8-byte sequence and a 4-byte payload
 * length, all big-endian, followed by the payload bytes. buildByteArray writes such a frame. parse
 * reads one back and returns null when the input is shorter than the 13-byte header or when the
 * total size does not equal the header plus the declared length.
 */
package com.cynolin.laifufm.ui.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

class WsSendDataMsg(val type: Byte, val sequence: Long, val payloadLen: Int, val payload: ByteArray) {

    fun buildByteArray(): ByteArray {
        // 创建 ByteBuffer
        val buffer = ByteBuffer.allocate(FIXED_LENGTH + payload.size)
        buffer.order(ByteOrder.BIG_ENDIAN)

        // 写入字段
        buffer.put(type)
        buffer.putLong(sequence)
        buffer.putInt(payloadLen)
        buffer.put(payload)

        // 返回结果
        return buffer.array()
    }

    companion object {
        /**
         * The header size is 1 + 8 + 4 bytes.
         */
        private const val FIXED_LENGTH = 13
        fun parse(byteArray: ByteArray): WsSendDataMsg? {
            if (byteArray.size < FIXED_LENGTH) return null

            // 创建 ByteBuffer，按 Big-Endian 解析
            val buffer = ByteBuffer.wrap(byteArray)
            buffer.order(ByteOrder.BIG_ENDIAN)

            // 读取字段
            val type = buffer.get()
            val sequence = buffer.getLong()
            val payloadLen = buffer.getInt()

            // 检查字节长度是否匹配
            if (byteArray.size != FIXED_LENGTH + payloadLen) return null

            // 读取 payload 字节
            val jsonBytes = ByteArray(payloadLen)
            buffer.get(jsonBytes)

            // 返回解析结果
            return WsSendDataMsg(type, sequence, payloadLen, jsonBytes)
        }
    }
}
