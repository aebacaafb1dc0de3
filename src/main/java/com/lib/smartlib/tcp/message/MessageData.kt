package com.lib.smartlib.tcp.message

import java.io.Serializable

class MessageData : Serializable {


    /**
     * 消息类型
     */
    var msgType: Byte? = null

    /**
     * 消息长度
     */
    var length: Int? = null

    /**
     * 连接主机地址
     */
    var host: String? = null

    /**
     * 连接主机端口
     */
    var port: Int? = null

    /**
     * 消息时间戳
     */
    var timestamp: Long? = null

    /**
     * 硬件序列号
     */
    var deviceId: String? = null

    var flag: Byte? = null

    /**
     * Unlike the nullable fields above, status is never null and starts at 0.
     */
    var status:Byte = 0X00


    companion object {
        /**
         * A fixed serialVersionUID keeps serialized instances readable after compatible changes to
         * this class.
         */
        private const val serialVersionUID = 4666326960908432088L
    }

}
