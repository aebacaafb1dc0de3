package com.lib.smartlib.tcp.definition

/**
 * 业务定义
 */
interface BusinessDefinition {

    /**
     * 获取业务码
     */
    val code: Int?

    /**
     * 获取自定义信息
     */
    val message: String?
}
