/*
 * Fixed values for the framing protocol, all read-only vals in a companion object: frame head and
 * escape bytes, lengths, block and key sizes, version and type bytes, hex formats and a default
 * device id.
 */
package com.lib.smartlib.tcp.protocol

class ProtocolConstants {

    companion object {

        /**
         * 帧头
         */
        val frameHead: Byte = 0x7E

        private val maxUnsignedShort: Int = 0xFFFF

        /**
         * 头部数据长度
         */
        val headerLength: Int = 0x12

        val blockSize = 0x10;

        /**
         * 秘钥长度
         */
        val keySize: Int = 0x10

        private val dataBlockSize: Int = 0x10

        /**
         * 转义符
         */
        val escapeByte: Byte = 0x7D


        val version: Byte = 0x02

        val messageType: Byte = 0x01

        val padCharZero: String = "0"

        private val charZero: String = "0"

        private val charOne: String = "1"

        private val flagOne: String = "1"

        private val flagZero: String = "0"

        private val doubleZero: String = "00"

        val defaultDeviceId = 236523015018623455L

        private val formatByteHex = "%02x"

        val formatShortHex = "%04x"

        private val formatIntHex = "%08x"

        /**
         * Same value as headerLength, since 0x12 is 18 in decimal, so a minimal frame is exactly
         * as long as its header.
         */
        val minFrameLength = 18

        val packetLength = 0X14

        val hexDigitA = "A"
        val hexDigitF = "F"


    }





}
