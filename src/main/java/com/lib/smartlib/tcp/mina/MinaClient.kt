/*
 * Keeps one TCP connection to the host and port in ServerConfig using a MINA NioSocketConnector,
 * and builds it again after a failure. connect and connectAfter each start a worker thread. The
 * worker builds a fresh connector with codec and heartbeat filters, waits for the connection and
 * sets state to 103; a failed connect leads to a disconnect and another try after 3000 ms. When a
 * session is created, the listener calls sendLoginPacket. Heartbeat replies set authenticated, and
 * heartbeat requests are only sent once it is set. state, session, connector, authenticated and
 * timeoutCount are read and written by the caller, the worker thread and MINA's I/O threads.
 */
package com.lib.smartlib.tcp.mina

import android.util.Log
import com.lib.smartlib.sign.Sign
import com.lib.smartlib.tcp.ServerConfig
import com.lib.smartlib.tcp.callback.TcpCallback
import com.lib.smartlib.tcp.message.MessageData
import com.lib.smartlib.tcp.message.MessageType
import com.lib.smartlib.tcp.mina.client.TcpClient
import com.lib.smartlib.tcp.utils.HexCodec
import com.lib.smartlib.tcp.utils.TcpMessageCodec
import com.lib.smartlib.tcp.utils.TcpMessageFormatter
import org.apache.mina.core.RuntimeIoException
import org.apache.mina.core.buffer.IoBuffer
import org.apache.mina.core.session.IdleStatus
import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.ProtocolCodecFilter
import org.apache.mina.filter.keepalive.KeepAliveFilter
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler
import org.apache.mina.transport.socket.nio.NioSocketConnector
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Date

/**
 * Mina Tcp 客户端
 */
class MinaClient : TcpClient {

    /** Log tag  */
    private val TAG = "Mina"

    /** Log filter name  */
    private val LOGGER_NAME = "logger"

    /** Codec filter name  */
    private val CODEC_NAME = "codec"

    /** Heartbeat filter name  */
    private val HEARTBEAT_NAME = "heart"

    /**
     * Tcp服务端地址
     */
    private var serverAddress: InetSocketAddress? = null

    /** The connector  */
    private var connector: NioSocketConnector? = null

    /** The handler  */
    private var ioHandler: TcpMessageHandler? = null

    /** 回调  */
    private var callback: TcpCallback? = null

    /**
     * A new listener is registered on each connector. Its sessionCreated sends the login packet,
     * and its sessionDestroyed reconnects when state is 103.
     */
    private var listener: ClientListener? = null

    /** 连接session  */
    private var session: IoSession? = null

    /**
     * The thread running the current connect attempt. Each connect or connectAfter call replaces
     * it, interrupting the old one first if it is still alive.
     */
    private var worker: Thread? = null

    /**
     * Counts heartbeat timeouts in a row. It is reset to 0 by any received message that the
     * keep-alive filter checks as a response, and after a timeout reconnect.
     */
    private var timeoutCount = 0

    /** 硬件序列号  */
    private var deviceId: Long = 0

    /**
     * Sent in the login packet; empty until login is called.
     */
    private var authCode = ""

    /** 鉴权通过  */
    private var authenticated = false

    /**
     * 连接状态
     * 101 未连接
     * 102 连接中
     * 103 已连接
     */
    private var state = 101

    /** Debug flag passed to the handler */
    private var debug: Boolean = false

    constructor() {

    }

    /**
     * 初始化connector
     */
    private fun initConnector() {
        // A new connector and address are built on every attempt, so ServerConfig is read again
        // each time. The connector of an earlier attempt is disposed first.
        serverAddress = InetSocketAddress(ServerConfig.host, ServerConfig.port)
        connector?.dispose()
        connector = NioSocketConnector()
        connector!!.setDefaultRemoteAddress(serverAddress)
        // A new connector starts with an empty filter chain, so these checks always find no
        // filter. codec is added before heart, so received bytes are decoded into MessageData
        // before the keep-alive filter sees them.
        if (connector!!.filterChain.get(CODEC_NAME) == null) {
            connector!!.filterChain.addLast(
                CODEC_NAME, ProtocolCodecFilter(MinaCodecFactory())
            )
        }
        if (connector!!.filterChain.get(HEARTBEAT_NAME) == null) {
            //设置心跳包
            val keepAliveFilter = createKeepAliveFilter()
            connector!!.filterChain.addLast(
                HEARTBEAT_NAME,
                keepAliveFilter
            )
        }
        // 设置handler
        ioHandler = TcpMessageHandler()
        // debug and callback are copied into each new handler. setDebug after this point
        // does not reach the current handler.
        ioHandler?.debug = debug
        ioHandler?.callback = callback
        connector!!.handler = ioHandler
        //设置监听策略
        listener = ClientListener(this)
        // The listener holds this client and calls sendLoginPacket, getState, disconnect and
        // connectAfter from MINA's threads.
        connector!!.addListener(listener)
        //设置非阻塞方式的读缓存区大小
        connector!!.sessionConfig.readBufferSize = ServerConfig.bufferSize
        //设置写通道20秒内无操作为空闲状态
        connector!!.sessionConfig.setIdleTime(IdleStatus.WRITER_IDLE, 20)
        Log.d(TAG, "init")
    }

