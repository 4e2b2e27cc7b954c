/*
 * Checks that encryptPwd follows the type set in GlobalParams. Each result is compared with a
 * digest computed directly over the same concatenated text.
 */
package com.drarano.mwgate.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EncryptUtilTest {

    /**
     * GlobalParams is a shared singleton, so after each test the type is set back to MD5 and other
     * tests do not see the last type set here.
     */
    @AfterEach
    void resetPwdEncryptType() {
        GlobalParams.getInstance().setPwdEncryptType(PwdEncryptEnum.MD5);
    }

    private static String encryptAs(PwdEncryptEnum type) {
        GlobalParams.getInstance().setPwdEncryptType(type);
        return EncryptUtil.encryptPwd("USER01", "secret", "1212101010");
    }

    @Test
    void passwordTakesTheConfiguredForm() throws Exception {
        byte[] text = "USER01secret1212101010".getBytes("UTF-8");
        assertEquals(Hex.toHexString(MessageDigest.getInstance("MD5").digest(text)), encryptAs(PwdEncryptEnum.MD5));
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text)), encryptAs(PwdEncryptEnum.SHA256));
        // the SM3 standard's sample
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", EncryptUtil.encryptBySM3("abc"));
        // The SM3 case reuses encryptBySM3, which the known-answer check on the line above has
        // already tested.
        assertEquals(EncryptUtil.encryptBySM3("USER01secret1212101010"), encryptAs(PwdEncryptEnum.SM3));
        assertEquals("secret", encryptAs(PwdEncryptEnum.PLAIN));
    }
}
