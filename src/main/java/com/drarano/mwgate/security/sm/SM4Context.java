/*
 * Mutable SM4 settings and a 32-slot long array carried into each SM4 call.
 */
package com.drarano.mwgate.security.sm;

public class SM4Context {
    public int mode = 1;
    public long[] sk;
    public boolean isPadding = true;
    public String paddingType;

    public SM4Context() {
        this.sk = new long[32];
    }
}
