package com.lib.smartlib.network.util;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordHasher {

    public static String hash(String password){
        return DigestUtils.md5Hex(password);
    }
}
