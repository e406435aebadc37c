// Stand-in for the app's server, in memory: its data (accounts, files, shares, teams, comments, ...) and every change to it.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Stand-in for the document service's data (test scope only): accounts, tokens, files and folders,
 * stars, shares, team members, comments, notifications, uploads, client version, mails sent.
 * Every change goes through a method here, for the HTTP routes and for tests alike ("another
 * client" = a test calling a method with another actor); changes push the socket events the app
 * listens for to the users who see the file.
 */
public class State {
    public interface Pusher { void push(int userId, String event, Object payload); }

    public static class User {
        public int id, status = 1, teamId;
        public String name, email, password, avatar, namePinyin, teamRole = "member", lastVisit = "";
        public String unionId, accountType = "personal_free", commentMail = "on", pendingEmail;
        public boolean outsider, disabled;
    }

    public static class FileNode {
        public int id, type, parentId, ownerId, teamId, sort, updatedBy;
        public String guid, name, createdAt, updatedAt, mode = "private", content = "";
        public boolean deleted;
        public final Set<Integer> collaborators = new LinkedHashSet<>();
        public boolean folder() { return type == 1; }
    }

    public static class Notification {
        public int id, userId, actorId, fileId, targetType;
        public String msg, link, createdAt;
        public boolean read;
    }

    public static class Comment {
        public String guid, selectionGuid, selectionTitle, content, createdAt;
        public int fileId, userId;
    }

    public static class Mail { public final String to, kind; Mail(String to, String kind) { this.to = to; this.kind = kind; } }

    public static class Token { public final int userId; public long expiresAt; Token(int u, long e) { userId = u; expiresAt = e; } }

    public static final long ACCESS_TOKEN_SECONDS = 7200;

    final String base;
    volatile Pusher pusher = (u, e, p) -> { };
    private int nextId = 1;

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, String> teams = new LinkedHashMap<>();
    public final Map<Integer, FileNode> files = new LinkedHashMap<>();
    public final Map<Integer, Set<Integer>> stars = new HashMap<>();
    /** user -> file id -> last opened (ms), newest last. */
    public final Map<Integer, LinkedHashMap<Integer, Long>> recent = new HashMap<>();
    public final Map<Integer, LinkedHashSet<Integer>> recentContacts = new HashMap<>();
    public final Map<Integer, Set<Integer>> contacts = new HashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    public final Map<String, Integer> rememberTokens = new HashMap<>();
    public final Map<String, Token> accessTokens = new HashMap<>();
    public final Map<String, Integer> refreshTokens = new HashMap<>();
    /** WeChat sign-in stand-in: authorization code -> unionid (tests fill it; a code works once). */
    public final Map<String, String> wechatCodes = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** upload token -> key it was issued for. */
    public final Map<String, String> uploadTokens = new HashMap<>();
    /** user -> last UpdateSocketLocation payload the app emitted. */
    public final Map<Integer, Object> socketLocations = new HashMap<>();
    /** Client version offered by /smapi/client_versions/android; apk null = no update offered. */
    public int versionCode;
    public String versionName = "", versionDescription = "", minVersion = "", apkName = "acme.apk";
    public byte[] apk;

    State(String base) { this.base = base; }

    int nextId() { return nextId++; }

    static String now() { return date(System.currentTimeMillis()); }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String random() { return UUID.randomUUID().toString().replace("-", "").substring(0, 16); }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- accounts and tokens ----

    public synchronized User addUser(String name, String email, String password) {
        User u = new User();
        u.id = nextId();
        u.name = name;
        u.email = email;
        u.password = password;
        u.namePinyin = name.toLowerCase(Locale.ROOT);
        u.avatar = base + "/static/avatar/" + u.id + ".png";
        users.put(u.id, u);
        return u;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public synchronized int addTeam(String name) { int id = nextId(); teams.put(id, name); return id; }

    public synchronized void joinTeam(User u, int teamId, String role) { u.teamId = teamId; u.teamRole = role; u.accountType = "enterprise_standard"; }

    /** A new remember-me token (the web session), as a sign-in gives. */
    public synchronized String signIn(User u) {
        String t = random();
        rememberTokens.put(t, u.id);
        u.lastVisit = now();
        return t;
    }

    public synchronized User byRememberToken(String userId, String token) {
        Integer id = token == null ? null : rememberTokens.get(token);
        return id != null && String.valueOf(id).equals(userId) ? users.get(id) : null;
    }

    /** Access and refresh tokens for u, in the /oauth/token answer shape. */
    public synchronized Map<String, Object> issueTokens(User u) {
        String access = random(), refresh = random();
        accessTokens.put(access, new Token(u.id, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000));
        refreshTokens.put(refresh, u.id);
        return Routes.map("token_type", "bearer", "access_token", access, "refresh_token", refresh, "expires_in", ACCESS_TOKEN_SECONDS);
    }

    public synchronized User byAccessToken(String token) {
        Token t = token == null ? null : accessTokens.get(token);
        return t != null && t.expiresAt > System.currentTimeMillis() ? users.get(t.userId) : null;
    }

    /** Makes every access token expired, as time passing would. */
    public synchronized void expireAccessTokens() { for (Token t : accessTokens.values()) t.expiresAt = 0; }

    // ---- files ----

    public synchronized FileNode file(String guid) {
        for (FileNode f : files.values()) if (f.guid.equals(guid)) return f;
        return null;
    }

    public synchronized FileNode addFile(User owner, int parentId, String name, int type) {
        FileNode parent = files.get(parentId);
        return addFile(owner, parentId, name, type, parent != null ? parent.teamId : 0);
    }

    /** A new file or folder (type 1 folder, 0 doc, -1 sheet) under folder id parentId (0 = root), first in its folder. */
    public synchronized FileNode addFile(User owner, int parentId, String name, int type, int teamId) {
        FileNode f = new FileNode();
        f.id = nextId();
        f.guid = random();
        f.name = name;
        f.type = type;
        f.parentId = parentId;
        f.ownerId = owner.id;
        f.updatedBy = owner.id;
        f.teamId = teamId;
        int min = 0;
        for (FileNode s : files.values()) if (s.parentId == parentId && (parentId != 0 || s.ownerId == owner.id)) min = Math.min(min, s.sort);
        f.sort = min - 1;
        f.createdAt = f.updatedAt = now();
        files.put(f.id, f);
        for (int v : viewers(f)) push(v, "File", Routes.map("db_event", "create", "data", Routes.fileJson(this, f, users.get(v))));
        return f;
    }

    public synchronized void rename(User actor, FileNode f, String name) {
        f.name = name;
        touch(actor, f);
        pushUpdate(f, 0);
    }

    public synchronized void edit(User actor, FileNode f, String content) { f.content = content; touch(actor, f); pushUpdate(f, 0); }

    private void touch(User actor, FileNode f) { f.updatedAt = now(); f.updatedBy = actor.id; }

    public synchronized void delete(User actor, FileNode f) {
        Set<Integer> seen = viewers(f);
        f.deleted = true;
        touch(actor, f);
        for (int v : seen) pushFile(v, f, 1);
    }

    /** Moves f under folder id to (0 = root): the old place sees it go (is_delete 2), the new one sees it come. */
    public synchronized void move(User actor, FileNode f, int to) {
        Set<Integer> before = viewers(f);
        for (int v : before) pushFile(v, f, 2);
        f.parentId = to;
        FileNode parent = files.get(to);
        f.teamId = parent != null ? parent.teamId : 0;
        touch(actor, f);
        for (int v : viewers(f)) push(v, "File", Routes.map("db_event", "create", "data", Routes.fileJson(this, f, users.get(v))));
    }

    public synchronized FileNode copy(User actor, FileNode f) {
        FileNode c = addFile(actor, canSee(actor, files.get(f.parentId)) ? f.parentId : 0, f.name + " 副本", f.type);
        c.content = f.content;
        return c;
    }

    public synchronized void star(User u, FileNode f, boolean on) {
        Set<Integer> s = stars.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        if (on ? !s.add(f.id) : !s.remove(f.id)) return;
        push(u.id, "StarredFile", Routes.map("action", on ? "create" : "destroy", "data", Routes.map("fileId", f.id)));
        push(u.id, "TagFile", on ? Routes.map("db_event", "create", "data", Routes.map("file", Routes.map("id", f.id)))
                : Routes.map("db_event", "update", "data", Routes.map("file_id", f.id)));
    }

    public synchronized boolean starred(User u, FileNode f) { return stars.getOrDefault(u.id, Set.of()).contains(f.id); }

    public synchronized void open(User u, FileNode f) { LinkedHashMap<Integer, Long> r = recent.computeIfAbsent(u.id, k -> new LinkedHashMap<>()); r.remove(f.id); r.put(f.id, System.currentTimeMillis()); }

    /** Adds u as a collaborator of f, invited by actor: u gets the Share event and a notification. */
    public synchronized void share(User actor, FileNode f, User u) {
        if (u.id == f.ownerId || !f.collaborators.add(u.id)) return;
        contacts.computeIfAbsent(actor.id, k -> new LinkedHashSet<>()).add(u.id);
        contacts.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(actor.id);
        LinkedHashSet<Integer> rc = recentContacts.computeIfAbsent(actor.id, k -> new LinkedHashSet<>());
        rc.remove(u.id);
        rc.add(u.id);
        push(u.id, "Share", Routes.map("db_event", "create", "data", Routes.map("file", Routes.fileJson(this, f, u))));
        notify(u, actor, f, "邀请你协作", 1);
    }

    public synchronized void unshare(FileNode f, User u) {
        if (!f.collaborators.remove(u.id)) return;
        push(u.id, "Share", Routes.map("db_event", "update", "data", Routes.map("is_delete", 1, "file", Routes.fileJson(this, f, u))));
    }

    /** True when u may open f (not deleted, nor any folder above it): owner, collaborator of f or of a folder above it, or member of its team. */
    public synchronized boolean canSee(User u, FileNode f) {
        if (u == null || f == null) return false;
        boolean ok = f.teamId != 0 && f.teamId == u.teamId && !u.disabled && !u.outsider;
        for (FileNode x = f; x != null; x = files.get(x.parentId)) {
            if (x.deleted) return false;
            ok |= x.ownerId == u.id || x.collaborators.contains(u.id);
        }
        return ok;
    }

    /** Parent id as u sees it: 0 when u cannot see the parent (a file shared with u sits in u's root). */
    public synchronized int parentFor(User u, FileNode f) { return canSee(u, files.get(f.parentId)) ? f.parentId : 0; }

    /** Users who see f, for pushes. */
    public synchronized Set<Integer> viewers(FileNode f) {
        Set<Integer> s = new LinkedHashSet<>();
        for (User u : users.values()) if (canSee(u, f)) s.add(u.id);
        return s;
    }

    /** Collaborators who reach f through the folders above it, folder by folder. */
    public synchronized List<Set<Integer>> inherited(FileNode f) {
        List<Set<Integer>> l = new ArrayList<>();
        for (FileNode x = files.get(f.parentId); x != null; x = files.get(x.parentId)) if (!x.collaborators.isEmpty()) l.add(x.collaborators);
        return l;
    }

    private void pushUpdate(FileNode f, int isDelete) { for (int v : viewers(f)) pushFile(v, f, isDelete); }

    private void pushFile(int v, FileNode f, int isDelete) {
        Map<String, Object> data = Routes.fileJson(this, f, users.get(v));
        data.put("is_delete", isDelete);
        push(v, "File", Routes.map("db_event", "update", "data", data));
    }

    // ---- comments and notifications ----

    public synchronized Comment comment(User actor, FileNode f, String selectionGuid, String selectionTitle, String content) {
        Comment c = new Comment();
        c.guid = random();
        c.fileId = f.id;
        c.userId = actor.id;
        c.selectionGuid = selectionGuid;
        c.selectionTitle = selectionTitle;
        c.content = content;
        c.createdAt = now();
        comments.add(c);
        for (int v : viewers(f)) if (v != actor.id) notify(users.get(v), actor, f, "评论了", 2);
        return c;
    }

    /** A notification to u about f by actor; u gets a Notification_v2 push. */
    public synchronized Notification notify(User u, User actor, FileNode f, String msg, int targetType) {
        Notification n = new Notification();
        n.id = nextId();
        n.userId = u.id;
        n.actorId = actor.id;
        n.fileId = f.id;
        n.msg = msg;
        n.targetType = targetType;
        n.link = "/" + f.guid + "#" + (targetType == 2 ? "comment" : "invite");
        n.createdAt = now();
        notifications.add(n);
        if (!u.disabled) push(u.id, "Notification_v2", Routes.map("data", Routes.map("msg", msg, "file_name", f.name,
                "user", Routes.map("name", actor.name), "file_id", f.id, "link", n.link, "file", Routes.map("type", f.type))));
        return n;
    }

    public synchronized List<Notification> notificationsOf(User u) {
        List<Notification> l = new ArrayList<>();
        for (Notification n : notifications) if (n.userId == u.id) l.add(0, n);
        return l;
    }

    // ---- uploads ----

    /** An upload token for one key, in the form qiniu's SDK checks (3 parts, the last a base64url policy with scope and deadline). */
    public synchronized String uploadToken(String key) {
        String policy = "{\"scope\":\"standin:" + key + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The middle part is random here, not the HMAC-SHA1 signature of the encoded policy that a
        // real Qiniu token carries and Qiniu's servers check, so only the layout of the token
        // matches.
        String token = "standin:" + random() + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.put(token, key);
        return token;
    }

    public String uploadLink(String key) { return base + "/uploads/" + key; }

    private void push(int userId, String event, Object payload) { pusher.push(userId, event, payload); }
}
