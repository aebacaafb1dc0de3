package com.lib.smartlib.tcp.utils

import com.lib.smartlib.tcp.message.MessageData
import com.lib.smartlib.tcp.message.MessageResult
import com.lib.smartlib.tcp.protocol.ProtocolConstants
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * TCP消息的格式化与解析
 */
class TcpMessageFormatter {
    companion object TcpMessageFormatterCompanion {

        /**
         * 消息格式化为未转义的十六进制帧
         */
        fun format(message: MessageData): String {
            return StringBuffer().apply {
                append(ByteUtils.byteToHexString(message.head!!))
                append(ByteUtils.byteToHexString(ProtocolConstants.version))
                append(ByteUtils.byteToHexString(ProtocolConstants.messageType))
                append(TcpMessageCodec.buildHeader(message))
                append(message.body)
                append(ByteUtils.byteToHexString(message.checksum!!))
                append(ByteUtils.byteToHexString(message.tail))
            }.toString()
        }

        /**
         * 解析一个从帧头到帧尾的原始帧, 先还原转义
         */
        fun parse(frame: ByteArray): MessageData {
            val bytes = ByteBuffer.allocate(frame.size)
            var i = 0
            while (i < frame.size) {
                if (frame[i] == ProtocolConstants.escapeByte) {
                    i++
                    bytes.put(if (frame[i] == ProtocolConstants.version) ProtocolConstants.frameHead else ProtocolConstants.escapeByte)
                } else {
                    bytes.put(frame[i])
                }
                i++
            }
            bytes.flip()
            val message = MessageData()
            message.head = bytes.get()
            bytes.get()
            bytes.get()
            message.moduleId = bytes.getShort().toInt() and 0xFFFF
            message.msgType = ByteUtils.byteToHexString(bytes.get())
            message.bodyLength = bytes.getShort().toInt() and 0xFFFF
            message.deviceId = bytes.getLong()
            val body = ByteArray(bytes.remaining() - 2)
            bytes.get(body)
            message.body = body.joinToString("") { ByteUtils.byteToHexString(it) }
            message.checksum = bytes.get()
            message.tail = bytes.get()
            return message
        }

        /**
         * 解析服务端应答消息体
         */
        fun parse(body: String): MessageResult {
            val json = JSONObject(HexCodec.decode(body))
            return MessageResult(json.optInt("type"), json.optInt("value"))
        }
    }
}
