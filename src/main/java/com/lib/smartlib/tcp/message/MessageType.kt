package com.lib.smartlib.tcp.message

/**
 * 消息类型
 */
enum class MessageType {
    APP_MSG,
    DEVICE_MSG
}
