package com.lib.smartlib.callback;

/**
 * TCP推送消息回调
 */
public interface MsgCallback {
    void onMsgReceive(long msgId, int moduleId, String msgBody);
}
