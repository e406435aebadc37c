// Stand-in for the app's server (REST API, socket.io, uploads, web pages), in memory: serving the calls.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the document service (test scope only; the app holds no server): REST API, web
 * pages, the qiniu-style upload host, the WeChat sign-in token service and socket.io, all on one
 * port of 127.0.0.1, over the in-memory {@link State}.
 * <p>
 * Use: {@code StandInServer server = StandInServer.start();} (sets the system property
 * shimo.base.url to http://127.0.0.1:PORT), {@code server.state()} to seed and read, {@code server.stop()}.
 * <p>
 * One public port: a small TCP front reads each connection's request line and pipes /socket.io/
 * connections to netty-socketio (Engine.IO 3) and all others to the JDK HttpServer.
 */
public class StandInServer {
    /*
     * The path table: every call the app makes, as its "path|VERB" key ({x} = one path segment,
     * may be empty), who may call it and what answers it. Auth: WEB = remember-me cookies
     * rememberMeToken + userId (set by the sign-in answers); API = access_token in the query or form
     * body; NONE = anyone. A WEB call without a valid session answers {"code":1,"message":...}
     * (HTTP 200 on the /-/ listings and search, whose callers read code 1 as "log in"; 403
     * elsewhere). An API call without a valid access token answers 401 {"error":"Unauthorized"}.
     *
     * Paths the code lacks (AccountApi, qiniu host) are chosen here:
     *   AccountApi.login(email, password)            POST /login              email, password
     *     (BindAccountActivity posts the same with union_id, which binds that WeChat unionid)
     *   AccountApi.register(name, email, password)   POST /api/register       name, email, password (CreateAccountActivity adds union_id, avatar)
     *   AccountApi.loginWithRememberToken(id, token)
     *                                                POST /oauth/token        grant_type=remember_me_token, user_id, remember_me_token
     *   AccountApi.refreshAccessToken(refresh, access) POST /oauth/token      grant_type=refresh_token, refresh_token (access_token ignored)
     *     both answer {token_type, access_token, refresh_token, expires_in (seconds)}; an unknown
     *     refresh token answers 401 {"error":"invalid_grant","error_description":"Refresh token not found"};
     *     a refresh token stays valid after use (calls failing together each refresh with the same one)
     *   AccountApi.requestPasswordReset(email)
     *                                                POST /api/password/reset email
     *   AccountApi.bindWechat(unionid)               POST /api/wechat/login   union_id
     *   AccountApi.changeEmail(password, email)      POST /api/account/email  password, email
     *   AccountApi.changePassword(new, current)      POST /api/account/password  password (new), current_password
     *   AccountApi.fetchNotificationState()          GET  /api/notification_setting
     *   AccountApi.setCommentSubscription(on)        POST /api/notification_setting  comment=on|off
     *   AccountApi.getUserInfo()                     GET  /users/me?access_token=T
     *   CommentManager.buildCommentParams/buildReplyParams -> POST /api/comment/create:
     *                                                target_guid, selection_guid, selection_title, content
     *   Qiniu upload host: the base URL itself (Zone(ServiceAddress(base))): form POST / (token, key, file);
     *     chunked POST /mkblk/{size}, /bput/{ctx}/{offset}, /mkfile/{size}/mimeType/{b64}/key/{b64key}.
     *     qiniu 7.0.9 posts mkfile to the host without the port, so QiniuUploader makes the base its proxy too;
     *     an answer counts as qiniu's only with the header X-Reqid in that case (see pipe).
     *   WeChat token service: GET /sns/oauth2/access_token?appid&secret&code&grant_type (code -> unionid from State.wechatCodes)
     */
    private void table(Routes h) {
        // accounts
        on("/login|POST", NONE, h::login);
        on("/api/register|POST", NONE, h::register);
        on("/oauth/token|POST", NONE, h::token);
        on("/api/password/reset|POST", NONE, h::passwordReset);
        on("/api/wechat/login|POST", NONE, h::wechatLogin);
        on("/api/account/email|POST", WEB, h::changeEmail);
        on("/api/account/password|POST", WEB, h::changePassword);
        on("/api/notification_setting|GET", WEB, h::getNotificationSetting);
        on("/api/notification_setting|POST", WEB, h::setNotificationSetting);
        on("/users/me|GET", API, h::me);
        on("/logout|GET", WEB, h::logout);
        on("/user_edit|POST", WEB, h::userEdit);
        on("/api/avatar|POST", WEB, h::avatar);
        on("/sns/oauth2/access_token|GET", NONE, h::wechatToken);
        // files
        on("/-/recent/|GET", WEB, h::recent);
        on("/-/favorites{guid}|GET", WEB, h::favorites);
        on("/-/team/{teamId}/files|GET", WEB, h::teamFiles);
        on("/-/{guid}|GET", WEB, h::folder);
        on("/api/file/create|POST", WEB, h::create);
        on("/api/file/create_copy|POST", WEB, h::copy);
        on("/api/file/move|POST", WEB, h::move);
        on("/api/file/search|POST", WEB, h::search);
        on("/api/file/is_delete|GET", WEB, h::isDelete);
        on("/api/file/infos|GET", WEB, h::infos);
        on("/api/file/external_link/{guid}|GET", WEB, h::getExternalLink);
        on("/api/file/{guid}/invite_link|GET", WEB, h::inviteLink);
        on("/api/file/{guid}|POST", WEB, h::updateFile);                   // is_delete=1 | name
        on("/api/export|GET", WEB, h::export);
        on("/files/{guid}/star|PUT", API, h::star);
        on("/files/{guid}/star|DELETE", API, h::star);
        // sharing, contacts, team
        on("/api/share/recent_contact|GET", WEB, h::recentContacts);
        on("/api/share/delete|POST", WEB, h::shareDelete);
        on("/api/share/{guid}|GET", WEB, h::shareCount);                   // ?type='count'
        on("/api/share/{guid}|POST", WEB, h::shareList);
        on("/api/invite|POST", WEB, h::invite);                            // file_id, users | users[]
        on("/api/contacts|GET", WEB, h::contacts);
        on("/external_link/{guid}|POST", WEB, h::setExternalLink);         // mode
        on("/files/{guid}/collaborators|GET", API, h::collaborators);
        on("/files/{guid}/collaborators/{userId}|DELETE", API, h::removeCollaborator);
        on("/teams/mine/members|GET", API, h::teamMembers);                // [roles[]=disabled]
        on("/teams/mine/outsiders|GET", API, h::teamOutsiders);
        // comments, notifications, client version
        on("/api/comment/create|POST", WEB, h::comment);
        on("/api/v2/notification|GET", WEB, h::notifications);             // [all=true]
        on("/api/notification/{id}|GET", WEB, h::readNotification);        // id or "all"
        on("/smapi/client_versions/android|GET", NONE, h::clientVersion);
        on("/download/{name}|GET", NONE, h::download);
        // uploads
        on("/api/upload/forms|UPLOAD", WEB, h::uploadForms);               // [?type=avatar], body ["xx.jpg"]
        on("/|POST", NONE, h::formUpload);
        on("/mkblk/{size}|POST", NONE, h::mkblk);
        on("/bput/{ctx}/{offset}|POST", NONE, h::bput);
        on("/mkfile/{size}/mimeType/{mime}/key/{key}|POST", NONE, h::mkfile);
        on("/uploads/{dir}/{key}|GET", NONE, r -> h.uploaded(r.joinGroups()));
        // web pages
        on("/agreement|GET", NONE, h::agreement);
        on("/m/doc/{guid}|GET", WEB, h::documentPage);
        on("/m/spreadsheet/{guid}|GET", WEB, h::documentPage);
        on("/history/{guid}|GET", WEB, h::historyPage);
        on("/static/avatar/{id}.png|GET", NONE, h::avatarImage);
    }

    static final ObjectMapper JSON = new ObjectMapper();
    private static final int NONE = 0, WEB = 1, API = 2;

    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final int auth; final Handler handler;
        Route(String method, Pattern pattern, int auth, Handler handler) { this.method = method; this.pattern = pattern; this.auth = auth; this.handler = handler; }
    }

    private final List<Route> routes = new ArrayList<>();
    private final State state;
    private final String base;
    private static int lastPort;
    private final ServerSocket front;
    private final HttpServer http;
    private final SocketIOServer io;
    private final int ioPort;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });

    private void on(String key, int auth, Handler h) {
        String[] kv = key.split("\\|");
        StringBuilder rx = new StringBuilder();
        Matcher m = Pattern.compile("\\{[^}]+}").matcher(kv[0]);
        int at = 0;
        while (m.find()) { rx.append(Pattern.quote(kv[0].substring(at, m.start()))).append("([^/]*)"); at = m.end(); }
        rx.append(Pattern.quote(kv[0].substring(at)));
        if (!kv[0].endsWith("/")) rx.append("/?");
        routes.add(new Route(kv[1].equals("UPLOAD") ? "POST" : kv[1], Pattern.compile(rx.toString()), auth, h));
    }

    private StandInServer() throws IOException {
        // The app builds its upload manager once per process, so the port is kept while it is free.
        front = new ServerSocket();
        front.setReuseAddress(true);
        try { front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 50); }
        catch (IOException e) { front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50); }
        lastPort = front.getLocalPort();
        base = "http://127.0.0.1:" + front.getLocalPort();
        state = new State(base);
        table(new Routes(state));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { ioPort = probe.getLocalPort(); }
        io = socketServer();
        io.start();
        pool.execute(this::acceptLoop);
    }

    /** Starts a server on a free port of 127.0.0.1 and points the app at it (system property shimo.base.url). */
    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            System.setProperty("shimo.base.url", s.base);
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public State state() { return state; }

    public String baseUrl() { return base; }

    public void stop() {
        try { front.close(); } catch (IOException ignored) { }
        http.stop(0);
        Thread t = new Thread(io::stop, "standin-stop"); // netty's graceful shutdown takes seconds
        t.setDaemon(true);
        t.start();
        pool.shutdownNow();
        if (base.equals(System.getProperty("shimo.base.url"))) System.clearProperty("shimo.base.url");
    }

    // ---- HTTP ----

    /** One request as the handlers see it, and the answer they set. */
    static final class Req {
        final String method, path, base;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Headers requestHeaders, headers = new Headers();
        final List<String> cookies = new ArrayList<>();
        byte[] body;
        String[] groups = new String[0];
        State.User user;
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] raw;

        Req(HttpExchange ex, String base) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            this.base = base;
            requestHeaders = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(requestHeaders.getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parse(String q) {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        String p(String name) { List<String> l = params.get(name); return l == null ? null : l.get(0); }

        /** Values of name, name[] and name[i] (loopj sends arrays in these forms). */
        List<String> all(String name) {
            List<String> l = new ArrayList<>();
            params.forEach((k, v) -> { if (k.equals(name) || k.startsWith(name + "[")) l.addAll(v); });
            return l;
        }

        String group(int i) { return dec(groups[i]); }

        Req joinGroups() { groups = new String[]{String.join("/", groups)}; return this; }

        String header(String name) { return requestHeaders.getFirst(name); }

        String cookie(String name) {
            for (String h : requestHeaders.getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) {
                    int i = c.indexOf('=');
                    if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
                }
            return null;
        }

        Object status(int code, Object answer) { status = code; return answer; }

        Object raw(String type, byte[] bytes) { contentType = type; raw = bytes; return null; }

        /** Fields of a multipart/form-data body, by name. */
        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = String.valueOf(header("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0) return parts;
            byte[] sep = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int start = at + sep.length + 2, next = indexOf(body, sep, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (headEnd > 0 && n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                at = next;
            }
            return parts;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex, base);
            Object answer = dispatch(r);
            byte[] out = r.raw != null ? r.raw : answer == null ? null : JSON.writeValueAsBytes(answer);
            ex.getResponseHeaders().putAll(r.headers);
            for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            ex.getResponseHeaders().set("Content-Type", r.contentType);
            ex.sendResponseHeaders(r.status, out == null ? -1 : out.length);
            if (out != null) ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] out = JSON.writeValueAsBytes(Routes.map("code", 500, "message", String.valueOf(e)));
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!route.method.equals(r.method) || !m.matches()) continue;
            r.groups = new String[m.groupCount()];
            for (int i = 0; i < r.groups.length; i++) r.groups[i] = m.group(i + 1);
            synchronized (state) {
                if (route.auth == WEB) {
                    r.user = state.byRememberToken(r.cookie("userId"), r.cookie("rememberMeToken"));
                    if (r.user == null) return r.status(r.path.startsWith("/-/") || r.path.equals("/api/file/search") ? 200 : 403,
                            Routes.map("code", 1, "message", "请先登录"));
                } else if (route.auth == API) {
                    r.user = state.byAccessToken(r.p("access_token"));
                    if (r.user == null) return r.status(401, Routes.map("error", "Unauthorized"));
                }
                return route.handler.handle(r);
            }
        }
        return r.status(404, Routes.map("code", 404, "message", "Not Found"));
    }

    // ---- the front: one public port for HTTP and socket.io ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                pool.execute(() -> route(c));
            } catch (IOException e) {
                if (!front.isClosed()) e.printStackTrace();
            }
        }
    }

    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) { line.write(b); if (b == '\n') break; }
            boolean socketIo = line.toString(StandardCharsets.ISO_8859_1).contains(" /socket.io/");
            Socket up = new Socket(InetAddress.getLoopbackAddress(), socketIo ? ioPort : http.getAddress().getPort());
            up.getOutputStream().write(line.toByteArray());
            pool.execute(() -> pipe(up, client, !socketIo));
            pipe(client, up, false);
        } catch (IOException e) {
            close(client);
        }
    }

    private static final byte[] REQID = "\r\nX-reqid:".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Copies one direction. HttpServer writes header names as "X-reqid"; qiniu's SDK looks for "X-Reqid" exactly
     * (as its host sends it) and takes an answer without it for one from elsewhere, so HTTP answers get that case back.
     * (A header block comes in one write, so one read holds it.)
     */
    private static void pipe(Socket from, Socket to, boolean answers) {
        try {
            InputStream in = from.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; to.getOutputStream().write(buf, 0, n))
                for (int i = 0; answers && (i = Req.indexOf(buf, REQID, i)) >= 0 && i + REQID.length <= n; i++) buf[i + 4] = 'R';
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
        if (to.isOutputShutdown() && from.isOutputShutdown()) { close(from); close(to); }
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    // ---- socket.io ----

    private SocketIOServer socketServer() {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(ioPort);
        c.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        SocketIOServer server = new SocketIOServer(c);
        server.addConnectListener(client -> {
            State.User u = socketUser(client);
            if (u == null) {
                Packet p = new Packet(PacketType.MESSAGE);
                p.setSubType(PacketType.ERROR);
                p.setNsp("");
                p.setData("need_login");
                client.send(p);
            } else {
                client.set("userId", u.id);
                client.joinRoom("user:" + u.id);
            }
        });
        server.addEventListener("UpdateSocketLocation", Map.class, (client, data, ack) -> {
            Integer id = client.get("userId");
            if (id != null) synchronized (state) { state.socketLocations.put(id, data); }
        });
        state.pusher = (userId, event, payload) -> server.getRoomOperations("user:" + userId).sendEvent(event, payload);
        return server;
    }

    /** The user of the remember-me pair in the handshake query or Cookie header (SocketManager sends both). */
    private State.User socketUser(SocketIOClient client) {
        String id = client.getHandshakeData().getSingleUrlParam("userId"), token = client.getHandshakeData().getSingleUrlParam("rememberMeToken");
        String cookie = client.getHandshakeData().getHttpHeaders().get("Cookie");
        if ((id == null || token == null) && cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("userId")) id = kv[1];
                if (kv.length == 2 && kv[0].equals("rememberMeToken")) token = kv[1];
            }
        }
        synchronized (state) { return state.byRememberToken(id, token); }
    }
}
