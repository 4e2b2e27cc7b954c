/*
 * A stand-in for the SMS gateway's HTTP API, which can't be had here; it is not the gateway.
 * It serves, on a loopback port, the calls that the library makes (single_send, batch_send,
 * multi_send, send_mixed, send_template, get_balance, get_rpt, get_mo under any request path),
 * keeps its accounts, messages, status reports and uplink messages in memory, and takes a
 * phone's reply by POST /mo with userid, mobile and content.
 *
 * Start: GatewayStub PORT USERID:PASSWORD:BALANCE [USERID:PASSWORD:BALANCE ...]
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public class GatewayStub {

    /** A message as the stand-in stored it: content as it was received. */
    public static class Stored {
        public final String userid;
        public final String mobile;
        public final String content;
        public final String custid;
        public final long msgid;

        Stored(String userid, String mobile, String content, String custid, long msgid) {
            this.userid = userid;
            this.mobile = mobile;
            this.content = content;
            this.custid = custid;
            this.msgid = msgid;
        }
    }

    private static class Account {
        String password;
        int balance;
        Deque<JsonObject> rpts = new ArrayDeque<JsonObject>();
        Deque<JsonObject> mos = new ArrayDeque<JsonObject>();
    }

    // the results the library's StaticValue gives for each refusal
    private static final int UNKNOWN_USER = -300003;
    private static final int WRONG_PASSWORD = -300004;
    private static final int MISSING_PARAMS = -300005;
    private static final int BALANCE_SHORT = -310007;

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<Stored> messages = new CopyOnWriteArrayList<Stored>();
    private long nextMsgid = 1;

    /** Starts on 127.0.0.1:port (0 takes a free port) with accounts given as USERID:PASSWORD:BALANCE. */
    public GatewayStub(int port, String... accountSpecs) throws IOException {
        for (String spec : accountSpecs) {
            String[] parts = spec.split(":");
            Account account = new Account();
            account.password = parts[1];
            account.balance = Integer.parseInt(parts[2]);
            accounts.put(parts[0].toUpperCase(), account);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Stored> messages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a phone's reply for get_mo; false when the account is unknown. */
    public synchronized boolean mo(String userid, String mobile, String content) throws IOException {
        Account account = accounts.get(userid.toUpperCase());
        if (account == null) {
            return false;
        }
        JsonObject mo = new JsonObject();
        mo.addProperty("msgid", nextMsgid++);
        mo.addProperty("mobile", mobile);
        mo.addProperty("content", URLEncoder.encode(content, "UTF-8"));
        account.mos.add(mo);
        System.out.println("stand-in queued uplink for " + userid + " from " + mobile + ": " + content);
        return true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            if ("/mo".equals(path)) {
                boolean queued = mo(params.get("userid"), params.get("mobile"), params.get("content"));
                reply.addProperty("result", queued ? 0 : UNKNOWN_USER);
            } else {
                answer(method, params, reply);
            }
        } catch (Exception e) {
            reply = new JsonObject();
            reply.addProperty("result", MISSING_PARAMS);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void answer(String method, Map<String, String> params, JsonObject reply) throws Exception {
        String userid = params.get("userid");
        Account account = accounts.get(userid.toUpperCase());
        if (account == null) {
            reply.addProperty("result", UNKNOWN_USER);
        } else if (!passwordMatches(userid, account.password, params.get("timestamp"), params.get("pwd"))) {
            reply.addProperty("result", WRONG_PASSWORD);
        } else if ("get_balance".equals(method)) {
            reply.addProperty("result", 0);
            reply.addProperty("chargetype", 0);
            reply.addProperty("balance", account.balance);
            reply.addProperty("money", String.format("%.2f", account.balance * 0.05));
        } else if ("get_rpt".equals(method)) {
            handOut(account.rpts, "rpts", params, reply);
        } else if ("get_mo".equals(method)) {
            handOut(account.mos, "mos", params, reply);
        } else {
            send(method, userid, account, params, reply);
        }
    }

    private void send(String method, String userid, Account account, Map<String, String> params, JsonObject reply)
            throws Exception {
        List<String[]> items = new ArrayList<String[]>(); // mobile, content, custid
        if ("multi_send".equals(method)) {
            for (JsonElement element : JsonParser.parseString(params.get("multimt")).getAsJsonArray()) {
                JsonObject mt = element.getAsJsonObject();
                items.add(new String[] { text(mt, "mobile"), text(mt, "content"), text(mt, "custid") });
            }
        } else {
            for (String mobile : params.get("mobile").split(",")) {
                items.add(new String[] { mobile, params.get("content"), params.get("custid") });
            }
        }
        if (items.size() > account.balance) {
            reply.addProperty("result", BALANCE_SHORT);
            return;
        }
        long msgid = nextMsgid++;
        for (String[] item : items) {
            account.balance--;
            messages.add(new Stored(userid, item[0], item[1], item[2], msgid));
            JsonObject rpt = new JsonObject();
            rpt.addProperty("msgid", msgid);
            rpt.addProperty("custid", item[2] == null ? "" : item[2]);
            rpt.addProperty("mobile", item[0]);
            rpt.addProperty("status", 0);
            rpt.addProperty("errcode", "DELIVRD");
            rpt.addProperty("errdesc", URLEncoder.encode("成功", "UTF-8"));
            account.rpts.add(rpt);
            System.out.println("stand-in stored " + method + " msgid " + msgid + " for " + userid + " to " + item[0]
                    + " custid " + item[2] + ": " + item[1]);
        }
        reply.addProperty("result", 0);
        reply.addProperty("msgid", msgid);
        reply.addProperty("custid", params.get("custid") == null ? "" : params.get("custid"));
    }

    private static void handOut(Deque<JsonObject> queue, String name, Map<String, String> params, JsonObject reply) {
        int retsize = params.get("retsize") == null ? queue.size() : Integer.parseInt(params.get("retsize"));
        reply.addProperty("result", 0);
        if (queue.isEmpty()) {
            reply.addProperty(name, "");
            return;
        }
        JsonArray list = new JsonArray();
        while (!queue.isEmpty() && list.size() < retsize) {
            list.add(queue.poll());
        }
        reply.add(name, list);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static boolean passwordMatches(String userid, String password, String timestamp, String pwd)
            throws Exception {
        if (pwd == null) {
            return false;
        }
        byte[] text = (userid + password + timestamp).getBytes("UTF-8");
        SM3Digest sm3 = new SM3Digest();
        sm3.update(text, 0, text.length);
        byte[] sm3Hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(sm3Hash, 0);
        return pwd.equals(password)
                || pwd.equalsIgnoreCase(Hex.toHexString(MessageDigest.getInstance("MD5").digest(text)))
                || pwd.equalsIgnoreCase(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text)))
                || pwd.equalsIgnoreCase(Hex.toHexString(sm3Hash));
    }

    /** Reads the URL-encoded form, or the raw "name=value&..." body whose values are not encoded. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean encoded = type != null && type.startsWith("application/x-www-form-urlencoded");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                params.put(pair.substring(0, eq), encoded ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]),
                java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("gateway stand-in listening on 127.0.0.1:" + stub.port());
    }
}
