package com.lib.smartlib.network.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 持久Cookie保存在SharedPreferences中
 */
public class CookieStore {

    private final SharedPreferences preferences;

    public CookieStore(Context context){
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public void saveAll(Collection<Cookie> cookies){
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies){
            if (cookie.persistent()){
                editor.putString(key(cookie), cookie.domain() + " " + cookie);
            }
        }
        editor.apply();
    }

    public void remove(Cookie cookie){
        preferences.edit().remove(key(cookie)).apply();
    }

    public List<Cookie> loadAll(){
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()){
            String[] domainAndCookie = ((String) value).split(" ", 2);
            Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("http").host(domainAndCookie[0]).build(), domainAndCookie[1]);
            if (cookie != null){
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    private String key(Cookie cookie){
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }
}
