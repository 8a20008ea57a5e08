/*
 * A small stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which
 * no package registry serves. It holds only what this app calls.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * In-memory cookie store of a PersistentCookieJar. Its iterator supports remove().
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * Adds the cookies, each replacing a held cookie with the same name, domain and path.
     */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
