/*
 * Checks SM4 against a known answer for one block, then round-trips text through SM4Utils with
 * both paddings.
 */
package com.drarano.mwgate.security.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SM4UtilsTest {

    private static final String KEY = "0123456789abcdeffedcba9876543210";

    @Test
    void sm4MatchesTheStandardSampleAndRoundTrips() throws Exception {
        SM4Context ctx = new SM4Context();
        ctx.paddingType = SM4Utils.SM4_ECB_PKCS7PADDING;
        SM4 sm4 = new SM4();
        sm4.sm4_setkey_enc(ctx, Hex.decode(KEY));
        // The key bytes also serve as the plaintext, which is exactly one 16-byte block.
        byte[] cipher = sm4.sm4_crypt_ecb(ctx, Hex.decode(KEY));
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(cipher, 0, 16));
        // PKCS7 adds a full padding block to a 16-byte input, so 32 bytes come out, and only the
        // first 16 are compared.
        assertEquals(32, cipher.length);

        for (String padding : new String[] { SM4Utils.SM4_ECB_ZEROPADDING, SM4Utils.SM4_ECB_PKCS7PADDING }) {
            // The upper-case key and upper-case cipher text check that hex is accepted in either
            // case.
            String cipherText = SM4Utils.encryptDataECB("国密SM4 round trip", KEY.toUpperCase(), padding);
            assertEquals("国密SM4 round trip", SM4Utils.decryptDataECB(cipherText.toUpperCase(), KEY, padding));
        }
        // "0123" decodes to 2 bytes, not 16, so encryption fails and null is returned instead of
        // an exception.
        assertNull(SM4Utils.encryptDataECB("text", "0123", SM4Utils.SM4_ECB_PKCS7PADDING));
    }
}
