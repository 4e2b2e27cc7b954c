/*
 * Maps a Filter value to the shared singleton cache filter for customer IDs, phone plus content,
 * or phone send counts; repeated calls return the same instances.
 */
package com.drarano.mwgate.filter;

import com.drarano.mwgate.filter.impl.CustIdFilter;
import com.drarano.mwgate.filter.impl.PhoneContentFilter;
import com.drarano.mwgate.filter.impl.PhoneFilter;

/**
 * 缓存过滤器工厂
 */
public class CacheFilterFactory {

    public static CacheFilter createFilter(Filter type) {
        CacheFilter reFilter = null;
        // A null type throws NullPointerException here; a constant without a case returns null.
        switch (type) {
            case CUSTID:
                reFilter = CustIdFilter.getInstance();
                break;
            case PHONE_CONTENT:
                reFilter = PhoneContentFilter.getInstance();
                break;
            case PHONE:
                reFilter = PhoneFilter.getInstance();
                break;
        }
        return reFilter;
    }
}
