/*
 * Stand-in for the game's own account and billing server, which cannot be had here: one small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver). Tests start it and point LoginActivity's
 * URL fields at url(endpoint). It keeps accounts in memory, answers each endpoint the app posts to
 * (the last part of the path names it) in the shape the app reads, records every post, and serves
 * the item-kind pictures itself.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    /** One account: its login and the session it was last given. */
    public static class Account {
        public final long sid;
        public final String acc;
        public final String pwd;
        public final String gameId;
        public final int regular;
        public String token;
        public String pic = "";

        Account(long sid, String acc, String pwd, int regular) {
            this.sid = sid;
            this.acc = acc;
            this.pwd = pwd;
            this.gameId = String.format("%08d", 10000000 + sid);
            this.regular = regular;
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, List<String>> pointKinds = new HashMap<String, List<String>>();
    private final List<String[]> posts = new ArrayList<String[]>();

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GameServer start() throws IOException {
        return new GameServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String endpoint) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + endpoint;
    }

    /** An account with a password, as Quick_regist would make it. */
    public synchronized Account addAccount(String acc, String pwd) {
        Account account = new Account(accounts.size() + 1, acc, pwd, 0);
        accounts.add(account);
        return account;
    }

    /** The accounts it knows, oldest first. */
    public synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts);
    }

    /** The point kinds GetPointKind2 lists for an item; kinds of one name share one picture. */
    public synchronized void addPointKinds(String item, String... names) {
        List<String> kinds = new ArrayList<String>();
        for (String name : names) {
            kinds.add(name);
        }
        pointKinds.put(item, kinds);
    }

    /** The forms posted to an endpoint, oldest first. */
    public synchronized List<Map<String, String>> posts(String endpoint) {
        List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
        for (String[] post : posts) {
            if (post[0].equals(endpoint)) {
                forms.add(parse(post[1]));
            }
        }
        return forms;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/pic/")) {
                reply = png(endpoint.hashCode());
                type = "image/png";
            } else {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                reply = answer(endpoint, body).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
        } catch (Exception e) {
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, reply.length);
        }
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private synchronized JSONObject answer(String endpoint, String body) throws Exception {
        posts.add(new String[]{endpoint, body});
        Map<String, String> form = parse(body);
        Account account;
        switch (endpoint) {
            case "Quick_regist":
                long sid = accounts.size() + 1;
                account = new Account(sid, String.format("G%08d", 10000000 + sid), UUID.randomUUID().toString().substring(0, 8), 0);
                accounts.add(account);
                return login(account);
            case "Login":
                account = find(form.get("G_ACC"));
                if (account == null || !account.pwd.equals(form.get("G_PWD"))) {
                    return new JSONObject().put("Message", "帳號或密碼錯誤");
                }
                return login(account);
            case "Google_regist":
            case "Facebook_regist":
                account = find(form.get("G_ACC"));
                if (account == null) {
                    account = new Account(accounts.size() + 1, form.get("G_ACC"), "null", endpoint.startsWith("Google") ? 3 : 2);
                    accounts.add(account);
                }
                account.pic = form.containsKey("pic") ? form.get("pic") : "";
                return login(account);
            case "LoginAcceptToken":
                for (Account known : accounts) {
                    if (known.token.equals(form.get("G_AcceptToken"))) {
                        return login(known);
                    }
                }
                return new JSONObject().put("Message", "登入資訊已失效");
            case "GetPointKind2":
                List<String> kinds = pointKinds.get(form.get("G_ItemId"));
                if (kinds == null) {
                    return new JSONObject().put("Message", "沒有品項");
                }
                JSONArray data = new JSONArray();
                for (int i = 0; i < kinds.size(); i++) {
                    data.put(new JSONObject().put("G_Name", kinds.get(i)).put("G_PicUrl", url("pic/" + form.get("G_ItemId") + "_" + kinds.indexOf(kinds.get(i)) + ".png")));
                }
                return new JSONObject().put("result", new JSONObject().put("Code", 1).put("Message", "ok")).put("data", data);
            case "GetProfilePic":
                for (Account known : accounts) {
                    if (known.gameId.equals(form.get("GameId")) && known.pic.length() > 0) {
                        return new JSONObject().put("Code", 1).put("Message", known.pic);
                    }
                }
                return new JSONObject().put("Code", 0).put("Message", "no picture");
            default:
                return new JSONObject().put("Code", 1).put("Message", "ok");
        }
    }

    private Account find(String acc) {
        for (Account account : accounts) {
            if (account.acc.equals(acc)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject login(Account account) throws Exception {
        account.token = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("result", new JSONObject().put("Code", 1).put("Message", "ok"))
                .put("G_ACC", account.acc).put("G_PWD", account.pwd).put("G_GameId", account.gameId)
                .put("G_AcceptToken", account.token).put("G_SID", account.sid).put("G_Regular", account.regular);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                } catch (Exception e) {
                    form.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A 32x32 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
