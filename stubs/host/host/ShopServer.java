/*
 * Accepts one connection at a time on a daemon thread, reads a single HTTP request from it, and
 * answers through the synchronized handle, which ties requests together by the sid cookie: a GET
 * of /login.php creates the session and its token, a POST to /api/auth/login must echo that token
 * in both the _token field and the X-CSRF-Token header before the account is checked, and only a
 * logged-in session may poll. Item stamps and now come from a counter, not a clock, so after three
 * addItem calls a poll with since=2 returns only the third item and now 3.
 */
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the shop's web server, over HTTPS on 127.0.0.1:443 (the app always uses
 * https://host with no port). It keeps sessions by cookie, hands out a csrf-token on /login.php,
 * checks token, cookie and its one account on POST /api/auth/login, and answers
 * /api/notify/poll from the items handed to it. /dashboard/ and /logout.php are plain pages.
 */
public final class ShopServer {
    /** A session: its csrf token and whether it has logged in. */
    private static final class Session {
        final String token = UUID.randomUUID().toString().replace("-", "");
        boolean in;
    }

    /** One request as read off the socket; headers are kept by lower-case name. */
    private static final class Request {
        String method, path, query, body = "";
        final Map<String, String> headers = new HashMap<>();
        final List<String> outHeaders = new ArrayList<>();
    }

    private final ServerSocket server;
    private final String user, pass;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String[]> items = new ArrayList<>();
    private long clock;
    /** Paths of the requests received, in order, for checks. */
    public final List<String> requests = new ArrayList<>();
    /** When set, /login.php answers a page without a csrf-token, as a site that is not the shop's. */
    public volatile boolean plainSite;

    private ShopServer(String user, String pass) throws Exception {
        this.user = user;
        this.pass = pass;
        SSLContext ssl = trustOnThisHost();
        server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "shop-server");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line == null) continue;
                Request rq = new Request();
                String[] first = line.split(" ");
                rq.method = first[0];
                int q = first[1].indexOf('?');
                rq.path = q < 0 ? first[1] : first[1].substring(0, q);
                rq.query = q < 0 ? null : first[1].substring(q + 1);
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int c = line.indexOf(':');
                    rq.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
                }
                char[] body = new char[Integer.parseInt(rq.headers.getOrDefault("content-length", "0"))];
                int got = 0;
                for (int n = 0; got < body.length && n >= 0; got += n) n = in.read(body, got, body.length - got);
                rq.body = new String(body, 0, Math.min(got, body.length));
                handle(rq, s.getOutputStream());
            } catch (IOException e) {
                // a client that went away or a closed server; the loop condition decides
            }
        }
    }

    /** Starts the server with the one account it accepts. */
    public static ShopServer start(String user, String pass) throws Exception {
        return new ShopServer(user, pass);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The host's part: this JVM trusts the server's certificate (target/shop-server.p12, made by
     * the build) for 127.0.0.1. Returns the context the server also uses.
     */
    public static SSLContext trustOnThisHost() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("shop.keystore", "target/shop-server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }

    /** Adds a notification item (k, icon, title, body, to, urgent) that polls after now return. */
    public synchronized void addItem(String key, String icon, String title, String body, String to, int urgent) {
        items.add(new String[]{String.valueOf(++clock), key, icon, title, body, to, String.valueOf(urgent)});
    }

    /** Ends every session, as an expired login would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    private synchronized void handle(Request ex, OutputStream out) throws IOException {
        String path = ex.path;
        String query = ex.query;
        requests.add(ex.method + " " + path + (query == null ? "" : "?" + query));
        Session session = sessions.get(cookie(ex));
        switch (path) {
            case "/login.php": {
                if (plainSite) {
                    send(ex, out, 200, "text/html", "<html><body>another site</body></html>");
                    return;
                }
                if (session == null) {
                    String id = UUID.randomUUID().toString();
                    session = new Session();
                    sessions.put(id, session);
                    ex.outHeaders.add("Set-Cookie: sid=" + id + "; Path=/; Secure; HttpOnly");
                }
                send(ex, out, 200, "text/html", "<html><head><meta name=\"csrf-token\" content=\""
                        + session.token + "\"></head><body><form method=\"post\"></form></body></html>");
                return;
            }
            case "/api/auth/login": {
                Map<String, String> form = form(ex.body);
                if (!"POST".equals(ex.method) || session == null
                        || !session.token.equals(form.get("_token"))
                        || !session.token.equals(ex.headers.get("x-csrf-token"))) {
                    send(ex, out, 419, "application/json", "{\"ok\":false,\"msg\":\"انتهت صلاحية الصفحة\"}");
                } else if (user.equals(form.get("email")) && pass.equals(form.get("password"))) {
                    session.in = true;
                    send(ex, out, 200, "application/json", "{\"ok\":true,\"url\":\"/dashboard/\"}");
                } else {
                    send(ex, out, 422, "application/json", "{\"ok\":false,\"msg\":\"بيانات الدخول غير صحيحة\"}");
                }
                return;
            }
            case "/api/notify/poll": {
                if (session == null || !session.in) {
                    send(ex, out, 401, "application/json", "{\"ok\":false}");
                    return;
                }
                String since = form(query == null ? "" : query).get("since");
                long after = 0;
                try {
                    after = since == null ? 0 : Long.parseLong(since);
                } catch (NumberFormatException ignored) {
                }
                StringBuilder list = new StringBuilder();
                for (String[] it : items) {
                    if (Long.parseLong(it[0]) <= after) continue;
                    list.append(list.length() == 0 ? "" : ",").append("{\"k\":").append(quote(it[1]))
                            .append(",\"icon\":").append(quote(it[2])).append(",\"title\":").append(quote(it[3]))
                            .append(",\"body\":").append(quote(it[4])).append(",\"to\":").append(quote(it[5]))
                            .append(",\"urgent\":").append(it[6]).append('}');
                }
                send(ex, out, 200, "application/json", "{\"ok\":true,\"items\":[" + list + "],\"now\":\"" + clock + "\"}");
                return;
            }
            case "/logout.php":
                sessions.remove(cookie(ex));
                send(ex, out, 200, "text/html", "<html><body>logged out</body></html>");
                return;
            case "/dashboard/":
                if (session != null && session.in) {
                    send(ex, out, 200, "text/html", "<html><body>dashboard</body></html>");
                } else {
                    ex.outHeaders.add("Location: /login.php");
                    send(ex, out, 302, "text/html", "");
                }
                return;
            default:
                send(ex, out, 404, "text/html", "not found");
        }
    }

    private static String cookie(Request ex) {
        String c = ex.headers.get("cookie");
        if (c == null) return null;
        for (String part : c.split(";")) {
            String p = part.trim();
            if (p.startsWith("sid=")) return p.substring(4);
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(Request ex, OutputStream out, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code < 400 ? "OK" : "Error") + "\r\n");
        for (String h : ex.outHeaders) head.append(h).append("\r\n");
        head.append("Content-Type: ").append(type).append("; charset=utf-8\r\nContent-Length: ").append(b.length)
                .append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }
}
