/*
 * Tracks a per-phone counter in a shared Guava cache, where each value is an AtomicInteger that
 * callers update in place. Unlike the other filters, this loader yields null, so a miss is
 * reported as null and is not stored. invalidateAll lowers counters instead of removing entries,
 * so entries leave only through expiry, size eviction or invalidate.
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
import java.util.concurrent.atomic.AtomicInteger;

public class PhoneFilter implements CacheFilter<String, AtomicInteger> {

    private LoadingCache<String, AtomicInteger> cache = null;
    private static PhoneFilter instance = new PhoneFilter();

    private PhoneFilter() {
        cache = CacheBuilder.newBuilder().concurrencyLevel(StaticValue.FILTER_CONCURR_LEVEL).
                expireAfterWrite(StaticValue.FILTER_TIMEOUT, TimeUnit.SECONDS).
                initialCapacity(StaticValue.FILTER_MAX_SIZE).
                maximumSize(StaticValue.FILTER_MAX_SIZE).
                recordStats().
                removalListener(new RemovalListener() {
                    @Override
                    public void onRemoval(RemovalNotification r) {
                        Logger.getSingleton().info(new StringBuilder("重发过滤，移除手机号码缓存： ").append(r.getKey()).append("；移除原因:").append(r.getCause()).toString());
                    }
                }).
                build(new CacheLoader<String, AtomicInteger>() {
                    @Override
                    public AtomicInteger load(String key) throws Exception {
                        // Guava rejects a null load with InvalidCacheLoadException, which get
                        // catches; nothing is cached for the key.
                        return null;
                    }
                });
    }

    public static PhoneFilter getInstance() {
        return instance;
    }

    @Override
    public AtomicInteger get(String key) {
        AtomicInteger reCount = null;
        try {
            reCount = cache.get(key);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            Logger.getSingleton().info(new StringBuilder("重发过滤，校验手机号发送频率： ").
                    append(key).append("不存在").toString());
        } catch (Exception e) {
            Logger.getSingleton().error(e, new StringBuilder("重发过滤，校验手机号发送频率： ").
                    append(key).append(" 异常").toString());
        }
        return reCount;
    }

    @Override
    public void put(String key, AtomicInteger value) {
        cache.put(key, value);
    }

    @Override
    public void invalidateAll(List keys) {
        //逐个递减计数，而非移除缓存
        for (Object ob : keys) {
            // Non-String elements throw ClassCastException, which stops the loop with earlier keys
            // already decremented.
            String key = (String) ob;
            AtomicInteger value = get(key);
            if (value == null) {
                continue;
            }
            // Changing the counter in place is not a cache write, so the expiry time is unchanged.
            // A key listed twice drops twice: 3 becomes 1.
            value.decrementAndGet();
        }
    }

    @Override
    public void invalidate(String key) {
        cache.invalidate(key);
    }
}
