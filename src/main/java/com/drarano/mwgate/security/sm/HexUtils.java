/*
 * Thin wrappers over Bouncy Castle's Hex codec. EncryptUtil and MD5 render their digests through
 * getHexString.
 */
package com.drarano.mwgate.security.sm;

import org.bouncycastle.util.encoders.Hex;

/**
 * 16进制字符串与字节数组的转换
 */
public class HexUtils {

    /**
     * 16进制字符串(大小写均可)转为字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        return Hex.decode(hexString);
    }

    /**
     * 字节数组转为小写的16进制字符串
     */
    public static String getHexString(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
