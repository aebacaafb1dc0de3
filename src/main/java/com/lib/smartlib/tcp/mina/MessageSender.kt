package com.lib.smartlib.tcp.mina

import com.lib.smartlib.tcp.message.MessageType
import com.lib.smartlib.tcp.mina.client.TcpClient
import com.lib.smartlib.tcp.utils.HexCodec
import com.lib.smartlib.tcp.utils.TcpMessageCodec

/**
 * 通过TCP客户端发送应用消息
 */
class MessageSender(
    private val client: TcpClient,
    private val deviceId: Long
) {

    /**
     * 发送心跳包
     */
    fun sendHeartbeat() {
        // A heartbeat has a fixed moduleId of 3 and an empty body, so its bodyLength is 0. A
        // non-positive deviceId is replaced by defaultDeviceId.
        val message = TcpMessageCodec.buildMessage(
            3, deviceId, MessageType.APP_MSG, ""
        )
        client.sendMessage(message)
    }

    /**
     * 发送消息
     */
    fun sendMessage(moduleId: Int, data: String) {
        // The body is hex-encoded before framing. moduleId must be positive or buildMessage
        // throws.
        val msg = TcpMessageCodec.buildMessage(
            moduleId, deviceId, MessageType.APP_MSG, HexCodec.encode(data)
        )
        client.sendMessage(msg)
    }
}
