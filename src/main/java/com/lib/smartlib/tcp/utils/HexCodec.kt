/*
 * Converts text to uppercase hex and back through a byte charset. The one-argument methods
 * delegate to the two-argument ones with ServerConfig.charset, and an empty charset name selects
 * the platform default. Empty input gives "" both ways.
 */
package com.lib.smartlib.tcp.utils

import android.util.Log
import com.lib.smartlib.tcp.ServerConfig
import org.apache.commons.codec.DecoderException
import org.apache.commons.codec.binary.Hex
import java.nio.charset.Charset

/**
 * 字符串与十六进制字符串互转
 */
class HexCodec {
    companion object HexCodecCompanion {

        /**
         * 编码byte指定编码结果为字符串
         */
        fun encode(string: String): String {
            return encode(string, ServerConfig.charset)
        }

        /**
         * 编码byte指定编码结果为字符串并且指定字符集
         */
        fun encode(string: String, charsetName: String): String {
            var result = ""
            if (string.isNotEmpty()) {
                var binary: ByteArray = if (charsetName.isNotEmpty()) {
                    string.toByteArray(Charset.forName(charsetName))
                } else {
                    string.toByteArray()
                }
                // Hex.encodeHex yields lowercase digits, which the uppercase step below
                // normalizes; in an ASCII-compatible charset "AB" becomes bytes 0x41 0x42 and then
                // "4142".
                result = String(Hex.encodeHex(binary))
            }
            return result.toUpperCase()
        }

        /**
         * 解码
         */
        fun decode(hexString: String): String {
            return decode(hexString, ServerConfig.charset)
        }

        /**
         * 解码并指定字符集
         */
        fun decode(hexString: String, charsetName: String): String {
            var result: String = ""
            if (hexString.isNotEmpty()) {
                try {
                    // An odd length or a non-hex character such as "41G" raises DecoderException;
                    // it is logged and the result stays "".
                    val bytes = Hex.decodeHex(hexString.toCharArray())
                    result = if (charsetName.isNotEmpty()) {
                        String(bytes, Charset.forName(charsetName))
                    } else {
                        String(bytes)
                    }
                } catch (err: DecoderException) {
                    Log.e("EncodeError", err.message)
                }
            }
            return result
        }
    }
}
