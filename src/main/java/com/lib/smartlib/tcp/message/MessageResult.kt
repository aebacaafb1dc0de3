package com.lib.smartlib.tcp.message

/**
 * 服务端应答消息体 {"type": n, "value": n}
 */
class MessageResult(private val type: Int, private val value: Int) {

    fun getType(): Int {
        return type
    }

    fun getValue(): Int {
        return value
    }
}
