/*
 * Entry point of the SDK. init copies the client id and channel credentials into static fields of
 * RequestBodies and hands the context to HttpClientManager and MinaTcpManager. It must run before
 * any HTTP or TCP call, because getClient throws without a context. httpSend and httpSendWithImage
 * post to baseUrl plus a caller-given path on the shared OkHttp client, while TCP sending and
 * message listeners are forwarded to MinaTcpManager.
 */
package com.lib.smartlib;

import android.content.Context;

import com.lib.smartlib.callback.HttpCallback;
import com.lib.smartlib.callback.MsgCallback;
import com.lib.smartlib.network.HttpClientManager;
import com.lib.smartlib.network.RequestBodies;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HopeSDK {

    /**
     * Every request URL is this prefix plus a path that carries its own leading slash, for example
     * "/hopeApi/member/login".
     */
    public static final String baseUrl="http://open.smartlib.example";

    private static  String TAG = HopeSDK.class.getSimpleName();

    private HopeSDK(){
        //单例
    }

    private static class Holder{
        private static HopeSDK INSTANCE = new HopeSDK();
    }

    public static HopeSDK getInstance(){
        return HopeSDK.Holder.INSTANCE;
    }

    /**
     * Static, so it can run before getInstance; a second call overwrites the credentials used by
     * every later request.
     */
    public static void init(Context context,String cid,String channel_id, String channel_key){
        RequestBodies.cid = cid;
        RequestBodies.channelId = channel_id;
        RequestBodies.channelKey = channel_key;
        HttpClientManager.init(context);
        MinaTcpManager.getInstance().init(context);
    }

    /**
     * HttpClientManager reads this flag only while first building its client, so calling it after
     * the first request leaves HTTP logging unchanged; MinaTcpManager passes its flag to the
     * service on each bind.
     */
    public static void setDebug(boolean debug){
        HttpClientManager.setLoggingEnabled(debug);
        MinaTcpManager.getInstance().setDebug(debug);
    }

    public void addMsgCallback(MsgCallback callback){
        MinaTcpManager.getInstance().addCallback(callback);
    }

    public void removeMsgCallback(MsgCallback callback){
        MinaTcpManager.getInstance().removeCallback(callback);
    }

    /**
     * Does nothing when no TCP service is currently bound.
     */
    public void tcpSend(int moduleId, String msgBody){
        MinaTcpManager.getInstance().send(moduleId, msgBody);
    }

    /**
     * The path is appended to baseUrl verbatim; any 2xx status counts as success here, unlike
     * login's strict 200 test, and the body is passed through as a string.
     */
    public void httpSend(String path, String msgBody, final HttpCallback callback){
        OkHttpClient client = HttpClientManager.getInstance().getClient();
        Request request = new Request.Builder()
                .url(baseUrl+path)
                .post(RequestBodies.create(msgBody))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call,  IOException e) {
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful())
                    callback.onSuccess(response.body().string());
                else
                    callback.onFailure(response.message());
            }
        });
    }
    /**
     * Same flow as httpSend, with the body built by RequestBodies.createWithFile from the text
     * plus the file under fileKey and fileName.
     */
    public void httpSendWithImage(String path, String msgBody, File file, String fileKey, String fileName, final HttpCallback callback){
        OkHttpClient client = HttpClientManager.getInstance().getClient();
        Request request = new Request.Builder()
                .url(baseUrl+path)
                .post(RequestBodies.createWithFile(msgBody,file,fileKey,fileName))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful())
                    callback.onSuccess(response.body().string());
                else
                    callback.onFailure(response.message());
            }
        });
    }

    /**
     * Returns the cid last stored by init.
     */
    public String getCID(){
        return RequestBodies.cid;
    }
}
