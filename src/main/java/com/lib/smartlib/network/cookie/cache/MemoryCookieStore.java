package com.lib.smartlib.network.cookie.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * 内存中的Cookie, 同名同域同路径的新Cookie替换旧的
 */
public class MemoryCookieStore {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies){
        for (Cookie cookie : newCookies){
            cookies.put(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie);
        }
    }

    public Iterator<Cookie> iterator(){
        return cookies.values().iterator();
    }
}
