/*
 * Keeps one process-wide login session for the SDK. login or openLogin posts to the server, and on
 * a successful JSON reply stores the returned token in three forms plus the member id. It then
 * opens the TCP channel through MinaTcpManager with the hashed token. If a session already exists,
 * both login paths first call logout and retry themselves only from logout's success callback, so
 * at most one session is held. logout drops the TCP link, posts the Base64 token and clears every
 * session field whatever the server answers; all results reach the caller through ILoginCallback
 * on OkHttp's callback thread.
 */
package com.lib.smartlib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lib.smartlib.util.Base64Encoder;
import com.lib.smartlib.util.TokenHasher;
import com.lib.smartlib.callback.ILoginCallback;
import com.lib.smartlib.network.HttpClientManager;
import com.lib.smartlib.network.RequestBodies;
import com.lib.smartlib.network.util.PasswordHasher;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HopeLoginBusiness {

    private static  String TAG = HopeLoginBusiness.class.getSimpleName();

    /**
     * Raw token from the reply's "tokenId" field; empty string whenever no login has succeeded or
     * after logout.
     */
    private String mToken = "";

    /**
     * TokenHasher's hash of mToken; this, not the raw token, is what the TCP connection receives.
     */
    private String tokenMD5 = "";

    /**
     * Base64 form of mToken, returned by getToken and sent as the logout body.
     */
    private String tokenBase64 = "";

    /**
     * Taken from the reply's "memberId" and passed to the TCP connection as its device id;
     * tokenClean resets it to 0.
     */
    private long deviceId = 0l;

    /**
     * Set true only after a login reply has been fully stored and set false in both logout
     * callbacks; login and openLogin read it to decide whether to log out first.
     */
    private boolean isLogin = false;//用来限制最后只有一个登录状态

    private HopeLoginBusiness(){
        //单例
    }

    /**
     * The holder class is initialised only when getInstance first touches it, so the singleton is
     * built lazily and the JVM's class initialisation creates it exactly once.
     */
    private static class Holder {
        private static HopeLoginBusiness INSTANCE = new HopeLoginBusiness();
    }

    public static HopeLoginBusiness getInstance(){
        return HopeLoginBusiness.Holder.INSTANCE;
    }

    /**
     * The server receives PasswordHasher's hash of the password, never the plain text; an existing
     * session is logged out before any request is sent.
     */
    public void login(final String account, final String password, final ILoginCallback callback){
        if(isLogin) {
            logout(new ILoginCallback() {
                @Override
                public void onSuccess(String result) {
                    // logout has already set isLogin to false, so this re-entry goes straight to
                    // the request branch instead of looping.
                    login(account,password,callback);
                }

                @Override
                public void onFailure(String error) {
                    // A failed logout ends the attempt with logout's error and no new login,
                    // though logout has still cleared the session fields.
                    callback.onFailure(error);
                }
            });
        }else{
            OkHttpClient client = HttpClientManager.getInstance().getClient();
            JsonObject param = new JsonObject();
            param.addProperty("loginAccount",account);
            param.addProperty("loginPasswd", PasswordHasher.hash(password));

            Request request = new Request.Builder()
                    .url(HopeSDK.baseUrl+"/hopeApi/member/login")
                    .post(RequestBodies.create(param.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status other than exactly 200 is reported with the status message, and
                    // the body is never read.
                    if(response.code() != 200){
                        callback.onFailure(response.message());
                        return;
                    }
                    // A response body can be read only once, so this one string is both parsed and
                    // handed to the callback.
                    String body = response.body().string();
                    JsonParser jsonParser = new JsonParser();
                    JsonObject resultObj = jsonParser.parse(body).getAsJsonObject();
                    // Only a "code" equal to 100000 takes the success branch; any other value
                    // passes the whole body to onFailure and leaves the stored session unchanged.
                    if(resultObj.get("code").getAsInt() == 100000){
                        //设置参数
                        mToken = resultObj.getAsJsonObject("object").get("tokenId").getAsString();
                        tokenMD5 = TokenHasher.hash(mToken);
                        tokenBase64 = new String(Base64Encoder.encode(mToken.getBytes()));
                        deviceId = resultObj.getAsJsonObject("object").get("memberId").getAsLong();
                        // The token fields are filled before connect so the TCP link gets this
                        // login's hash and member id; isLogin stays false if any parse step above
                        // throws.
                        MinaTcpManager.getInstance().connect(tokenMD5,deviceId);
                        isLogin = true;
                        // The caller receives the raw reply body and must parse it itself.
                        callback.onSuccess(body);
                    }else
                        callback.onFailure(body);
                }
            });
        }
    }

    //第三方平台登录
    public void openLogin(final String  userId, final String account, final ILoginCallback callback){
        // Third-party variant with the same one-session rule: an existing session is logged out
        // first and this method retries from logout's success callback.
        if (isLogin){
            logout(new ILoginCallback() {
                @Override
                public void onSuccess(String result) {
                    openLogin(userId,account,callback);
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        }else{
            OkHttpClient client = HttpClientManager.getInstance().getClient();
            JsonObject param = new JsonObject();
            // Only the account and the external userId are sent; no password or hash is involved,
            // unlike login.
            param.addProperty("userAccount",account);
            param.addProperty("userId",userId);

            Request request = new Request.Builder()
                    .url(HopeSDK.baseUrl+"/hopeApi/member/joining")
                    .post(RequestBodies.create(param.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Same outcomes as login, with the status test wrapping the parsing instead of
                    // returning early.
                    if(response.code() == 200){
                        String body = response.body().string();
                        JsonParser jsonParser = new JsonParser();
                        JsonObject resultObj = jsonParser.parse(body).getAsJsonObject();
                        if(resultObj.get("code").getAsInt() == 100000){
                            //设置参数
                            mToken = resultObj.getAsJsonObject("object").get("tokenId").getAsString();
                            tokenMD5 = TokenHasher.hash(mToken);
                            tokenBase64 = new String(Base64Encoder.encode(mToken.getBytes()));
                            deviceId = resultObj.getAsJsonObject("object").get("memberId").getAsLong();
                            MinaTcpManager.getInstance().connect(tokenMD5,deviceId);
                            isLogin = true;
                            callback.onSuccess(body);
                        }else
                            callback.onFailure(body);
                    }else
                        callback.onFailure(response.message());
                }
            });
        }
    }


    /**
     * The TCP link is dropped synchronously before the request, so it is down even when the HTTP
     * call later fails.
     */
    public void logout(final ILoginCallback callback){
        MinaTcpManager.getInstance().disconnect();
        OkHttpClient client = HttpClientManager.getInstance().getClient();
        // tokenBase64 is wrapped in double quotes so the body is a JSON string literal rather than
        // an object.
        Request request = new Request.Builder()
                .url(HopeSDK.baseUrl+"/hopeApi/member/logout")
                .post(RequestBodies.create("\"" + tokenBase64 +"\""))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The session is cleared even on a network failure, so a failed logout still
                // leaves this client logged out locally.
                tokenClean();
                isLogin = false;
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status counts as a successful logout; the response code is never
                // checked.
                tokenClean();
                isLogin = false;
                callback.onSuccess(response.body().string());
            }
        });

    }

    /**
     * Returns the Base64 token, not the raw or hashed one, and an empty string when logged out.
     */
    public String getToken(){
        return tokenBase64;
    }

    /**
     * Resets only the token fields; both callers clear isLogin separately right after.
     */
    private void tokenClean(){
        mToken = "";
        tokenMD5 = "";
        tokenBase64 = "";
        deviceId = 0l;
    }

    public boolean isLogin(){
        return isLogin;
    }


}
