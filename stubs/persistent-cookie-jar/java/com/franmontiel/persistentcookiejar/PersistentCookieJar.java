/*
 * A small stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which
 * no package registry serves. It holds only what this app calls: an OkHttp cookie jar that keeps
 * cookies in memory in a CookieCache and writes the persistent ones through a CookiePersistor.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar backed by a memory cache and a persistor. Session cookies live only in the cache;
 * persistent cookies are also written to the persistor and read back when a jar is built.
 */
public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        // cookies saved by an earlier run come back into memory
        this.cache.addAll(persistor.loadAll());
    }

    /**
     * Adds the cookies to the cache, replacing any with the same name, domain and path. Persistent
     * cookies are saved; a session cookie removes a saved cookie it replaces.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);

        List<Cookie> persistentCookies = new ArrayList<>();
        List<Cookie> sessionCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                persistentCookies.add(cookie);
            } else {
                sessionCookies.add(cookie);
            }
        }
        // The library's jar only saves the persistent cookies. Removing a saved cookie that a
        // session cookie replaces happens only in this stub.
        persistor.removeAll(sessionCookies);
        persistor.saveAll(persistentCookies);
    }

    /**
     * Returns the cached cookies that match the url. Expired cookies are dropped from the cache and
     * the persistor on the way.
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < now) {
                expiredCookies.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                validCookies.add(cookie);
            }
        }
        persistor.removeAll(expiredCookies);
        return validCookies;
    }

    /**
     * Drops the session cookies: the cache is set back to the cookies the persistor holds.
     */
    public synchronized void clearSession() {
        cache.clear();
        cache.addAll(persistor.loadAll());
    }

    /**
     * Drops every cookie, in memory and persisted.
     */
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
