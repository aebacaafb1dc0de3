package com.lib.smartlib.tcp.callback

//Tcp服务数据接收回调
interface TcpCallback {

    /**
     * Implementations receive the timestamp, type and text of each incoming message.
     */
    fun onDataReceived(timestamp:Long,type:Int,message:String)


}
