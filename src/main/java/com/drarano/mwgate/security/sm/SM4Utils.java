/*
 * Wraps SM4 ECB encryption and decryption of strings: a hex key is parsed to bytes, a fresh
 * context and SM4 object are set up for each call, and the bytes are converted between UTF-8 text
 * and hex. Both methods catch every exception, log it and return null.
 */
package com.drarano.mwgate.security.sm;

import com.drarano.mwgate.common.Logger;

/**
 * SM4加密解密工具类，实现对称加密算法的加解密功能。
 */
public class SM4Utils {

    /**
     * Intended values for paddingType, copied into the context as given.
     */
    public static String SM4_ECB_ZEROPADDING = "SM4-ECB-ZEROPADDING";
    public static String SM4_ECB_PKCS7PADDING = "SM4-ECB-PKCS7PADDING";

    /**
     * 加密。此方式使用的是ECB加密模式，数据不需要偏移量。在这里，先将16进制字符串的秘钥转换为byte方式，再使用SM4的加密方式。
     *
     * @param plainText 加密的字符。
     * @param secretKey 加密的密钥。
     * @param paddingType 填充类型。（在两个静态变量中取值）
     * @return 加密后的字符。
     */
    public static String encryptDataECB(String plainText, String secretKey, String paddingType) {
        try {
            // Fixed to true, so the key is always parsed from hex.
            boolean hexString = true;
            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            // Mode 1 is set for encryption here and mode 0 in decryption, each alongside the
            // matching key setup call.
            ctx.mode = 1;
            ctx.paddingType = paddingType;

            byte[] keyBytes;
            if (hexString) {
                keyBytes = HexUtils.hexStringToBytes(secretKey);
            } else {
                keyBytes = secretKey.getBytes();
            }

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, keyBytes);
            // Plain text is encoded as UTF-8 before encryption, and the result is returned as a
            // hex string.
            byte[] encrypted = sm4.sm4_crypt_ecb(ctx, plainText.getBytes("UTF-8"));
            String cipherText = HexUtils.getHexString(encrypted);
            return cipherText;
        } catch (Exception e) {
            Logger.getSingleton().error(e, "加密内容失败！");
            return null;
        }
    }

    /**
     * 解密。与加密类似。
     *
     * @param cipherText 解密的字符。
     * @param secretKey 解密的密钥。
     * @param paddingType 填充类型。（在两个静态变量中取值）
     * @return 解密后的字符。
     */
    public static String decryptDataECB(String cipherText, String secretKey, String paddingType) {
        try {
            boolean hexString = true;
            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            ctx.mode = 0;
            ctx.paddingType = paddingType;

            byte[] keyBytes;
            if (hexString) {
                keyBytes = HexUtils.hexStringToBytes(secretKey);
            } else {
                keyBytes = secretKey.getBytes();
            }

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_dec(ctx, keyBytes);
            byte[] decrypted = sm4.sm4_crypt_ecb(ctx, HexUtils.hexStringToBytes(cipherText));
            // The decrypted bytes should be valid UTF-8 text; invalid sequences are replaced
            // rather than reported.
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Logger.getSingleton().error(e, new StringBuilder("解密内容失败！密文为:").append(cipherText).toString());
            return null;
        }
    }
}
