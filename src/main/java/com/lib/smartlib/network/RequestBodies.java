package com.lib.smartlib.network;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestBodies {

    public static String cid;
    public static String channelId;
    public static String channelKey;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static RequestBody create(String json){
        return RequestBody.create(JSON, json);
    }

    public static RequestBody createWithFile(String json, File file, String fileKey, String fileName){
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", json)
                .addFormDataPart(fileKey, fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
    }
}
