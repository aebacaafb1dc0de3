package com.lib.smartlib.tcp.mina

import android.util.Log
import com.lib.smartlib.tcp.mina.client.TcpClient
import org.apache.mina.core.service.IoService
import org.apache.mina.core.service.IoServiceListener
import org.apache.mina.core.session.IdleStatus
import org.apache.mina.core.session.IoSession

/**
 * 服务监听器 用于服务的建立、销毁、建立session、销毁session、服务闲置等操作
 */
class ClientListener(
        private val client: TcpClient
) : IoServiceListener {

    override fun serviceActivated(ioService: IoService?) {
    }

    override fun serviceDeactivated(ioService: IoService?) {
    }

    override fun sessionCreated(ioSession: IoSession?) {
        Log.d("mina", "sessionCreated:" + ioSession?.id)
        Log.d("Mina", "sessionCreated:" + ioSession?.id)
        // Every new session calls client.sendLoginPacket() with that session. In MinaClient that
        // sends the stored auth code and a signature on it.
        client.sendLoginPacket(ioSession!!)
    }

    override fun sessionClosed(ioSession: IoSession?) {
        Log.d("mina", "sessionClosend:" + ioSession?.id)
        Log.d("Mina", "sessionClosend:" + ioSession?.id)
    }

    override fun sessionDestroyed(ioSession: IoSession?) {
        Log.d("mina", "sessionDestroyed:" + ioSession?.id)
        Log.d("Mina", "sessionDestroyed:" + ioSession?.id)
        // In MinaClient getState returns the connection state, and 103 means connected. A
        // session lost while still marked connected forces a disconnect and a retry after 30000
        // ms.
        if (client.getState() == 103) {
            client.disconnect()
            client.connectAfter(30000)
        }
    }

    override fun serviceIdle(ioService: IoService?, idleStatus: IdleStatus?) {
    }

}
