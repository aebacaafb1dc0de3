package com.lib.smartlib.tcp.utils

import org.apache.commons.codec.binary.Hex

/**
 * 字节与十六进制字符串工具
 */
class ByteUtils {
    companion object ByteUtilsCompanion {

        /**
         * 十六进制字符串转字节数组
         */
        fun hexStringToBytes(hexString: String): ByteArray {
            return Hex.decodeHex(hexString)
        }

        /**
         * 单个字节转两位十六进制字符串
         */
        fun byteToHexString(byte: Byte): String {
            return String.format("%02X", byte)
        }

        /**
         * 所有字节异或, 用作校验码
         */
        fun bytesXor(bytes: ByteArray): Byte {
            var result = 0
            for (b in bytes) {
                result = result xor b.toInt()
            }
            return result.toByte()
        }

        /**
         * 长整数编码为8字节(16位十六进制)大端字符串
         */
        fun longToHexString(value: Long?): String {
            return String.format("%016X", value)
        }
    }
}
