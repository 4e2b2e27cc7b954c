/*
 * Checks that setAccountInfo refuses each kind of bad input with its own error code and stores
 * nothing. It also checks that removing an unknown account reports ERROR_310014.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarano.mwgate.common.StaticValue;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    @Test
    void setAccountInfoRefusesBadValuesAndRemoveAccountUnknownUsers() {
        // A SmsSendConn is created before ConfigManager is used, the same order as in SendExample.
        new SmsSendConn(true);
        assertEquals(StaticValue.ERROR_300001, ConfigManager.setAccountInfo(" ", "pwd", 1, "127.0.0.1:8080", null, null, null));
        assertEquals(StaticValue.ERROR_300002, ConfigManager.setAccountInfo("U1", " ", 1, "127.0.0.1:8080", null, null, null));
        assertEquals(StaticValue.ERROR_300013, ConfigManager.setAccountInfo("U1", "pwd", 10, "127.0.0.1:8080", null, null, null));
        assertEquals(StaticValue.ERROR_300005, ConfigManager.setAccountInfo("U1", "pwd", 1, "", null, null, null));
        // These three addresses match the refusals in validateIpAndPort. 65536 is one above the
        // largest port, "8o" fails the digit pattern, and ":8080" has an empty host.
        assertEquals(StaticValue.ERROR_310006, ConfigManager.setAccountInfo("U1", "pwd", 1, "127.0.0.1:65536", null, null, null));
        assertEquals(StaticValue.ERROR_310006, ConfigManager.setAccountInfo("U1", "pwd", 1, "127.0.0.1:8o", null, null, null));
        assertEquals(StaticValue.ERROR_310006, ConfigManager.setAccountInfo("U1", "pwd", 1, ":8080", null, null, null));
        // The backup address is checked too: "localhost:" keeps an empty port after the split and
        // is refused.
        assertEquals(StaticValue.ERROR_310006, ConfigManager.setAccountInfo("U1", "pwd", 1, "127.0.0.1:8080", "localhost:", null, null));
        // None of the refused calls leaves an account in the map.
        assertTrue(ConfigManager.accountMap.isEmpty());
        assertEquals(StaticValue.ERROR_310014, ConfigManager.removeAccount("NOBODY"));
    }
}
