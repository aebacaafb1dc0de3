package com.lib.smartlib.tcp.mina.client

import com.lib.smartlib.tcp.callback.TcpCallback
import com.lib.smartlib.tcp.message.MessageData
import org.apache.mina.core.session.IoSession

/**
 * TCP客户端
 */
interface TcpClient {
    /**
     * 发起连接
     */
    fun connect()

    /**
     * 在新的session上发送登录包
     */
    fun sendLoginPacket(session: IoSession)

    /**
     * 断开连接
     */
    fun disconnect()

    /**
     * 连接状态
     */
    val isConnected: Boolean

    /**
     * 延迟后发起连接
     */
    fun connectAfter(delay: Int)

    /**
     * 发送消息
     */
    fun sendMessage(message: MessageData)

    /**
     * 身份识别
     */
    fun login(authCode: String, deviceId: Long)

    /**
     * 设置回调
     */
    fun setCallback(callback: TcpCallback)

    /**
     * 设置是否开启调试
     */
    fun setDebug(debug: Boolean)

    /**
     * 获取连接状态
     */
    fun getState(): Int

    /**
     * 设置连接状态
     */
    fun setState(state: Int)
}
