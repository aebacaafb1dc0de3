package com.lib.smartlib.util;

import org.apache.commons.codec.digest.DigestUtils;

public class TokenHasher {

    public static String hash(String token){
        return DigestUtils.md5Hex(token);
    }
}