    /**
     * 创建心跳过滤器
     */
    private fun createKeepAliveFilter(): KeepAliveFilter {
        val clientKeepAliveFactory = KeepAliveFactory()
        // The filter watches reader idle time. After 20 s with nothing read it asks
        // KeepAliveFactory for a request; if no response comes within 1 s, it calls
        // KeepAliveTimeoutHandler.
        val keepAliveFilter = KeepAliveFilter(clientKeepAliveFactory, IdleStatus.READER_IDLE,
            KeepAliveTimeoutHandler()
        )
        // Idle events are also passed on to the handler instead of stopping at the filter.
        keepAliveFilter.isForwardEvent = true
        keepAliveFilter.setRequestInterval(20)
        keepAliveFilter.setRequestTimeout(1)
        return keepAliveFilter
    }

    /**
     * Returns at once when the connector is active. Otherwise the attempt runs on a new worker, so
     * the caller never waits on the network.
     */
    override fun connect() {
        // 已连接
        if (isConnected) return
        // 保存连接状态为 连接中
        state = 102
        if (worker != null) {
            if (worker!!.isAlive) {
                try {
                    worker!!.interrupt()
                } catch (ex: Exception) {

                }

            }
        }

        // future.session throws RuntimeIoException when the connection failed, so state becomes
        // 103 only after a successful connect. That failure retries through reconnectAfterFailure,
        // while any other exception only leaves state at 101.
        worker = Thread {
            initConnector()
            val future = connector!!.connect()
            future.awaitUninterruptibly() // 等待连接创建完成
            try {
                session = future.session
                this.state = 103
                Log.d(TAG, "start:" + Date())
            } catch (e: RuntimeIoException) {
                this.state = 101
                Log.e(TAG, e.toString())
                // 重新连接
                reconnectAfterFailure()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                this.state = 101
            }
        }

        worker!!.start()
    }

    /**
     * Starts a delayed connect: the old connector is disposed and the old worker interrupted
     * first. delay is in milliseconds.
     */
    override fun connectAfter(delay: Int) {
        // 已连接
        if (isConnected) return
        // 保存连接状态为 连接中
        state = 102

        // If the old worker is asleep in init, the interrupt makes Thread.sleep throw
        // InterruptedException. That lands in init's generic catch, which only sets state to 101
        // and does not retry.
        if (worker != null) {
            if (worker!!.isAlive) {
                try {
                    connector?.dispose()
                    worker!!.interrupt()
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }
            }
        }

        worker = Thread { init(delay) }
        worker!!.start()
    }

    /**
     * 延迟后初始化连接
     */
    private fun init(delay: Int) {
        // Example: connectAfter(3000) sleeps 3000 ms on the worker, then runs the same steps as
        // the worker in connect.
        try {
            Thread.sleep(delay.toLong())
            initConnector()
            val future = connector!!.connect()
            future.awaitUninterruptibly() // 等待连接创建完成

            session = future.session
            this.state = 103
            Log.d(TAG, "start:" + Date())
        } catch (e: RuntimeIoException) {
            this.state = 101
            Log.e(TAG, e.toString())
            // 重新连接
            reconnectAfterFailure()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            this.state = 101
        }

    }

    override fun disconnect() {
        Log.d(TAG, "stop:" + Date())
        // state is set to 101 first, so it is cleared even when the early returns below skip the
        // teardown.
        this.state = 101
        if (worker != null) {
            if (worker!!.isAlive) {
                try {
                    worker!!.interrupt()
                } catch (ex: Exception) {

                }

            }
        }

        // With no connector, or one already disposed or being disposed, session and serverAddress
        // keep their earlier values.
        if (connector == null) return
        if (connector!!.isDisposed || connector!!.isDisposing) {
            return
        }
        ioHandler = null

        connector!!.dispose()
        connector = null

        session = null

        serverAddress = null
    }

    /**
     * 连接失败后重新连接
     */
    fun reconnectAfterFailure() {
        // When this runs on a worker, that worker is the current thread, so the interrupts in
        // disconnect and connectAfter hit a thread that is about to finish. The retry itself runs
        // on the new worker after 3000 ms.
        this.disconnect()
        this.connectAfter(3000)
    }

