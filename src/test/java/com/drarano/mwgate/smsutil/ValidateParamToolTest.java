/*
 * Makes one malformed call of each kind through a single SmsSendConn and checks the StaticValue
 * code returned. All calls share one returnValue buffer. The test ends by requiring that
 * GatewayStub stored nothing and the buffer stayed empty, so each refusal must happen in the
 * library before any request and without writing a result.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.StaticValue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ValidateParamToolTest extends GatewayStandInSupport {

    @Test
    void refusedSendsGetTheirCodeAndNeverReachTheGateway() {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(true);
        StringBuffer returnValue = new StringBuffer();
        assertEquals(StaticValue.ERROR_300005, conn.singleSend(null, returnValue));
        assertEquals(StaticValue.ERROR_300007, conn.singleSend(message(USER, " ", "hi", null), returnValue));
        // A letter inside a number and a trailing comma leaving an empty number both give
        // ERROR_300008.
        assertEquals(StaticValue.ERROR_300008, conn.batchSend(message(USER, "13800000001,1380000000a", "hi", null), returnValue));
        assertEquals(StaticValue.ERROR_300008, conn.batchSend(message(USER, "13800000001,", "hi", null), returnValue));
        // singleSend takes a single number, and two comma-separated numbers give ERROR_310010, as
        // does a multiSend item holding two.
        assertEquals(StaticValue.ERROR_310010, conn.singleSend(message(USER, "13800000001,13800000002", "hi", null), returnValue));
        // Null content here and empty content in mixedSend both give ERROR_310009.
        assertEquals(StaticValue.ERROR_310009, conn.batchSend(message(USER, "13800000001", null, null), returnValue));
        assertEquals(StaticValue.ERROR_310009, conn.mixedSend(message(USER, "13800000001", "", null), returnValue));
        // A template that has P2 but no P1 gives ERROR_310004.
        assertEquals(StaticValue.ERROR_310004, conn.templateSend(message(USER, "13800000001", "P2=x", null), returnValue));
        // An empty multiSend list is treated like a missing parameter and gives ERROR_300005.
        assertEquals(StaticValue.ERROR_300005, conn.multiSend(USER, 1L, new ArrayList<MultiMt>(), returnValue));
        MultiMt multiMt = new MultiMt();
        multiMt.setMobile("13800000001,13800000002");
        multiMt.setContent("hi");
        assertEquals(StaticValue.ERROR_310010, conn.multiSend(USER, 1L, Collections.singletonList(multiMt), returnValue));
        multiMt.setMobile("13800000001");
        multiMt.setContent(null);
        assertEquals(StaticValue.ERROR_310009, conn.multiSend(USER, 1L, Collections.singletonList(multiMt), returnValue));
        // A blank userid for getBalance gives ERROR_300001.
        assertEquals(StaticValue.ERROR_300001, conn.getBalance(" "));
        assertTrue(stub.messages().isEmpty());
        assertEquals(0, returnValue.length());
    }
}
