package com.lib.smartlib.sign;

import com.lib.smartlib.network.RequestBodies;
import com.lib.smartlib.util.TokenHasher;

/**
 * TCP登录包签名: MD5(cid + channelId + channelKey)
 */
public class Sign {

    public static String generate(){
        return TokenHasher.hash(RequestBodies.cid + RequestBodies.channelId + RequestBodies.channelKey);
    }
}
