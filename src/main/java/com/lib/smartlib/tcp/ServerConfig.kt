/*
 * Process-wide connection settings in a companion object; host and port are vars that can change
 * at runtime, while the others are fixed.
 */
package com.lib.smartlib.tcp

class ServerConfig {

    companion object {
        /**
         * 字节编码格式
         */
        val charset: String = "UTF-8"

        /**
         * 服务器地址与端口
         */
         var host: String = "open.server.example"
         var port = 6666


        val bufferSize = 1024

        /**
         * 是否运行在调试模式，true-调试模式，false-生成模式
         */
        val isDebug:Boolean = false
    }
}
