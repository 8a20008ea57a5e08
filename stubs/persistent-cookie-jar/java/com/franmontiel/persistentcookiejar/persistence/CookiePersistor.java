/*
 * A small stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which
 * no package registry serves. It holds only what this app calls.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Durable store of the persistent cookies of a PersistentCookieJar. A cookie is identified by its
 * name, domain and path.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
