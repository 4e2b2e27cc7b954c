/*
 * Drives SmsSendConn against local gateway servers to check failover in both keep-alive and
 * short-connection modes. Sends move to the backup after the master stops and return to the master
 * once it answers again. When nothing answers, they fail with set codes. Other tests check that a
 * name given as master is stored resolved and as written, and that the check thread restarts after
 * ConfigManager.stop. The last test checks where a resend goes after the stored address changes.
 * The inherited stub is the master server, and the first test replaces it in its finally block so
 * later tests find one running.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.StaticValue;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FailoverTest extends GatewayStandInSupport {

    private int send(SmsSendConn conn, String userid) {
        return conn.singleSend(message(userid, "13900000001", "failover", null), new StringBuffer());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void sendsMoveToTheBackupAndBackToTheMaster(boolean keepAlive) throws Exception {
        // The backup has the same user and password as the master, so either server can take the
        // send.
        GatewayStub backup = new GatewayStub(0, USER + ":" + PASSWORD + ":1000");
        int masterPort = stub.port();
        SmsSendConn conn = new SmsSendConn(keepAlive);
        try {
            assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, address(stub), address(backup), null, null));
            assertEquals(0, send(conn, USER));
            assertEquals(1, stub.messages().size());

            stub.stop();
            // The first send after the master stops fails with ERROR_310001 and marks the master
            // down. Only the next send is routed to the backup.
            assertEquals(StaticValue.ERROR_310001, send(conn, USER));
            assertEquals(0, send(conn, USER));
            assertEquals(1, backup.messages().size());

            stub = new GatewayStub(masterPort, USER + ":" + PASSWORD + ":1000");
            // The master comes back on its old port, and sends keep going to the backup until the
            // master is restored. Polling stops at the first message the master receives, after at
            // most 20 rounds of 500 ms, about 10 s.
            for (int i = 0; i < 20 && stub.messages().isEmpty(); i++) {
                Thread.sleep(500);
                assertEquals(0, send(conn, USER));
            }
            assertEquals(1, stub.messages().size());

            stub.stop();
            backup.stop();
            // The first send fails on the master with ERROR_310001. With the master marked down
            // and the backup gone as well, the next send finds no address and gets ERROR_310008.
            assertEquals(StaticValue.ERROR_310001, send(conn, USER));
            assertEquals(StaticValue.ERROR_310008, send(conn, USER));
            assertEquals(StaticValue.ERROR_310009, send(conn, null));
        } finally {
            backup.stop();
            stub.stop();
            // A fresh master on a new port is left for the other tests, since this test stopped
            // its own.
            stub = new GatewayStub(0, USER + ":" + PASSWORD + ":1000");
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void aMasterGivenByNameIsStoredResolved(boolean keepAlive) {
        assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, "localhost:" + stub.port(), null, null, null));
        Account account = ConfigManager.accountMap.get(USER);
        assertEquals(address(stub), account.getIpAndPort());
        assertEquals("localhost:" + stub.port(), account.getMasterDomainAndPort());
        // The send then goes through the stored resolved address and reaches the master.
        assertEquals(0, send(new SmsSendConn(keepAlive), USER));
        assertTrue(stub.messages().size() == 1);
    }

    @Test
    void theCheckThreadStartsAgainAfterStop() throws Exception {
        assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, address(stub), null, null, null));
        // stop is called twice with setAccountInfo in between. This covers a restart that overlaps
        // the ending thread as well as one after it has ended.
        assertEquals(0, ConfigManager.stop());
        // still in its last pass
        assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, address(stub), null, null, null));
        assertEquals(0, ConfigManager.stop());
        // ended
        Thread.sleep(3000);
        assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, address(stub), null, null, null));
        // Failover is then run on the restarted thread, which must bring the master back.
        sendsMoveToTheBackupAndBackToTheMaster(false);
    }

    @Test
    void aResendAfterTheMasterNameMovesGoesToItsNewAddress() throws Exception {
        List<String> hosts = new CopyOnWriteArrayList<String>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server records each request's Host header and answers 500, so every send fails and
        // the test sees only where requests went.
        gateway.createContext("/", exchange -> {
            hosts.add(exchange.getRequestHeaders().getFirst("Host"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        gateway.start();
        try {
            int port = gateway.getAddress().getPort();
            assertEquals(0, ConfigManager.setAccountInfo(USER, PASSWORD, 1, "localhost:" + port, null, null, null));
            // the name now resolves to another address than the one stored, where nothing answers
            ConfigManager.accountMap.get(USER).setIpAndPort("127.0.0.2:" + port);
            // The send's result is ignored; only the Host header that the server records matters.
            send(new SmsSendConn(true), USER);
            assertEquals(Arrays.asList("127.0.0.1:" + port), hosts);
        } finally {
            gateway.stop(0);
        }
    }
}
