/*
 * A small stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which
 * no package registry serves. It holds only what this app calls.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Cookie cache holding one cookie per name, domain and path, in the order they were first added.
 */
public class SetCookieCache implements CookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    private static String key(Cookie cookie) {
        // The library also compares secure and hostOnly when it matches cookies. This key leaves
        // both out.
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }
}
