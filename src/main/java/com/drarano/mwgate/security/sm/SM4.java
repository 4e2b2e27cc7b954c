/*
 * Encrypts or decrypts byte arrays with SM4 in ECB mode through Bouncy Castle's engine. A key must
 * be set first with sm4_setkey_enc or sm4_setkey_dec, which also records the direction in the
 * SM4Context. sm4_crypt_ecb then builds a new cipher on every call from the context's padding
 * settings and this instance's key. Because the key is held per instance, one SM4 object works
 * with one key at a time.
 */
package com.drarano.mwgate.security.sm;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4分组密码，ECB模式，由Bouncy Castle的SM4引擎运算。ctx.isPadding时，加密(ctx.mode为1)前按ctx.paddingType填充，解密(ctx.mode为0)后去除填充。
 */
public class SM4 {

    private static final int SM4_ENCRYPT = 1;

    private static final int SM4_DECRYPT = 0;

    // 密钥，16字节
    private KeyParameter key = null;

    public void sm4_setkey_enc(SM4Context ctx, byte[] key) throws Exception {
        setKey(ctx, key, SM4_ENCRYPT);
    }

    public void sm4_setkey_dec(SM4Context ctx, byte[] key) throws Exception {
        setKey(ctx, key, SM4_DECRYPT);
    }

    private void setKey(SM4Context ctx, byte[] key, int mode) throws Exception {
        if (ctx == null) {
            throw new Exception("ctx is null!");
        }
        // SM4 keys are 128 bits, so anything but 16 bytes is refused before the key is stored.
        if (key == null || key.length != 16) {
            throw new Exception("key error!");
        }
        // The direction is kept in the context and the key in this object, so the same ctx and the
        // same SM4 instance must both reach sm4_crypt_ecb.
        ctx.mode = mode;
        this.key = new KeyParameter(key);
    }

    public byte[] sm4_crypt_ecb(SM4Context ctx, byte[] input) throws Exception {
        if (input == null) {
            throw new Exception("input is null!");
        }
        BufferedBlockCipher cipher = null;
        // Without padding, an input that is not a multiple of 16 bytes makes doFinal throw.
        if (!ctx.isPadding) {
            cipher = new DefaultBufferedBlockCipher(new SM4Engine());
        } else if (SM4Utils.SM4_ECB_ZEROPADDING.equals(ctx.paddingType)) {
            cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new ZeroBytePadding());
        } else if (SM4Utils.SM4_ECB_PKCS7PADDING.equals(ctx.paddingType)) {
            cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        } else {
            throw new Exception("padding type error: " + ctx.paddingType);
        }
        cipher.init(ctx.mode == SM4_ENCRYPT, key);
        // getOutputSize is an upper bound: with PKCS7 a 16-byte input gives 32 bytes, as the test
        // checks, and decryption strips padding. The array is therefore cut to the bytes actually
        // written.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }
}
