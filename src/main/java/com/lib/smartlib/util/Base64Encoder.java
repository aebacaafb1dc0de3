package com.lib.smartlib.util;

import org.apache.commons.codec.binary.Base64;

public class Base64Encoder {

    public static byte[] encode(byte[] data){
        return Base64.encodeBase64(data);
    }
}
