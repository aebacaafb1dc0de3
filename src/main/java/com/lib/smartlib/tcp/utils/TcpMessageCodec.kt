package com.lib.smartlib.tcp.utils

import com.lib.smartlib.tcp.ServerConfig
import com.lib.smartlib.tcp.message.MessageData
import com.lib.smartlib.tcp.message.MessageType
import com.lib.smartlib.tcp.protocol.ProtocolConstants
import java.nio.charset.Charset

/**
 * TCP消息的构建与编码
 */
class TcpMessageCodec {
    companion object TcpMessageCodecCompanion {

        /**
         * 校验后将消息转换为转义后的字节数组
         */
        fun toBytes(message: MessageData): ByteArray {
            return message.let {
                // The checksum is recomputed and compared with the stored one. Changing any
                // checksummed field after buildMessage without recomputing checksum makes this throw
                // IllegalStateException.
                if (it.checksum!!.equals(computeChecksum(it))) ByteUtils.hexStringToBytes(
                    formatHexMessage(
                        it
                    )
                ) else throw IllegalStateException()
            }
        }

        /**
         * 格式化消息并转义
         */
        private fun formatHexMessage(message: MessageData?): String {
            return message?.let { escapeHexString(TcpMessageFormatter.format(message)) }
                ?: throw NullPointerException()
        }

        /**
         * 字符串按字节转义
         */
        private fun escapeHexString(messageHexString: String): String {
            return if (messageHexString.isEmpty()) throw NullPointerException() else escapeBytes(
                ByteUtils.hexStringToBytes(
                    messageHexString
                )
            )
        }

        /**
         * TCP字节转义
         */
        @Throws(IllegalStateException::class)
        private fun escapeBytes(messageBytes: ByteArray?): String {
            // Frames shorter than the header are rejected before escaping.
            if (messageBytes == null || messageBytes.size < ProtocolConstants.headerLength) {
                throw IllegalStateException()
            } else {
                val dataSize = messageBytes.size
                val messageMaxSize = dataSize - 1
                val messageEscapeValue = StringBuffer()
                // The first and last bytes are copied as is; only bytes 1..size-2 are escaped.
                // Each escaped byte becomes two, so a 10-byte frame with one interior frameHead
                // grows to 11 bytes.
                messageEscapeValue.append(ByteUtils.byteToHexString(messageBytes[0]))
                for (i in 1..messageMaxSize - 1) {
                    val temp = messageBytes[i]
                    // An interior frameHead is written as escapeByte followed by version. An
                    // interior escapeByte is written as escapeByte followed by messageType.
                    if (temp.equals(ProtocolConstants.frameHead)) {
                        messageEscapeValue.append(ByteUtils.byteToHexString(ProtocolConstants.escapeByte))
                        messageEscapeValue.append(ByteUtils.byteToHexString(ProtocolConstants.version))
                    } else if (temp.equals(ProtocolConstants.escapeByte)) {
                        messageEscapeValue.append(ByteUtils.byteToHexString(ProtocolConstants.escapeByte))
                        messageEscapeValue.append(
                            ByteUtils.byteToHexString(
                                ProtocolConstants.messageType
                            )
                        )
                    } else {
                        messageEscapeValue.append(ByteUtils.byteToHexString(temp))
                    }
                }
                messageEscapeValue.append(ByteUtils.byteToHexString(messageBytes[messageMaxSize]))
                return messageEscapeValue.toString().toUpperCase()
            }
        }

        /**
         * 构建一条消息
         */
        fun buildMessage(
            moduleId: Int,
            deviceId: Long,
            msgType: MessageType,
            messageBody: String
        ): MessageData {
            if (moduleId <= 0) throw NullPointerException()
            // A non-positive deviceId is replaced by defaultDeviceId, so the deviceId field is never
            // zero or negative.
            val deviceIdValue = if (deviceId > 0) deviceId else ProtocolConstants.defaultDeviceId
            val tcpMessage = MessageData()
            tcpMessage.head = ProtocolConstants.frameHead
            tcpMessage.moduleId = moduleId
            // bodyLength is the body's byte count. The body is already a hex string, so in an
            // ASCII-compatible charset "414243" gives 6.
            tcpMessage.bodyLength = messageBody.toByteArray(Charset.forName(ServerConfig.charset)).size
            tcpMessage.deviceId = deviceIdValue
            // DEVICE_MSG gets msgType "01"; every other type gets "00".
            tcpMessage.msgType = if (msgType.equals(MessageType.DEVICE_MSG)) "01" else "00"
            tcpMessage.body = messageBody.toUpperCase()
            // The checksum reads moduleId, msgType, bodyLength, deviceId and body, so it must be
            // computed after all of them are set. tail is not covered by it.
            tcpMessage.checksum = computeChecksum(tcpMessage)
            tcpMessage.tail = ProtocolConstants.frameHead
            return tcpMessage
        }

        /**
         * 计算校验码
         */
        @Throws(NullPointerException::class)
        private fun computeChecksum(message: MessageData?): Byte {
            // The checksum is the XOR of every byte of the header hex plus the body hex.
            return message?.let { val header = buildHeader(it); val body = it.body; return ByteUtils.bytesXor(ByteUtils.hexStringToBytes(StringBuffer(header).append(body).toString())) }
                ?: throw NullPointerException()
        }

        /**
         * 构建消息头
         */
        @Throws(NullPointerException::class)
        internal fun buildHeader(message: MessageData?): String {
            return message?.let {
                val buffer = StringBuffer()
                // Header order is moduleId, msgType, bodyLength, deviceId. moduleId and bodyLength use
                // formatShortHex, and the whole header is uppercased.
                val moduleId = String.format(ProtocolConstants.formatShortHex, it.moduleId).toUpperCase()
                val bodyLength = String.format(ProtocolConstants.formatShortHex, it.bodyLength).toUpperCase()
                buffer.apply {
                    append(moduleId)
                    append(it.msgType)
                    append(bodyLength)
                    append(ByteUtils.longToHexString(it.deviceId))
                }
                return buffer.toString().toUpperCase()
            } ?: throw NullPointerException()
        }
    }
}
