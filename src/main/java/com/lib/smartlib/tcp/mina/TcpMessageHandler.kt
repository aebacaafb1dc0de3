package com.lib.smartlib.tcp.mina

import android.util.Log
import com.lib.smartlib.tcp.callback.TcpCallback
import com.lib.smartlib.tcp.definition.TcpErrorType
import com.lib.smartlib.tcp.exception.BusinessException
import com.lib.smartlib.tcp.message.MessageData
import com.lib.smartlib.tcp.utils.HexCodec
import com.lib.smartlib.tcp.utils.TcpMessageFormatter
import org.apache.mina.core.service.IoHandlerAdapter
import org.apache.mina.core.session.IoSession

/**
 * tcp消息收发处理器
 */
class TcpMessageHandler : IoHandlerAdapter() {

    /**
     * 在这里处理客户端接收到的消息
     */
    override fun messageReceived(session: IoSession?, message: Any?) {
        // Only a non-null MessageData from a non-null session is decoded. Any other object is
        // ignored here but still reaches super.
        session?.let {
            message?.let {
                if (message is MessageData) {
                    if (debug) {
                        Log.d("mina", "客户端接收原始消息" + TcpMessageFormatter.format(message))
                        Log.d("mina", "接收消息体" + HexCodec.decode(message.body!!))
                    }
                    //消息体进行解码
                    dispatchMessage(message)
                }
            }
        }
        // super runs for every received object, including ones skipped above.
        super.messageReceived(session, message)
    }

    /**
     * 消息发送回调
     */
    override fun messageSent(session: IoSession?, message: Any?) {
        message?.let {
            if (message is MessageData) {
                if (debug) {
                    Log.d("mina", "客户端发送原始消息:" + TcpMessageFormatter.format(message))
                    Log.d("mina", "发送消息体:" + HexCodec.decode(message.body!!))
                }
            }
        }
        super.messageSent(session, message)
    }

    /**
     * 用于响应客户端的回调用户实现
     */
    var callback: TcpCallback? = null

    /**
     * 是否开启调试模式，默认false
     */
    var debug = false

    /**
     * 处理TCP消息
     */
    private fun dispatchMessage(messageData: MessageData) {
        val moduleId = messageData.moduleId
        // moduleId is checked before deviceId, so a message with both fields bad reports MSG_IDER.
        // The exception leaves messageReceived without reaching the callback.
        if (moduleId == null || moduleId <= 0) {
            throw BusinessException(TcpErrorType.MSG_IDER)
        }

        val deviceId = messageData.deviceId
        if (deviceId == null || deviceId <= 0) {
            throw BusinessException(TcpErrorType.MSG_DEER)
        }
        // A null body gives an empty string. HexCodec.decode also returns "" for malformed
        // hex, so the callback cannot tell these cases from an empty body.
        var msg = messageData.body?.let { HexCodec.decode(it) } ?: ""

        // With no callback the message is dropped. This is logged only when debug is on.
        if (callback == null) {
            if (debug) Log.e("Callback", "TcpCallback is null")
        }
        callback?.onDataReceived(deviceId, moduleId, msg)
    }
}