    /**
     * The body is JSON {"code": authCode, "sign": ...} as a hex string, sent with the deviceId.
     * It goes out on the session being created, before the connect worker stores it.
     */
    override fun sendLoginPacket(session: IoSession) {
        // sendMessage writes only to this.session, so the session has to be stored before the
        // packet is sent.
        this.session = session
        val json = JSONObject()
        json.put("code", this.authCode)
        json.put("sign", Sign.generate())
        val body = HexCodec.encode(json.toString())
        val packet = TcpMessageCodec.buildMessage(
            4, this.deviceId, MessageType.APP_MSG,
            body
        )

        // Goes through sendMessage, so the packet is dropped if this session is not active.
        this.sendMessage(packet)
    }

    /**
     * Only stores the values; every packet reuses deviceId.
     */
    override fun login(authCode: String, deviceId: Long) {
        this.authCode = authCode
        this.deviceId = deviceId
    }

    /**
     * These read and write the connection state (101/102/103).
     */
    override fun setState(state: Int) {
        this.state = state
    }

    override fun getState(): Int {
        return this.state
    }

    /**
     * Depends only on the connector's isActive, not on state, so state can read 102 or 103 while
     * this is false. connect and connectAfter decide whether to return early by this check alone.
     */
    override val isConnected: Boolean
        get() {
            if (connector == null) {
                return false
            }
            return connector!!.isActive
        }

    /**
     * Unlike setDebug, this also updates a handler that already exists.
     */
    override fun setCallback(tcpCallback: TcpCallback) {
        callback = tcpCallback
        if (ioHandler != null) {
            ioHandler!!.callback = callback
        }
    }

    override fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * The message is dropped without notice when there is no session or the session is inactive.
     * Write errors are only logged.
     */
    override fun sendMessage(tcpMessage: MessageData) {
        if (this.session == null) {
            return
        }
        if (this.session!!.isActive) {
            try {
                this.session!!.write(tcpMessage)
            } catch (e: Exception) {
                // session已失效
                Log.d(TAG, "客户端链接异常...")
            }
        }
    }

    /**
     * isRequest treats messages with moduleId 2 as heartbeat requests. isResponse treats moduleId
     * 0x8001 as a reply: type 2 confirms the heartbeat, and type 4 sets authenticated when its
     * value equals 50000.
     */
    private inner class KeepAliveFactory : KeepAliveMessageFactory {
        override fun isRequest(session: IoSession, message: Any): Boolean {
            // Returning true marks incoming messages with moduleId 2 as keep-alive traffic that
            // the filter handles itself, so they are not passed to the handler.
            return message is MessageData && message.moduleId == 2
        }

        override fun isResponse(session: IoSession, message: Any): Boolean {
            var ret = false
            if (message is MessageData && message.moduleId == 0x8001) {
                // body!! throws if a 0x8001 message has no body.
                val messageResult = TcpMessageFormatter.parse(message.body!!)
                if (messageResult.getType() == 2) {
                    ret = true
                }

                if (messageResult.getType() == 4) {
                    authenticated = messageResult.getValue() == 50000
                }
            }
            // Runs for every message checked here, so any received message restarts the timeout
            // count, not just heartbeat replies.
            timeoutCount = 0
            return ret
        }

        override fun getRequest(session: IoSession): Any? {
            // Until authenticated is true, null is returned and no heartbeat is sent on the
            // session.
            if (authenticated) {
                try {
                    val packet = TcpMessageCodec.buildMessage(
                        2, deviceId,
                        MessageType.APP_MSG, ""
                    )
                    // Returned as an IoBuffer of encoded bytes, because the codec filter passes
                    // IoBuffer writes through without encoding them.
                    return IoBuffer.wrap(TcpMessageCodec.toBytes(packet))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return null
        }

        override fun getResponse(session: IoSession, message: Any): Any? {
            // No reply is sent to heartbeat requests from the server.
            return null
        }
    }

    /**
     * 指定一个心跳请求超时的handler
     */
    private inner class KeepAliveTimeoutHandler : KeepAliveRequestTimeoutHandler {
        override fun keepAliveRequestTimedOut(
                keepAliveFilter: KeepAliveFilter,
                ioSession: IoSession
        ) {
            // Trace: timeouts one to five raise timeoutCount to 5. The sixth in a row resets it to
            // 0, disconnects and reconnects after 30000 ms.
            if (timeoutCount < 5) {
                timeoutCount++
                Log.d(TAG, "time out count:" + timeoutCount)
            } else {
                Log.d(TAG, "time out reconnect")
                timeoutCount = 0
                disconnect()
                connectAfter(30000)
            }
        }
    }
}
