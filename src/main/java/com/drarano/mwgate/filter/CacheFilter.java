/*
 * Key-value cache contract: lookup, store, and removal of one key or a list of keys.
 */
package com.drarano.mwgate.filter;

import java.util.List;

/**
 * 重发过滤缓存
 */
public interface CacheFilter<K, V> {

    V get(K key);

    void put(K key, V value);

    void invalidate(K key);

    void invalidateAll(List keys);
}
