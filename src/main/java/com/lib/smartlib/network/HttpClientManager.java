/*
 * Lazily builds one OkHttpClient shared by the whole SDK, with fixed timeouts, a disk response
 * cache and a cookie jar that pairs a memory store with a persistent store. The static init must
 * supply a context first, or getClient throws. setLoggingEnabled must be called before the first
 * getClient, because both values are read only while the client is built. The built instance is
 * then reused for every request.
 */
package com.lib.smartlib.network;

import android.content.Context;
import android.os.Environment;

import com.lib.smartlib.network.cookie.PersistentCookieJar;
import com.lib.smartlib.network.cookie.cache.MemoryCookieStore;
import com.lib.smartlib.network.cookie.persistence.CookieStore;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientManager {
    private static Context appContext = null;
    private static boolean debugLogging = false;

    private HttpClientManager(){}

    private static class Holder {
        private static HttpClientManager INSTANCE = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return HttpClientManager.Holder.INSTANCE;
    }

    /**
     * The context is stored as given; HopeSDK passes the caller's context straight through.
     */
    public static void init(Context appContext){
        HttpClientManager.appContext = appContext;
    }
    public static void setLoggingEnabled(boolean debugLogging){
        HttpClientManager.debugLogging = debugLogging;
    }

    private OkHttpClient httpClient;
    /**
     * Synchronized so that concurrent first calls build only one client; every later call returns
     * the same instance.
     */
    public synchronized OkHttpClient getClient(){
        if(null == appContext){
            throw new IllegalStateException("context is null,please use NetFacade.init() first");
        }

        if(null == httpClient){
            // 指定缓存路径,缓存大小20Mb
            File cacheFileName = new File(getCachePath(appContext), "Http_Cache");

            // This manager becomes the JVM-wide default CookieHandler; the OkHttp client itself
            // stores and sends cookies only through cookieJar below.
            CookieManager cookieManager = new CookieManager();

            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
            PersistentCookieJar cookieJar =new PersistentCookieJar(new MemoryCookieStore(), new CookieStore(appContext));

            // Thirty-second limits apply separately to connecting, reading and writing; the cache
            // limit 20*1024*1024 is 20971520 bytes.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .cache(new Cache(cacheFileName, 20*1024*1024))
                    .cookieJar(cookieJar);

            // BODY level logs the headers and full bodies of every request and response made
            // through this client.
            if(debugLogging){
                HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
                logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(logInterceptor);
            }

            httpClient = builder.build();
        }

        return httpClient;
    }

    /**
     * Uses the app's external cache directory when external storage is mounted, the storage root
     * when that directory is null, and the internal cache directory otherwise.
     */
    public String getCachePath(Context context) {
        String cachePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(null == context.getExternalCacheDir()){
                cachePath = Environment.getExternalStorageDirectory().getPath();
            }else {
                cachePath = context.getExternalCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }
}
