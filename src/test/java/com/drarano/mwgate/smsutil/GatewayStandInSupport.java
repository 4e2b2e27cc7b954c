/*
 * Gives each test a GatewayStub on a free loopback port with three accounts: TESTER with balance
 * 1000, POOR with 0 and OTHER with 1000. It also has helpers that register an account with
 * ConfigManager against that port and that build a Message. After each test it removes the
 * accounts held in ConfigManager.accountMap and stops the server.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Message;

import gateway.GatewayStub;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a gateway stand-in for each test and removes the accounts the test registered.
 */
abstract class GatewayStandInSupport {

    static final String USER = "TESTER";
    static final String PASSWORD = "pass123";

    GatewayStub stub;

    @BeforeEach
    void startStandIn() throws IOException {
        // the library's first SmsSendConn sets where the Logger writes
        new SmsSendConn(true);
        // Port 0 lets the server pick a free port. POOR starts at balance 0, so GatewayStub
        // refuses any send from it with -310007.
        stub = new GatewayStub(0, USER + ":" + PASSWORD + ":1000", "POOR:poor:0", "OTHER:other:1000");
    }

    @AfterEach
    void stopStandIn() {
        for (String userid : ConfigManager.accountMap.keySet()) {
            ConfigManager.removeAccount(userid);
        }
        stub.stop();
    }

    static String address(GatewayStub gateway) {
        return "127.0.0.1:" + gateway.port();
    }

    void register(String userid, String password, int priority) {
        // Any nonzero result from setAccountInfo counts as a refusal, so a test fails at
        // registration and not at some later send.
        if (ConfigManager.setAccountInfo(userid, password, priority, address(stub), null, null, null) != 0) {
            throw new IllegalStateException("account not registered: " + userid);
        }
    }

    static Message message(String userid, String mobile, String content, String custid) {
        Message message = new Message();
        message.setUserid(userid);
        message.setMobile(mobile);
        message.setContent(content);
        message.setCustid(custid);
        return message;
    }
}
