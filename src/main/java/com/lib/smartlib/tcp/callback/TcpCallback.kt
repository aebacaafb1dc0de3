package com.lib.smartlib.tcp.callback

//Tcp服务数据接收回调
interface TcpCallback {

    /**
     * Implementations receive the device id, module id and text of each incoming message.
     */
    fun onDataReceived(deviceId:Long,moduleId:Int,message:String)


}
