/*
 * Runs a TcpClient's connect and disconnect work as an Android service, posting start, stop and
 * restart commands to a Handler on a background HandlerThread so the socket work stays off the
 * caller's thread. connect() logs in, builds a MessageSender and queues a start; disconnect() sets
 * the client state, sends a heartbeat through the sender, queues a stop and drops the sender. A
 * broadcast receiver queues a restart when Wi-Fi reports connected while the client is not.
 * onCreate sets up the thread and receiver and onDestroy tears them down, so the public methods
 * assume onCreate has run.
 */
package com.lib.smartlib.tcp

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import com.lib.smartlib.tcp.callback.TcpCallback
import com.lib.smartlib.tcp.mina.MessageSender
import com.lib.smartlib.tcp.mina.MinaClient
import com.lib.smartlib.tcp.mina.client.TcpClient
import java.lang.ref.WeakReference

class MinaTcpService : Service() {
    /**
     * Returned from onBind; bound clients reach this instance through LocalBinder.service.
     */
    private val binder: IBinder = LocalBinder()
    /**
     * Shared between calling threads (login, setState, send) and the handler thread (connect,
     * disconnect).
     */
    private val tcpClient: TcpClient = MinaClient();

    private var handlerThread: HandlerThread? = null
    private var handler: MessageHandler? = null
    /**
     * Null until connect() and again after disconnect(); while null, send() does nothing.
     */
    private var connection: MessageSender? = null

    /**
     * The what-codes that handleMessage compares against to tell start, stop and restart apart.
     */
    private val MSG_START = 0x65
    private val MSG_STOP = 0x66
    private val MSG_RESTART = 0x67

    private val networkReceiver = NetworkReceiver()

    override fun onCreate() {
        super.onCreate()
        // The thread is started before the receiver is registered, so broadcasts normally find a
        // non-null handler.
        startHandlerThread("MinaTcpClient")
        registerNetworkReceiver()
    }
    private fun registerNetworkReceiver(){
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    fun connect(
        authCode: String, deviceId: Long
    ) {
        tcpClient.login(authCode,deviceId)
        connection = MessageSender(tcpClient,deviceId);
        // Dropping any pending start first collapses repeated connect() calls into one queued
        // start.
        handler?.removeMessages(MSG_START)
        handler?.sendEmptyMessage(MSG_START)
    }

    fun disconnect() {
        tcpClient.setState(101);
        // The heartbeat has to be sent here, before connection is cleared below, or the safe call
        // would skip it.
        connection?.sendHeartbeat()
        handler?.sendEmptyMessage(MSG_STOP)
        connection = null
    }

    fun send(moduleId:Int,data:String) {
        connection?.sendMessage(moduleId,data)
    }


    fun setLogEnabled(enabled: Boolean) {
        tcpClient.setDebug(enabled)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY
    }


    private fun startHandlerThread(name: String) {
        handlerThread = HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread!!.start()
        // Binding the handler to the thread's looper makes handleMessage run on that background
        // thread.
        handler = MessageHandler(handlerThread!!.looper)
    }

    private fun stopHandlerThread() {//退出线程及消息队列
        if (handlerThread != null) {
            if (!handlerThread!!.isInterrupted) {
                try {
                    // quitSafely still delivers messages that are already due before the looper
                    // exits, and drops later-timed ones.
                    handlerThread!!.quitSafely()
                    handlerThread!!.interrupt()
                } catch (e: SecurityException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // disconnect() runs first so its stop message is already queued when quitSafely is called
        // and is still delivered.
        disconnect()
        stopHandlerThread()
        unregisterReceiver(networkReceiver)
    }

    fun setTcpCallback(tcpCallback: TcpCallback) {
        tcpClient.setCallback(tcpCallback)
    }

    inner class LocalBinder : Binder() {
        /**
         * The getter uses !!, so reading service after this instance is collected throws
         * NullPointerException.
         */
        private val serviceRef = WeakReference<MinaTcpService>(this@MinaTcpService)

        val service: MinaTcpService
            get() = serviceRef.get()!!
    }

    @SuppressLint("HandlerLeak")
    private inner class MessageHandler internal constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Messages are handled one at a time on the single handler thread, so start, stop and
            // restart never overlap.
            if (msg.what == MSG_START) {
                // Connecting is skipped when already connected or when the state equals 103.
                if (!tcpClient.isConnected && tcpClient.getState() != 103) {
                    Log.e("TAG", "minaTcpClient start")
                    tcpClient.connect()
                }
            } else if (msg.what == MSG_STOP) {
                tcpClient.disconnect()
            } else if (msg.what == MSG_RESTART) {
                // Same guard as start, but calls disconnect() before connect().
                if (!tcpClient.isConnected && tcpClient.getState() != 103) {
                    Log.e("TAG", "minaTcpClient restart")
                    tcpClient.disconnect()
                    tcpClient.connect()
                }
            }
        }
    }

    inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Of the three registered actions, only this one is acted on; Wi-Fi state and
            // connectivity broadcasts are ignored.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION == intent.action) {
                val info =intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?:
                return
                // A state such as CONNECTING or DISCONNECTED gives false, and no restart is
                // queued.
                val isConnected = info.state === NetworkInfo.State.CONNECTED
                Log.e("TAG", "isConnected:$isConnected")
                if (isConnected) {
                    if (!tcpClient.isConnected && tcpClient.getState() != 103) {
                        if(handler!=null){
                            // Removing a pending restart means a burst of broadcasts results in
                            // only one queued restart.
                            handler!!.removeMessages(MSG_RESTART)
                            handler!!.sendEmptyMessage(MSG_RESTART);
                        }
                    }
                }
            }
        }
    }
}
