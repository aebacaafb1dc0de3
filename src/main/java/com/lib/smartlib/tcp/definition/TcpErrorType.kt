package com.lib.smartlib.tcp.definition

/**
 * TCP消息错误定义
 */
enum class TcpErrorType(override val code: Int?, override val message: String?) : BusinessDefinition {
    MSG_IDER(1001, "message module id must be positive"),
    MSG_DEER(1002, "message device id must be positive")
}
