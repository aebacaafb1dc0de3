package com.lib.smartlib.network.cookie;

import static org.junit.Assert.assertEquals;

import com.lib.smartlib.network.cookie.cache.MemoryCookieStore;
import com.lib.smartlib.network.cookie.persistence.CookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJarTest {

    private static String names(List<Cookie> cookies) {
        StringBuilder names = new StringBuilder();
        for (Cookie cookie : cookies) {
            names.append(cookie.name()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void cookieGoesToItsHostOnlyAndOutlivesTheJarWhenPersistent() {
        CookieStore persisted = new CookieStore(RuntimeEnvironment.getApplication());
        PersistentCookieJar jar = new PersistentCookieJar(new MemoryCookieStore(), persisted);
        HttpUrl host = HttpUrl.get("http://platform.example/hopeApi/member/login");
        HttpUrl other = HttpUrl.get("http://other.example/hopeApi/member/login");

        jar.saveFromResponse(host, Arrays.asList(
                Cookie.parse(host, "SESSION=s1; Path=/"),
                Cookie.parse(host, "REMEMBER=r1; Max-Age=3600; Path=/"),
                Cookie.parse(host, "OLD=o1; Max-Age=0; Path=/")));

        assertEquals("SESSION REMEMBER", names(jar.loadForRequest(host)));
        assertEquals("", names(jar.loadForRequest(other)));
        // a new jar loads only the persistent cookie back
        assertEquals("REMEMBER", names(new PersistentCookieJar(new MemoryCookieStore(), persisted).loadForRequest(host)));
    }
}
