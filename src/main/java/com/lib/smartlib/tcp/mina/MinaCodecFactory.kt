/*
 * Turns the TCP byte stream into MessageData and back for the codec filter. Decoding cuts the
 * stream at the second frame-head byte and parses that slice with TcpMessageFormatter. Encoding
 * converts a MessageData to bytes with TcpMessageCodec and writes them as one buffer.
 */
package com.lib.smartlib.tcp.mina

import com.lib.smartlib.tcp.message.MessageData
import com.lib.smartlib.tcp.protocol.ProtocolConstants
import com.lib.smartlib.tcp.utils.TcpMessageCodec
import com.lib.smartlib.tcp.utils.TcpMessageFormatter
import org.apache.mina.core.buffer.IoBuffer
import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.CumulativeProtocolDecoder
import org.apache.mina.filter.codec.ProtocolCodecFactory
import org.apache.mina.filter.codec.ProtocolDecoder
import org.apache.mina.filter.codec.ProtocolDecoderOutput
import org.apache.mina.filter.codec.ProtocolEncoder
import org.apache.mina.filter.codec.ProtocolEncoderAdapter
import org.apache.mina.filter.codec.ProtocolEncoderOutput
import java.util.LinkedList

/**
 * 消息处理器工厂类
 */
class MinaCodecFactory : ProtocolCodecFactory {

    /**
     * One decoder and one encoder serve every session. The decoder keeps no per-session fields,
     * because CumulativeProtocolDecoder keeps the unread bytes in the session.
     */
    private var decoder: MessageDecoder = MessageDecoder()

    private var encoder: MessageEncoder = MessageEncoder()

    override fun getDecoder(session: IoSession?): ProtocolDecoder {
        return decoder
    }

    override fun getEncoder(session: IoSession?): ProtocolEncoder {
        return encoder
    }

    internal class MessageDecoder : CumulativeProtocolDecoder() {

        override fun doDecode(
            session: IoSession?, `in`: IoBuffer?,
            out: ProtocolDecoderOutput?
        ): Boolean {
            val dataLength = `in`?.remaining()
            // Fewer than headerLength bytes: wait for more data.
            if (dataLength == null || dataLength < ProtocolConstants.headerLength) {
                return false
            }
            var count = 0
            val queueList = LinkedList<Byte>()
            `in`!!.mark()
            // 读取到第二个帧头为止
            while (`in`.hasRemaining()) {
                val data = `in`.get()
                queueList.add(data)
                if (data == ProtocolConstants.frameHead) {
                    count += 1
                }
                // Trace with H as frameHead: for remaining bytes H a b H c, the loop stops after
                // the second H and emits H a b H, leaving c for the next call. Any byte equal to
                // frameHead counts toward the two.
                if (count == 2) {
                    break
                }
            }
            if (count == 2) {
                val data = ByteArray(queueList.size)

                for (i in queueList.indices) {
                    data[i] = queueList[i]
                }
                out?.write(TcpMessageFormatter.parse(data))
                // Returning true makes CumulativeProtocolDecoder call doDecode again while bytes
                // remain.
                return true
            }
            // Rewinding to the mark and returning false keeps the partial frame in the cumulative
            // buffer until more bytes arrive.
            `in`.reset()
            return false
        }
    }

    internal class MessageEncoder : ProtocolEncoderAdapter() {

        override fun encode(session: IoSession?, message: Any?, out: ProtocolEncoderOutput?) {
            // A message that is not MessageData throws here, outside the try. A failure inside the
            // try only prints the stack trace, and nothing is written.
            val messageData = message as MessageData
            try {
                val messageByte = TcpMessageCodec.toBytes(messageData)
                val buf: IoBuffer = IoBuffer.allocate(256)
                buf.setAutoExpand(true)
                buf.put(messageByte)
                buf.flip()
                out?.write(buf)
                out?.flush()
                buf.free()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
