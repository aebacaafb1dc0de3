package com.lib.smartlib.tcp.message

import java.io.Serializable

class MessageData : Serializable {


    /**
     * 帧头
     */
    var head: Byte? = null

    /**
     * 模块号
     */
    var moduleId: Int? = null

    /**
     * 消息类型
     */
    var msgType: String? = null

    /**
     * 消息体长度
     */
    var bodyLength: Int? = null

    /**
     * 硬件序列号
     */
    var deviceId: Long? = null

    /**
     * 消息体
     */
    var body: String? = null

    var checksum: Byte? = null

    /**
     * Unlike the nullable fields above, tail is never null and starts at 0.
     */
    var tail:Byte = 0X00


    companion object {
        /**
         * A fixed serialVersionUID keeps serialized instances readable after compatible changes to
         * this class.
         */
        private const val serialVersionUID = 4666326960908432088L
    }

}
