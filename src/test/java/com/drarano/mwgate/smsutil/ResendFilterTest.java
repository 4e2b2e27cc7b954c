/*
 * Checks, in one test run in order, the three repeat filters switched on by ConfigManager's static
 * flags: by custid, by phone and content, and by count per phone. A repeat is expected to give
 * ERROR_300029. After each phase the count of messages GatewayStub stored shows that refused sends
 * never reached it. The @AfterEach turns the flags off and sets the limit back to 5 for the other
 * tests.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.StaticValue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ResendFilterTest extends GatewayStandInSupport {

    @AfterEach
    void filtersOff() {
        ConfigManager.NEED_CUSID_FILTER = 0;
        ConfigManager.NEED_PHONE_CONTENT_FILTER = 0;
        ConfigManager.NEED_PHONE_FILTER = 0;
        ConfigManager.PER_PHONE_SENT_LIMIT = 5;
    }

    private int send(SmsSendConn conn, String userid, String mobile, String content, String custid) {
        return conn.singleSend(message(userid, mobile, content, custid), new StringBuffer());
    }

    @Test
    void eachFilterRefusesARepeatAndForgetsAFailedSend() {
        register(USER, PASSWORD, 1);
        register("POOR", "poor", 1);
        SmsSendConn conn = new SmsSendConn(true);

        assertEquals(0, send(conn, USER, "13700000001", "same", "rf-1"));
        assertEquals(0, send(conn, USER, "13700000001", "same", "rf-1"));
        // With every filter off, an identical second send still goes through, so two messages are
        // stored.
        assertEquals(2, stub.messages().size());

        ConfigManager.NEED_CUSID_FILTER = 1;
        assertEquals(0, send(conn, USER, "13700000002", "a", "rf-2"));
        assertEquals(StaticValue.ERROR_300029, send(conn, USER, "13700000003", "b", "rf-2"));
        MultiMt multiMt = new MultiMt();
        multiMt.setMobile("13700000004");
        multiMt.setContent("multi");
        multiMt.setCustid("rf-3");
        assertEquals(0, conn.multiSend(USER, 1L, Collections.singletonList(multiMt), new StringBuffer()));
        // The same custid rf-3 is refused in a second multiSend call even though the second
        // argument changes from 1 to 2.
        assertEquals(StaticValue.ERROR_300029, conn.multiSend(USER, 2L, Collections.singletonList(multiMt), new StringBuffer()));
        assertEquals(4, stub.messages().size());
        ConfigManager.NEED_CUSID_FILTER = 0;

        ConfigManager.NEED_PHONE_CONTENT_FILTER = 1;
        // POOR's zero balance makes GatewayStub refuse this send. The same phone and content then
        // succeed for USER, so the filter is expected not to remember a failed send.
        assertEquals(-310007, send(conn, "POOR", "13700000005", "内容", null));
        assertEquals(0, send(conn, USER, "13700000005", "内容", null));
        // The batch includes 13700000005 with content it already received, so the whole batch is
        // refused and neither number is stored: the count goes 5 to 6 only through the next send.
        assertEquals(StaticValue.ERROR_300029, conn.batchSend(message(USER, "13700000006,13700000005", "内容", null), new StringBuffer()));
        assertEquals(0, send(conn, USER, "13700000005", "其他内容", null));
        assertEquals(6, stub.messages().size());
        ConfigManager.NEED_PHONE_CONTENT_FILTER = 0;

        ConfigManager.NEED_PHONE_FILTER = 1;
        ConfigManager.PER_PHONE_SENT_LIMIT = 2;
        assertEquals(-310007, send(conn, "POOR", "13700000007", "x", null));
        assertEquals(0, send(conn, USER, "13700000007", "x", null));
        assertEquals(0, send(conn, USER, "13700000007", "y", null));
        // With the limit at 2 and POOR's failed send not counted, the third send from USER to this
        // phone is the one refused.
        assertEquals(StaticValue.ERROR_300029, send(conn, USER, "13700000007", "z", null));
        assertEquals(8, stub.messages().size());
    }
}
