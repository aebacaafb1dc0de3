package com.lib.smartlib.network.cookie;

import com.lib.smartlib.network.cookie.cache.MemoryCookieStore;
import com.lib.smartlib.network.cookie.persistence.CookieStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie同时存于内存与SharedPreferences, 创建时载入已持久化的Cookie
 */
public class PersistentCookieJar implements CookieJar {

    private final MemoryCookieStore cache;
    private final CookieStore persistor;

    public PersistentCookieJar(MemoryCookieStore cache, CookieStore persistor){
        this.cache = cache;
        this.persistor = persistor;
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        persistor.saveAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> validCookies = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ){
            Cookie cookie = it.next();
            if (cookie.expiresAt() < System.currentTimeMillis()){
                it.remove();
                persistor.remove(cookie);
            } else if (cookie.matches(url)){
                validCookies.add(cookie);
            }
        }
        return validCookies;
    }
}
