/*
 * Part of the stand-in for the game's server (the real one does not exist): the HTTP account
 * service the client's NetworkRequest calls (register cmd=r, login cmd=l, change password cmd=c).
 * It is reached as the client's HTTP proxy, so requests arrive with absolute URLs naming the
 * game's fixed addresses; it answers them itself and never connects anywhere.
 *
 * Reply (as NetworkRequest reads it): headers resultmsg (text, %XXXX = one UTF-16 unit),
 * SMSPRICE 1, PROVICE_NO_FOUND 0, MOBILE_NO_FOUND 0; body i16 N = 1 + 64 + 2L, u8 flag
 * (1 = success), 32 UTF-16BE chars token, L UTF-16BE chars server list "name,host,port,id".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class StubAccountService implements HttpHandler {
    /** A CMWAP client sends the same URL twice (probe, then the real GET); the repeat is replayed. */
    private static final long REPEAT_MS = 10000;

    private final StubWorld world;
    private final String serverList;
    private final HttpServer server;
    private String lastQuery;
    private long lastTime;
    private Reply lastReply;
    private int requests;

    private static final class Reply {
        final boolean ok;
        final String token;
        final String message;

        Reply(boolean ok, String token, String message) {
            this.ok = ok;
            this.token = token;
            this.message = message;
        }
    }

    private StubAccountService(StubWorld world, HttpServer server, String gameHost, int gamePort) {
        this.world = world;
        this.server = server;
        // "本机服务器" (this machine's server), host, port, server id 1
        this.serverList = "\u672c\u673a\u670d\u52a1\u5668," + gameHost + "," + gamePort + ",1";
    }

    public static StubAccountService start(StubWorld world, InetAddress bind, int port, String gameHost,
            int gamePort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, port), 16);
        StubAccountService service = new StubAccountService(world, http, gameHost, gamePort);
        http.createContext("/", service);
        http.start();
        return service;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many requests arrived (a test checks that the client sent none). */
    public synchronized int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            boolean wap = ex.getRequestHeaders().getFirst("X-Online-Host") != null;
            Reply reply;
            synchronized (this) {
                requests++;
                long now = System.currentTimeMillis();
                if (wap && query != null && query.equals(lastQuery) && now - lastTime < REPEAT_MS) {
                    reply = lastReply;
                    lastQuery = null;
                } else {
                    reply = answer(parse(query));
                    lastQuery = wap ? query : null;
                    lastReply = reply;
                }
                lastTime = now;
            }
            System.out.println("[stand-in http] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + (wap ? " (cmwap)" : "") + " -> " + (reply.ok ? "ok" : "failed"));
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    /** Builds the answer to usr/pwd/cmd(/topd) from the account state. */
    private Reply answer(Map<String, String> q) {
        String user = q.get("usr");
        String pwd = q.get("pwd");
        String cmd = q.get("cmd");
        if (user == null || pwd == null || cmd == null || user.length() == 0) {
            return new Reply(false, null, "\u8bf7\u6c42\u53c2\u6570\u9519\u8bef"); // bad request
        }
        if (cmd.equals("r")) {
            if (!world.register(user, pwd)) {
                return new Reply(false, null, "\u8be5\u5e10\u53f7\u5df2\u88ab\u6ce8\u518c"); // account taken
            }
            String token = world.newToken(world.check(user, pwd));
            return new Reply(true, token, "\u6ce8\u518c\u6210\u529f\uff0c\u5e10\u53f7\uff1a" + user); // registered
        }
        if (cmd.equals("l")) {
            StubWorld.Account acc = world.check(user, pwd);
            if (acc == null) {
                return new Reply(false, null, "\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef"); // wrong account or password
            }
            return new Reply(true, world.newToken(acc), "\u767b\u5f55\u6210\u529f"); // logged in
        }
        if (cmd.equals("c")) {
            String newPwd = q.get("topd");
            if (newPwd == null || newPwd.length() == 0) {
                return new Reply(false, null, "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801"); // enter a new password
            }
            if (!world.changePassword(user, pwd, newPwd)) {
                return new Reply(false, null, "\u5e10\u53f7\u6216\u539f\u5bc6\u7801\u9519\u8bef"); // wrong account or old password
            }
            String token = world.newToken(world.check(user, newPwd));
            return new Reply(true, token, "\u5bc6\u7801\u4fee\u6539\u6210\u529f"); // password changed
        }
        return new Reply(false, null, "\u672a\u77e5\u64cd\u4f5c"); // unknown operation
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        // A failure still carries 32 token chars, so the client reads the body and shows resultmsg;
        // the server list is sent with every answer and only used after a successful login.
        String token = reply.ok ? reply.token : "00000000000000000000000000000000";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1 + 64 + 2 * serverList.length());
        out.writeByte(reply.ok ? 1 : 0);
        out.writeChars(token);
        out.writeChars(serverList);
        out.flush();
        byte[] body = bytes.toByteArray();
        ex.getResponseHeaders().set("resultmsg", escape(reply.message));
        ex.getResponseHeaders().set("SMSPRICE", "1");
        ex.getResponseHeaders().set("PROVICE_NO_FOUND", "0");
        ex.getResponseHeaders().set("MOBILE_NO_FOUND", "0");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Every character outside printable ASCII, and '%', becomes %XXXX (the client's decoding). */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7E || c == '%') {
                String hex = Integer.toHexString(c);
                sb.append('%');
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The client builds "url=HOST/judgeserver/judge?usr=U&pwd=P&cmd=l" with each value
     * percent-encoded (UTF-8), so the query is split on '&' and on the '?' inside the url value,
     * and %XX is undone in each value.
     */
    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        String[] parts = query.split("[&?]");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                map.put(parts[i].substring(0, eq), unescape(parts[i].substring(eq + 1)));
            }
        }
        return map;
    }

    private static String unescape(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            if (c < 0x80) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
