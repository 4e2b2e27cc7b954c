/*
 * Drives SmsSendConn against GatewayStub for each kind of send, for balance, status reports and
 * uplinks, and for the password, encoding and encryption settings in the GlobalParams singleton.
 * Most tests run twice, with keep-alive on and off. GatewayStub stores content exactly as it
 * arrives, so assertions decode or decrypt it here before comparing it with the text sent. Because
 * GlobalParams is shared, the @AfterEach sets MD5 passwords, UTF-8 plain content and SM3-hash keys
 * for both directions again.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarano.mwgate.common.ContentEncodeEnum;
import com.drarano.mwgate.common.ContentEncryptEnum;
import com.drarano.mwgate.common.GlobalParams;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.PwdEncryptEnum;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.SecretKeyEnum;
import com.drarano.mwgate.common.StaticValue;

import gateway.GatewayStub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SmsSendConnTest extends GatewayStandInSupport {

    /**
     * 32 hex digits make the 16-byte key SM4 needs; it is used only in the FIXED_KEY case.
     */
    private static final String FIXED_KEY = "00112233445566778899aabbccddeeff";

    @AfterEach
    void resetGlobalParams() {
        GlobalParams params = GlobalParams.getInstance();
        params.setPwdEncryptType(PwdEncryptEnum.MD5);
        params.setMsgMtEncode(ContentEncodeEnum.UTF_8);
        params.setMsgMtEncrypt(ContentEncryptEnum.PLAIN);
        params.setMtKey(SecretKeyEnum.SM3HASH_KEY);
        params.setMsgMoEncrypt(ContentEncryptEnum.PLAIN);
        params.setMoKey(SecretKeyEnum.SM3HASH_KEY);
    }

    /**
     * GatewayStub decodes the form once, but the content inside is still URL-encoded. Chinese text
     * and + or & therefore need this second decode, while plain ASCII words compare directly.
     */
    private static String decode(String text, String charset) throws Exception {
        return URLDecoder.decode(text, charset);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void removedAccountCannotSend(boolean keepAlive) {
        SmsSendConn conn = new SmsSendConn(keepAlive);
        // The userid is given with a leading space and in lower case. The send as "tester" and the
        // removal as "TESTER " expect the library to trim it and ignore its case.
        assertEquals(0, ConfigManager.setAccountInfo(" tester", PASSWORD, 1, address(stub), null, null, null));
        assertEquals(0, conn.singleSend(message("tester", "13800000001", "hi", null), new StringBuffer()));
        assertEquals(0, ConfigManager.removeAccount("TESTER "));
        assertEquals(StaticValue.ERROR_310008, conn.singleSend(message(USER, "13800000001", "hi", null), new StringBuffer()));
        // Only the first send was stored; the send after removal is refused with ERROR_310008
        // before GatewayStub stores anything.
        assertEquals(1, stub.messages().size());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void singleSendReachesTheGateway(boolean keepAlive) throws Exception {
        register(USER, PASSWORD, 1);
        StringBuffer returnValue = new StringBuffer();
        assertEquals(0, new SmsSendConn(keepAlive).singleSend(message(USER, "13800000002", "您好 ¥5 a+b&c", "cust-1"), returnValue));
        GatewayStub.Stored stored = stub.messages().get(0);
        // returnValue is expected as mobile,custid,msgid, where msgid is the one GatewayStub gave
        // this send.
        assertEquals("13800000002,cust-1," + stored.msgid, returnValue.toString());
        assertEquals("13800000002", stored.mobile);
        assertEquals("cust-1", stored.custid);
        // The half-width ¥ is expected back as the full-width ￥, while + and & survive because the
        // content is URL-encoded inside the form.
        assertEquals("您好 ￥5 a+b&c", decode(stored.content, "UTF-8"));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void batchAndMixedSendsReachEveryNumber(boolean keepAlive) throws Exception {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(keepAlive);
        StringBuffer returnValue = new StringBuffer();
        assertEquals(0, conn.batchSend(message(USER, "13800000003,13800000004", "batch", null), returnValue));
        assertTrue(returnValue.toString().startsWith("13800000003,"));
        assertEquals(0, conn.mixedSend(message(USER, "13800000005,13800000006", "mixed", null), new StringBuffer()));
        assertEquals(4, stub.messages().size());
        // GatewayStub stores one entry per number in the order given, so index 1 is the batch's
        // second number and index 3 the mixed send's second.
        assertEquals("13800000004", stub.messages().get(1).mobile);
        assertEquals("batch", stub.messages().get(1).content);
        assertEquals("13800000006", stub.messages().get(3).mobile);
        assertEquals("mixed", stub.messages().get(3).content);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void multiSendSendsEachContent(boolean keepAlive) throws Exception {
        register(USER, PASSWORD, 1);
        List<MultiMt> list = new ArrayList<MultiMt>();
        for (String[] item : new String[][] { { "13800000007", "第一条" }, { "13800000008", "second" } }) {
            MultiMt multiMt = new MultiMt();
            multiMt.setMobile(item[0]);
            multiMt.setContent(item[1]);
            // Each item gets its own custid, "m" plus its mobile, so the stored entries can be
            // told apart by custid.
            multiMt.setCustid("m" + item[0]);
            list.add(multiMt);
        }
        StringBuffer returnValue = new StringBuffer();
        assertEquals(0, new SmsSendConn(keepAlive).multiSend(USER, 7L, list, returnValue));
        assertTrue(returnValue.toString().startsWith("13800000007,"));
        assertEquals("第一条", decode(stub.messages().get(0).content, "UTF-8"));
        assertEquals("m13800000008", stub.messages().get(1).custid);
        assertEquals("second", stub.messages().get(1).content);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void templateSendEncodesEachValue(boolean keepAlive) throws Exception {
        register(USER, PASSWORD, 1);
        assertEquals(0, new SmsSendConn(keepAlive).templateSend(message(USER, "13800000009", "P1=张三&P2=8&9折", null), new StringBuffer()));
        // After one decode the content still reads P1=…&P2=…, with each value URL-encoded on its
        // own. So the & inside "8&9折" stays part of P2's value instead of starting a new
        // parameter.
        assertEquals("P1=" + URLEncoder.encode("张三", "UTF-8") + "&P2=" + URLEncoder.encode("8&9折", "UTF-8"),
                decode(stub.messages().get(0).content, "UTF-8"));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void sendWithoutUseridUsesTheHighestPriority(boolean keepAlive) {
        register(USER, PASSWORD, 1);
        // OTHER has priority 9 against TESTER's 1, and a message with a null userid is expected to
        // go out under the higher number.
        register("OTHER", "other", 9);
        assertEquals(0, new SmsSendConn(keepAlive).singleSend(message(null, "13800000010", "hi", null), new StringBuffer()));
        assertEquals("OTHER", stub.messages().get(0).userid);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void balanceAndRemainsDropByTheNumbersSent(boolean keepAlive) {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(keepAlive);
        int before = conn.getBalance(USER);
        assertEquals(0, conn.batchSend(message(USER, "13800000011,13800000012", "hi", null), new StringBuffer()));
        assertEquals(before - 2, conn.getBalance(USER));
        Remains remains = conn.getRemains(USER);
        assertEquals(0, remains.getResult());
        assertEquals(before - 2, remains.getBalance());
        // GatewayStub prices each message at 0.05 and formats money to two decimals. From a
        // balance of 1000, two numbers leave 998 and money "49.90".
        assertEquals(String.format("%.2f", (before - 2) * 0.05), remains.getMoney());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void reportsAndUplinksComeBackDecoded(boolean keepAlive) throws Exception {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(keepAlive);
        List<RPT> rpts = new ArrayList<RPT>();
        // Before any send, GatewayStub answers with an empty string in place of the report array.
        // The library is expected to return 0 and leave the list empty.
        assertEquals(0, conn.getRpt(USER, 10, rpts));
        assertTrue(rpts.isEmpty());
        assertEquals(0, conn.batchSend(message(USER, "13800000013,13800000014", "hi", null), new StringBuffer()));
        assertEquals(0, conn.getRpt(USER, 10, rpts));
        assertEquals(2, rpts.size());
        // GatewayStub URL-encodes errdesc in each report, so this checks that the library decodes
        // it.
        assertEquals("成功", rpts.get(1).getErrdesc());

        List<MO> mos = new ArrayList<MO>();
        assertEquals(0, conn.getMo(USER, 10, mos));
        assertTrue(mos.isEmpty());
        // mo() queues the uplink in GatewayStub with its content URL-encoded in UTF-8. getMo must
        // return it decoded, with + & and = intact.
        assertTrue(stub.mo(USER, "13800000013", "收到 a+b&c=1"));
        assertEquals(0, conn.getMo(USER, 10, mos));
        assertEquals("收到 a+b&c=1", mos.get(0).getContent());
    }

    @Test
    void everyPasswordFormIsAcceptedAndAWrongPasswordRefused() {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(true);
        // Each PwdEncryptEnum value must produce a pwd GatewayStub accepts: the plain password, or
        // the MD5, SHA-256 or SM3 hex of userid+password+timestamp. 1000 is TESTER's starting
        // balance.
        for (PwdEncryptEnum type : PwdEncryptEnum.values()) {
            GlobalParams.getInstance().setPwdEncryptType(type);
            assertEquals(1000, conn.getBalance(USER), type.getType());
        }
        // Registering the same userid again is expected to replace the password. GatewayStub then
        // answers -300004 for both calls and stores nothing.
        register(USER, "wrong", 1);
        assertEquals(-300004, conn.getBalance(USER));
        assertEquals(-300004, conn.singleSend(message(USER, "13800000015", "hi", null), new StringBuffer()));
        assertTrue(stub.messages().isEmpty());
    }

    @Test
    void gbkContentIsEncodedInGbk() throws Exception {
        register(USER, PASSWORD, 1);
        GlobalParams.getInstance().setMsgMtEncode(ContentEncodeEnum.GBK);
        assertEquals(0, new SmsSendConn(true).singleSend(message(USER, "13800000016", "国标编码", null), new StringBuffer()));
        // The stored value is compared with the GBK percent-encoding itself, since GatewayStub's
        // one UTF-8 form decode leaves that layer in place.
        assertEquals(URLEncoder.encode("国标编码", "GBK"), stub.messages().get(0).content);
    }

    @Test
    void sm4ContentDecryptsToTheTextSent() throws Exception {
        register(USER, PASSWORD, 1);
        SmsSendConn conn = new SmsSendConn(true);
        GlobalParams params = GlobalParams.getInstance();
        params.setMtFixedKey(FIXED_KEY);
        // Each case gives the encryption mode, the key source and the JCE padding that undoes it.
        // Zero padding is decrypted with NoPadding, and the trailing NUL bytes are stripped before
        // comparing.
        Object[][] cases = { { ContentEncryptEnum.SM4_ECB_ZEROPADDING, SecretKeyEnum.SM3HASH_KEY, "NoPadding" },
                { ContentEncryptEnum.SM4_ECB_PKCS7PADDING, SecretKeyEnum.FIXED_KEY, "PKCS7Padding" } };
        for (Object[] c : cases) {
            params.setMsgMtEncrypt((ContentEncryptEnum) c[0]);
            params.setMtKey((SecretKeyEnum) c[1]);
            Message message = message(USER, "13800000017", "国密加密的短信内容", null);
            assertEquals(0, conn.singleSend(message, new StringBuffer()));
            // With SM3HASH_KEY, the key is the first 32 hex digits (16 bytes) of SM3 over the
            // password plus the timestamp, which the send is expected to have set on the Message.
            String key = c[1] == SecretKeyEnum.FIXED_KEY ? FIXED_KEY : sm3(PASSWORD + message.getTimestamp()).substring(0, 32);
            Cipher cipher = Cipher.getInstance("SM4/ECB/" + c[2], new BouncyCastleProvider());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(key), "SM4"));
            // The last stored message belongs to the current case, and its content is hex
            // ciphertext.
            byte[] plain = cipher.doFinal(Hex.decode(stub.messages().get(stub.messages().size() - 1).content));
            assertEquals("国密加密的短信内容", new String(plain, "UTF-8").replace("\0", ""));
        }
    }

    @Test
    void encryptedUplinkIsDecrypted() throws Exception {
        GlobalParams.getInstance().setMsgMoEncrypt(ContentEncryptEnum.SM4_ECB_PKCS7PADDING);
        // The uplink key is derived like the MT key: SM3 of the password plus the timestamp passed
        // to decodeOrDecryptMsg, cut to 32 hex digits.
        String key = sm3(PASSWORD + "1212101010").substring(0, 32);
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(key), "SM4"));
        MO mo = new MO();
        mo.setContent(Hex.toHexString(cipher.doFinal("上行加密内容".getBytes("UTF-8"))));
        MO broken = new MO();
        // "00ff" is two bytes, not a whole 16-byte SM4 block, so it cannot decrypt. Its content is
        // expected to become null while the call still returns true and decrypts the other MO.
        broken.setContent("00ff");
        List<MO> mos = Arrays.asList(mo, broken);
        assertTrue(new SmsSendBiz().decodeOrDecryptMsg(PASSWORD, "1212101010", mos));
        assertEquals("上行加密内容", mo.getContent());
        assertNull(broken.getContent());
    }

    /**
     * Returns the SM3 digest of the UTF-8 text as 64 hex digits, the same form GatewayStub checks
     * pwd against.
     */
    private static String sm3(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return Hex.toHexString(hash);
    }
}
