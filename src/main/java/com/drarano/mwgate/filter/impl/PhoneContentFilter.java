/*
 * Caches keys formed from a phone number and message content in a shared Guava cache, so get, put
 * and invalidate from any caller act on the same entries. Get never throws: loader misses return a
 * placeholder, and other failures are logged and give back the initial value. Entries expire a set
 * time after they were written, or are evicted once the size cap is passed.
 */
package com.drarano.mwgate.filter.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.filter.CacheFilter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneContentFilter implements CacheFilter<String, String> {

    private LoadingCache<String, String> cache = null;
    /**
     * Created when the class is initialised, before getInstance can be called, so no locking is
     * needed.
     */
    private static PhoneContentFilter instance = new PhoneContentFilter();

    private PhoneContentFilter() {
        cache = CacheBuilder.newBuilder().concurrencyLevel(StaticValue.FILTER_CONCURR_LEVEL).
                expireAfterWrite(StaticValue.FILTER_TIMEOUT, TimeUnit.SECONDS).
                initialCapacity(StaticValue.FILTER_MAX_SIZE).
                maximumSize(StaticValue.FILTER_MAX_SIZE).
                recordStats().
                removalListener(new RemovalListener() {
                    @Override
                    public void onRemoval(RemovalNotification r) {
                        Logger.getSingleton().info(new StringBuilder("重发过滤，移除手机号码+短信内容缓存： ").append(r.getKey()).append("；移除原因:").append(r.getCause()).toString());
                    }
                }).
                build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String key) throws Exception {
                        // Returned and cached for unknown keys, so a caller cannot tell a fresh
                        // miss from a key whose stored value equals it.
                        return "";
                    }
                });
    }

    public static PhoneContentFilter getInstance() {
        return instance;
    }

    @Override
    public String get(String key) {
        String rePhoneContent = "";
        try {
            rePhoneContent = cache.get(key);
        } catch (Exception e) {
            Logger.getSingleton().error(e, new StringBuilder("重发过滤，校验手机号+短信内容： ").
                    append(key).append(" 异常").toString());
        }
        return rePhoneContent;
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void invalidateAll(List keys) {
        // Each listed key that is present is removed, and the listener logs it with cause
        // EXPLICIT.
        cache.invalidateAll(keys);
    }

    @Override
    public void invalidate(String key) {
        cache.invalidate(key);
    }
}
