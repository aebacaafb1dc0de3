package com.lib.smartlib.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lib.smartlib.tcp.definition.TcpErrorType;
import com.lib.smartlib.tcp.exception.BusinessException;
import com.lib.smartlib.tcp.message.MessageData;
import com.lib.smartlib.tcp.message.MessageResult;
import com.lib.smartlib.tcp.message.MessageType;
import com.lib.smartlib.tcp.mina.MinaCodecFactory;
import com.lib.smartlib.tcp.mina.TcpMessageHandler;
import com.lib.smartlib.tcp.utils.HexCodec;
import com.lib.smartlib.tcp.utils.TcpMessageCodec;
import com.lib.smartlib.tcp.utils.TcpMessageFormatter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcpMessageRulesTest {

    private static MessageData build(int moduleId, long deviceId, String bodyHex) {
        return TcpMessageCodec.TcpMessageCodecCompanion.buildMessage(moduleId, deviceId, MessageType.APP_MSG, bodyHex);
    }

    @Test
    public void frameEscapedByEncoderComesBackWholeFromDecoder() throws Exception {
        MessageData sent = build(20, 1001L, "417E7D42");
        MinaCodecFactory factory = new MinaCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();

        factory.getEncoder(session).encode(session, sent, session.getEncoderOutput());
        IoBuffer wire = (IoBuffer) session.getEncoderOutputQueue().poll();
        byte[] wireBytes = new byte[wire.remaining()];
        wire.get(wireBytes);
        assertEquals("7E0201001400000800000000000003E9417D027D0142", HexCodec.HexCodecCompanion.encode(
                new String(wireBytes, 0, 22, "ISO-8859-1"), "ISO-8859-1"));
        assertEquals((byte) 0x7E, wireBytes[wireBytes.length - 1]);

        factory.getDecoder(session).decode(session, IoBuffer.wrap(wireBytes), session.getDecoderOutput());
        MessageData received = (MessageData) session.getDecoderOutputQueue().poll();
        assertEquals(Integer.valueOf(20), received.getModuleId());
        assertEquals(Long.valueOf(1001L), received.getDeviceId());
        assertEquals("417E7D42", received.getBody());
        assertEquals(sent.getChecksum(), received.getChecksum());
        assertArrayEquals(wireBytes, TcpMessageCodec.TcpMessageCodecCompanion.toBytes(received));

        // a heartbeat's empty body gives the shortest frame, headerLength bytes
        assertEquals(18, TcpMessageCodec.TcpMessageCodecCompanion.toBytes(build(2, 5L, "")).length);
    }

    @Test
    public void fieldChangedAfterBuildFailsTheChecksum() {
        MessageData message = build(20, 1001L, "4142");
        message.setDeviceId(1002L);
        assertThrows(IllegalStateException.class, () -> TcpMessageCodec.TcpMessageCodecCompanion.toBytes(message));
    }

    @Test
    public void handlerRefusesNonPositiveModuleIdOrDeviceId() throws Exception {
        List<String> delivered = new ArrayList<>();
        TcpMessageHandler handler = new TcpMessageHandler();
        handler.setCallback((deviceId, moduleId, message) -> delivered.add(deviceId + "/" + moduleId + "/" + message));
        ProtocolCodecSession session = new ProtocolCodecSession();

        MessageData noModuleId = build(20, 1001L, "4142");
        noModuleId.setModuleId(0);
        BusinessException error = assertThrows(BusinessException.class, () -> handler.messageReceived(session, noModuleId));
        assertEquals(TcpErrorType.MSG_IDER.getMessage(), error.getMessage());

        MessageData noDeviceId = build(20, 1001L, "4142");
        noDeviceId.setDeviceId(-1L);
        error = assertThrows(BusinessException.class, () -> handler.messageReceived(session, noDeviceId));
        assertEquals(TcpErrorType.MSG_DEER.getMessage(), error.getMessage());

        handler.messageReceived(session, build(20, 1001L, "4142"));
        assertEquals(List.of("1001/20/AB"), delivered);
    }

    @Test
    public void replyBodyGivesTypeAndValue() {
        MessageResult login = TcpMessageFormatter.TcpMessageFormatterCompanion.parse(
                HexCodec.HexCodecCompanion.encode("{\"type\":4,\"value\":50000}"));
        assertEquals(4, login.getType());
        assertEquals(50000, login.getValue());
    }
}
