// Stand-in for the app's server, in memory: one handler per path of the table in StandInServer.
package standin;

import standin.State.FileNode;
import standin.State.User;
import standin.StandInServer.Req;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;

/**
 * The server stand-in's handlers (test scope only), one per entry of StandInServer's path table.
 * Each answers with the JSON fields the app reads.
 */
class Routes {
    private final State s;
    /** Chunked qiniu uploads in progress: block context -> bytes. */
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();

    Routes(State s) { this.s = s; }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> userJson(User u) {
        return map("id", u.id, "name", u.name, "email", u.email, "avatar", u.avatar, "name_pinyin", u.namePinyin, "status", u.status);
    }

    /** The file fields FileRepository.parseFile, RecentLoader and SearchActivity read, as viewer sees them. */
    static Map<String, Object> fileJson(State s, FileNode f, User viewer) {
        boolean owner = viewer != null && viewer.id == f.ownerId;
        String preview = f.content.length() > 80 ? f.content.substring(0, 80) : f.content;
        return map("id", f.id, "guid", f.guid, "name", f.name, "type", f.type, "is_folder", f.folder() ? 1 : 0,
                "parent_id", viewer == null ? f.parentId : s.parentFor(viewer, f), "share_count", f.collaborators.size(),
                "user_id", f.ownerId, "created_at", f.createdAt, "updated_at", f.updatedAt, "preview", preview, "sort", f.sort,
                "is_delete", f.deleted ? 1 : 0, "privilege", map("del", owner, "move", owner),
                "starred", viewer != null && s.starred(viewer, f), "role", owner ? "owner" : "collaborator");
    }

    private static Map<String, Object> code(int code, Object data) { return map("code", code, "data", data); }

    private static Map<String, Object> fail(String field, String msg) {
        return code(1, map("error", 1, "errors", map(field, map("msg", msg))));
    }

    private static int num(String v, int dflt) {
        try { return Integer.parseInt(v); } catch (Exception e) { return dflt; }
    }

    private Map<String, Object> listing(Map<String, Object> folder, Collection<FileNode> children, User u) {
        List<FileNode> l = new ArrayList<>(children);
        l.sort(Comparator.comparingInt((FileNode f) -> f.sort).thenComparing(f -> f.id));
        List<Object> c = new ArrayList<>();
        for (FileNode f : l) c.add(fileJson(s, f, u));
        folder.put("children", c);
        return code(0, map("file", folder));
    }

    private FileNode visible(Req r, String guid) {
        FileNode f = s.file(guid);
        return s.canSee(r.user, f) ? f : null;
    }

    private static Map<String, Object> root() { return map("id", 0, "guid", "", "name", "", "type", 1, "parent_id", 0); }

    // ---- accounts ----

    private Map<String, Object> session(Req r, User u) {
        String t = s.signIn(u);
        r.cookies.add("rememberMeToken=" + t + "; Path=/");
        r.cookies.add("userId=" + u.id + "; Path=/");
        return map("rememberMeToken", t, "userId", u.id);
    }

    Object login(Req r) {
        String email = r.p("email"), password = r.p("password");
        if (email == null || email.isEmpty()) return fail("email", "请输入邮箱");
        User u = s.userByEmail(email);
        if (u == null) return fail("email", "该邮箱尚未注册");
        if (!u.password.equals(password)) return fail("password", "密码错误");
        if (u.disabled) return fail("email", "该账号已被停用");
        String union = r.p("union_id");
        if (union != null && !union.isEmpty()) u.unionId = union;
        Map<String, Object> d = userJson(u);
        d.put("error", 0);
        d.put("cookies", map("data", session(r, u)));
        return code(0, d);
    }

    Object register(Req r) {
        String name = r.p("name"), email = r.p("email"), password = r.p("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("email", "邮箱格式不正确");
        if (s.userByEmail(email) != null) return fail("email", "该邮箱已被注册");
        if (name == null || name.trim().isEmpty()) return fail("name", "请输入昵称");
        if (password == null || password.length() < 6 || password.length() > 20) return fail("password", "密码长度应为6 ~ 20位");
        User u = s.addUser(name, email, password);
        String union = r.p("union_id"), avatar = r.p("avatar");
        if (union != null && !union.isEmpty()) u.unionId = union;
        if (avatar != null && !avatar.isEmpty()) u.avatar = avatar;
        return code(0, map("error", 0, "rememberMeToken", session(r, u).get("rememberMeToken"), "userInfo", userJson(u)));
    }

    Object token(Req r) {
        String grant = r.p("grant_type");
        if ("refresh_token".equals(grant)) {
            Integer id = s.refreshTokens.get(String.valueOf(r.p("refresh_token")));
            if (id == null) return r.status(401, map("error", "invalid_grant", "error_description", "Refresh token not found"));
            return s.issueTokens(s.users.get(id));
        }
        User u = s.byRememberToken(r.p("user_id"), r.p("remember_me_token"));
        if (!"remember_me_token".equals(grant) || u == null) return r.status(400, map("error", "invalid_grant", "error_description", "Bad remember me token"));
        return s.issueTokens(u);
    }

    Object passwordReset(Req r) {
        String email = r.p("email");
        User u = email == null ? null : s.userByEmail(email);
        if (u == null) return fail("email", "该邮箱尚未注册");
        s.mails.add(new State.Mail(u.email, "reset_password"));
        return code(0, map("error", 0));
    }

    Object wechatLogin(Req r) {
        String union = r.p("union_id");
        User u = null;
        for (User x : s.users.values()) if (union != null && union.equals(x.unionId)) u = x;
        if (u == null || u.disabled) return code(1, map("success", false));
        return code(0, map("success", true, "rememberMeToken", session(r, u).get("rememberMeToken"), "userInfo", userJson(u)));
    }

    Object changeEmail(Req r) {
        String email = r.p("email");
        if (!r.user.password.equals(r.p("password"))) return fail("password", "密码错误");
        if (email == null || !email.contains("@")) return fail("email", "邮箱格式不正确");
        if (s.userByEmail(email) != null) return fail("email", "该邮箱已被注册");
        r.user.pendingEmail = email;
        s.mails.add(new State.Mail(email, "verify_email"));
        return code(0, map());
    }

    Object changePassword(Req r) {
        String pw = r.p("password");
        if (!r.user.password.equals(r.p("current_password"))) return fail("current_password", "密码错误");
        if (pw == null || pw.length() < 6 || pw.length() > 20) return fail("password", "密码长度应为6 ~ 20位");
        r.user.password = pw;
        return code(0, map("error", 0));
    }

    Object getNotificationSetting(Req r) { return code(0, map("comment", r.user.commentMail)); }

    Object setNotificationSetting(Req r) {
        String c = r.p("comment");
        if (!"on".equals(c) && !"off".equals(c)) return r.status(400, code(1, map("error", 1)));
        r.user.commentMail = c;
        return code(0, map("comment", c));
    }

    Object me(Req r) {
        User u = r.user;
        Map<String, Object> m = userJson(u);
        if (u.teamId != 0) m.put("team", map("id", u.teamId, "name", s.teams.get(u.teamId)));
        m.put("membership", map("accountType", u.accountType));
        return m;
    }

    Object logout(Req r) {
        s.rememberTokens.remove(r.cookie("rememberMeToken"));
        r.cookies.add("rememberMeToken=; Path=/; Max-Age=0");
        return code(0, map());
    }

    Object userEdit(Req r) {
        String name = r.p("name");
        if (name == null || name.trim().isEmpty() || name.length() > 40) return r.status(400, code(1, map("error", 1)));
        r.user.name = name;
        r.user.namePinyin = name.toLowerCase(Locale.ROOT);
        return code(0, userJson(r.user));
    }

    Object avatar(Req r) {
        String a = r.p("avatar");
        if (a == null || a.isEmpty()) return r.status(400, code(1, map("error", 1)));
        r.user.avatar = a;
        return code(0, userJson(r.user));
    }

    // ---- the WeChat sign-in service stand-in ----

    Object wechatToken(Req r) {
        // Only the code is checked, and each code works once; WeChat's access-token endpoint also
        // requires the app id and secret and rejects a request without them.
        String union = s.wechatCodes.remove(String.valueOf(r.p("code")));
        if (union == null) return map("errcode", 40029, "errmsg", "invalid code");
        return map("access_token", State.random(), "expires_in", 7200, "refresh_token", State.random(),
                "openid", "o" + union, "scope", "snsapi_userinfo", "unionid", union);
    }

    // ---- files ----

    Object folder(Req r) {
        String guid = r.group(0);
        if (guid.isEmpty()) {
            List<FileNode> l = new ArrayList<>();
            for (FileNode f : s.files.values())
                if (f.teamId == 0 && s.canSee(r.user, f) && s.parentFor(r.user, f) == 0) l.add(f);
            return listing(root(), l, r.user);
        }
        FileNode f = visible(r, guid);
        if (f == null) return map("code", 404, "message", "文件不存在或没有权限");
        if (!f.folder()) { s.open(r.user, f); return listing(fileJson(s, f, r.user), List.of(), r.user); }
        return listing(fileJson(s, f, r.user), children(r.user, f.id), r.user);
    }

    private List<FileNode> children(User u, int parentId) {
        List<FileNode> l = new ArrayList<>();
        for (FileNode c : s.files.values()) if (c.parentId == parentId && s.canSee(u, c)) l.add(c);
        return l;
    }

    Object favorites(Req r) {
        String guid = r.group(0).replace("/", "");
        FileNode folder = guid.isEmpty() ? null : visible(r, guid);
        if (folder != null) return listing(fileJson(s, folder, r.user), children(r.user, folder.id), r.user);
        List<FileNode> l = new ArrayList<>();
        for (int id : s.stars.getOrDefault(r.user.id, Set.of())) if (s.canSee(r.user, s.files.get(id))) l.add(s.files.get(id));
        return listing(root(), l, r.user);
    }

    Object recent(Req r) {
        List<Object> c = new ArrayList<>();
        List<Map.Entry<Integer, Long>> l = new ArrayList<>(s.recent.getOrDefault(r.user.id, new LinkedHashMap<>()).entrySet());
        Collections.reverse(l);
        for (Map.Entry<Integer, Long> e : l) {
            FileNode f = s.files.get(e.getKey());
            if (!s.canSee(r.user, f)) continue;
            Map<String, Object> m = fileJson(s, f, r.user);
            m.put("user", map("name", s.users.get(f.ownerId).name));
            m.put("updatedUser", map("name", s.users.get(f.updatedBy).name));
            m.put("lastUsedAt", State.date(e.getValue()));
            m.put("tags", s.starred(r.user, f) ? List.of("favorites") : List.of());
            c.add(m);
        }
        return code(0, map("file", map("children", c)));
    }

    Object teamFiles(Req r) {
        int team = num(r.group(0), -1);
        if (team != r.user.teamId || r.user.outsider || r.user.disabled) return map("code", 404, "message", "没有权限");
        List<FileNode> l = new ArrayList<>();
        for (FileNode f : s.files.values()) if (f.teamId == team && !f.deleted && (s.files.get(f.parentId) == null)) l.add(f);
        return listing(map("id", 0, "guid", "", "name", s.teams.get(team), "type", 1, "parent_id", 0), l, r.user);
    }

    Object create(Req r) {
        String name = r.p("name");
        int type = num(r.p("type"), 99), parentId = num(r.p("parent_id"), -1);
        FileNode parent = s.files.get(parentId);
        if (name == null || name.isEmpty() || type < -1 || type > 1) return map("code", 1, "message", "参数错误");
        if (parentId != 0 && (parent == null || !parent.folder() || !s.canSee(r.user, parent))) return map("code", 1, "message", "目标文件夹不存在");
        String team = r.p("team_id");
        int teamId = 0;
        if (team != null) for (Map.Entry<Integer, String> t : s.teams.entrySet()) if (team.equals(t.getValue()) || team.equals("" + t.getKey())) teamId = t.getKey();
        if (team != null && (teamId == 0 || teamId != r.user.teamId)) return map("code", 1, "message", "没有权限");
        FileNode f = s.addFile(r.user, parentId, name, type, teamId != 0 ? teamId : parent != null ? parent.teamId : 0);
        s.open(r.user, f);
        return code(0, fileJson(s, f, r.user));
    }

    Object copy(Req r) {
        FileNode f = visible(r, String.valueOf(r.p("guid")));
        if (f == null || f.folder()) return map("code", 1, "message", "无法复制");
        return code(0, fileJson(s, s.copy(r.user, f), r.user));
    }

    Object move(Req r) {
        FileNode f = visible(r, String.valueOf(r.p("from")));
        String to = String.valueOf(r.p("to"));
        FileNode dest = to.isEmpty() || to.equals("0") ? null : visible(r, to);
        if (f == null || f.ownerId != r.user.id) return map("code", 1, "message", "没有权限移动");
        if (dest == null && !(to.isEmpty() || to.equals("0"))) return map("code", 1, "message", "目标文件夹不存在");
        if (dest != null && !dest.folder()) return map("code", 1, "message", "目标不是文件夹");
        for (FileNode x = dest; x != null; x = s.files.get(x.parentId)) if (x.id == f.id) return map("code", 1, "message", "不能移动到自身之下");
        s.move(r.user, f, dest == null ? 0 : dest.id);
        return map("code", 0, "message", "");
    }

    Object updateFile(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return map("code", 404, "message", "文件不存在");
        if ("1".equals(r.p("is_delete"))) {
            if (f.ownerId != r.user.id) return map("code", 1, "message", "没有权限删除");
            s.delete(r.user, f);
        } else if (r.p("name") != null && !r.p("name").isEmpty()) {
            s.rename(r.user, f, r.p("name"));
        } else return map("code", 1, "message", "参数错误");
        return map("code", 0, "message", "");
    }

    Object isDelete(Req r) {
        FileNode f = s.file(String.valueOf(r.p("guid")));
        String msg = f == null || f.deleted ? "is_delete" : s.canSee(r.user, f) ? "ok" : "not_allowed_access";
        return code(0, map("msg", msg));
    }

    Object infos(Req r) {
        List<Object> l = new ArrayList<>();
        for (String g : String.valueOf(r.p("guids")).split(",")) {
            FileNode f = visible(r, g);
            if (f != null) l.add(fileJson(s, f, r.user));
        }
        return code(0, l);
    }

    Object search(Req r) {
        String k = String.valueOf(r.p("keyword")).toLowerCase(Locale.ROOT);
        // pages count from 0, as SearchActivity sends and reads them
        int page = Math.max(0, num(r.p("page"), 0)), size = 20;
        List<Object> hits = new ArrayList<>();
        for (FileNode f : s.files.values()) if (s.canSee(r.user, f) && f.name.toLowerCase(Locale.ROOT).contains(k)) hits.add(fileJson(s, f, r.user));
        List<Object> pageHits = hits.subList(Math.min(hits.size(), page * size), Math.min(hits.size(), (page + 1) * size));
        return code(0, map("results", pageHits, "page", page, "pageCount", (hits.size() + size - 1) / size, "pageSize", size));
    }

    Object export(Req r) {
        FileNode f = visible(r, String.valueOf(r.p("guid")));
        if (f == null || f.folder()) return map("code", 0, "message", "文件不存在");
        String html = "<html><body style=\"width:" + num(r.p("width"), 360) + "px\"><h1>" + esc(f.name) + "</h1><p>" + esc(f.content) + "</p></body></html>";
        return map("code", 1, "message", html);
    }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    Object star(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return r.status(404, map("error", "Not Found"));
        s.star(r.user, f, r.method.equals("PUT"));
        return r.status(204, null);
    }

    // ---- sharing ----

    Object shareCount(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return map("code", 404, "message", "文件不存在");
        return code(0, map("count", f.collaborators.size()));
    }

    Object shareList(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return map("code", 404, "message", "文件不存在");
        List<Object> current = new ArrayList<>(), grand = new ArrayList<>();
        Map<String, Object> owner = userJson(s.users.get(f.ownerId));
        owner.put("isOwner", true);
        current.add(owner);
        for (int id : f.collaborators) { Map<String, Object> c = userJson(s.users.get(id)); c.put("isOwner", false); current.add(c); }
        for (Set<Integer> ids : s.inherited(f)) {
            StringBuilder b = new StringBuilder();
            for (int id : ids) b.append(b.length() > 0 ? "," : "").append(id);
            grand.add(map("user_ids", b.toString()));
        }
        return code(0, map("current", current, "grand", grand));
    }

    Object shareDelete(Req r) {
        FileNode f = visible(r, String.valueOf(r.p("guid")));
        User u = s.users.get(num(r.p("user_id"), -1));
        if (f == null || u == null) return map("code", 1, "message", "参数错误");
        if (r.user.id != f.ownerId && r.user.id != u.id) return map("code", 1, "message", "没有权限");
        s.unshare(f, u);
        return map("code", 0, "message", "");
    }

    Object invite(Req r) {
        FileNode f = s.files.get(num(r.p("file_id"), -1));
        if (f == null) f = s.file(String.valueOf(r.p("file_id")));
        if (!s.canSee(r.user, f)) return code(1, map("success", false));
        for (String v : r.all("users")) {
            User u = s.users.get(num(v, -1));
            if (u == null) u = s.userByEmail(v);
            if (u != null) s.share(r.user, f, u);
            else if (v.contains("@")) s.mails.add(new State.Mail(v, "invite"));
            else return code(1, map("success", false));
        }
        return code(0, map("success", true));
    }

    Object contacts(Req r) {
        Map<String, Object> d = new LinkedHashMap<>();
        Set<Integer> ids = new LinkedHashSet<>(s.contacts.getOrDefault(r.user.id, Set.of()));
        if (r.user.teamId != 0) for (User u : s.users.values()) if (u.teamId == r.user.teamId && !u.disabled) ids.add(u.id);
        ids.remove(r.user.id);
        for (int id : ids) d.put(String.valueOf(id), userJson(s.users.get(id)));
        return code(0, d);
    }

    Object recentContacts(Req r) {
        List<Object> l = new ArrayList<>();
        for (int id : s.recentContacts.getOrDefault(r.user.id, new LinkedHashSet<>())) l.add(0, userJson(s.users.get(id)));
        return code(0, l);
    }

    Object getExternalLink(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return map("code", 404, "message", "文件不存在");
        return code(0, map("mode", f.mode, "link", "/s/" + f.guid));
    }

    Object setExternalLink(Req r) {
        FileNode f = visible(r, r.group(0));
        String mode = r.p("mode");
        if (f == null || f.ownerId != r.user.id) return r.status(403, map("code", 1, "message", "没有权限"));
        if (!List.of("private", "readonly", "editable").contains(mode)) return r.status(400, map("code", 1, "message", "参数错误"));
        f.mode = mode;
        return code(0, map("mode", f.mode, "link", "/s/" + f.guid));
    }

    Object inviteLink(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return map("code", 404, "message", "文件不存在");
        return code(0, map("link", r.base + "/invite/" + f.guid));
    }

    Object collaborators(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return r.status(404, map("error", "Not Found"));
        User owner = s.users.get(f.ownerId);
        List<Object> l = new ArrayList<>();
        l.add(member(owner, owner, true));
        for (int id : f.collaborators) l.add(member(s.users.get(id), owner, false));
        return l;
    }

    private Map<String, Object> member(User u, User owner, boolean creator) {
        Map<String, Object> m = userJson(u);
        m.put("isOutsider", u.outsider || owner.teamId == 0 || u.teamId != owner.teamId);
        m.put("team_role", u.teamRole);
        m.put("team_id", u.teamId);
        m.put("isCreator", creator);
        m.put("last_visit", u.lastVisit);
        return m;
    }

    Object removeCollaborator(Req r) {
        FileNode f = visible(r, r.group(0));
        User u = s.users.get(num(r.group(1), -1));
        if (f == null || u == null) return r.status(404, map("error", "Not Found"));
        if (f.ownerId != r.user.id && u.id != r.user.id) return r.status(403, map("error", "Forbidden"));
        s.unshare(f, u);
        return r.status(204, null);
    }

    Object teamMembers(Req r) {
        boolean disabled = "disabled".equals(r.p("roles[]"));
        return team(r, u -> !u.outsider && u.disabled == disabled);
    }

    Object teamOutsiders(Req r) { return team(r, u -> u.outsider && !u.disabled); }

    private Object team(Req r, java.util.function.Predicate<User> which) {
        List<Object> l = new ArrayList<>();
        if (r.user.teamId != 0) for (User u : s.users.values()) if (u.teamId == r.user.teamId && which.test(u)) l.add(member(u, r.user, false));
        return l;
    }

    // ---- comments, notifications ----

    Object comment(Req r) {
        FileNode f = visible(r, String.valueOf(r.p("target_guid")));
        String content = r.p("content"), sel = r.p("selection_guid");
        if (f == null || content == null || content.isEmpty() || sel == null) return r.status(400, map("code", 1, "message", "参数错误"));
        State.Comment c = s.comment(r.user, f, sel, String.valueOf(r.p("selection_title")), content);
        Map<String, Object> d = map("comment_guid", c.guid, "selection_guid", c.selectionGuid, "selection_title", c.selectionTitle,
                "target_guid", f.guid, "content", c.content, "created_at", c.createdAt, "is_delete", 0, "target_id", f.id,
                "target_type", 1, "user_id", r.user.id);
        d.putAll(map("name", r.user.name, "avatar", r.user.avatar));
        return code(0, d);
    }

    Object notifications(Req r) {
        boolean all = "true".equals(r.p("all"));
        List<Object> l = new ArrayList<>();
        for (State.Notification n : s.notificationsOf(r.user)) {
            if (!all && n.read) continue;
            FileNode f = s.files.get(n.fileId);
            User a = s.users.get(n.actorId);
            Map<String, Object> m = map("id", n.id, "user_id", n.actorId, "target_id", n.fileId, "target_type", n.targetType,
                    "created_at", n.createdAt, "updated_at", n.createdAt, "link", n.link, "msg", n.msg,
                    "file", map("name", f.name, "guid", f.guid, "type", f.type, "is_folder", f.folder() ? 1 : 0),
                    "user", map("avatar", a.avatar, "name", a.name));
            l.add(all ? map("is_read", n.read ? 1 : 0, "notification", m) : m);
        }
        return all ? code(0, map("notifications", l)) : code(0, l);
    }

    Object readNotification(Req r) {
        boolean all = r.group(0).equals("all");
        for (State.Notification n : s.notificationsOf(r.user)) if (all || String.valueOf(n.id).equals(r.group(0))) n.read = true;
        return code(0, map());
    }

    Object clientVersion(Req r) {
        return code(0, map("code", s.versionCode, "name", s.versionName, "description", s.versionDescription, "min_version", s.minVersion,
                "url", s.apk == null ? "" : r.base + "/download/" + s.apkName, "md5", s.apk == null ? "" : State.md5(s.apk)));
    }

    Object download(Req r) {
        if (s.apk == null || !r.group(0).equals(s.apkName)) return r.status(404, map("error", "Not Found"));
        return r.raw("application/vnd.android.package-archive", s.apk);
    }

    // ---- uploads: token forms, then the qiniu-style upload host ----

    Object uploadForms(Req r) throws Exception {
        List<?> names = StandInServer.JSON.readValue(r.body, List.class);
        List<Object> l = new ArrayList<>();
        for (Object n : names) {
            String name = String.valueOf(n), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            String key = ("avatar".equals(r.p("type")) ? "avatar/" : "images/") + State.random() + ext;
            l.add(map("key", key, "token", s.uploadToken(key)));
        }
        return code(0, l);
    }

    /** The answer of the upload host (X-Reqid marks it as one to qiniu's SDK); data.images is the link ImageUploader reads. */
    private Object stored(Req r, String key, byte[] bytes) {
        s.uploads.put(key, bytes);
        r.headers.add("X-Reqid", State.random());
        return map("key", key, "hash", State.md5(bytes), "data", map("images", s.uploadLink(key)));
    }

    private Object badToken(Req r) { r.headers.add("X-Reqid", State.random()); return r.status(401, map("error", "bad token")); }

    Object formUpload(Req r) {
        Map<String, byte[]> parts = r.multipart();
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        String key = s.uploadTokens.get(token);
        if (key == null || !parts.containsKey("file") || (parts.containsKey("key") && !key.equals(new String(parts.get("key"), StandardCharsets.UTF_8)))) return badToken(r);
        CRC32 crc = new CRC32();
        crc.update(parts.get("file"));
        if (parts.containsKey("crc32") && !new String(parts.get("crc32"), StandardCharsets.UTF_8).equals("" + crc.getValue())) {
            r.headers.add("X-Reqid", State.random());
            return r.status(406, map("error", "crc32 not match"));
        }
        return stored(r, key, parts.get("file"));
    }

    private String upToken(Req r) {
        String a = r.header("Authorization");
        return a != null && a.startsWith("UpToken ") ? a.substring(8) : "";
    }

    Object mkblk(Req r) {
        if (!s.uploadTokens.containsKey(upToken(r))) return badToken(r);
        String ctx = State.random();
        blocks.put(ctx, new ByteArrayOutputStream());
        return chunk(r, ctx);
    }

    Object bput(Req r) {
        if (!s.uploadTokens.containsKey(upToken(r)) || !blocks.containsKey(r.group(0))) return badToken(r);
        return chunk(r, r.group(0));
    }

    private Object chunk(Req r, String ctx) {
        ByteArrayOutputStream b = blocks.get(ctx);
        b.writeBytes(r.body);
        CRC32 crc = new CRC32();
        crc.update(r.body);
        r.headers.add("X-Reqid", State.random());
        // The same ctx is returned after every chunk of a block, while Qiniu returns a new ctx
        // after each chunk and expects mkfile to get the last ctx of each block. A client that
        // follows Qiniu's rule still works here, because the ctx never changes.
        return map("ctx", ctx, "checksum", State.md5(r.body), "crc32", crc.getValue(), "offset", b.size(), "host", r.base);
    }

    Object mkfile(Req r) {
        String key = s.uploadTokens.get(upToken(r));
        if (key == null) return badToken(r);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String ctx : new String(r.body, StandardCharsets.UTF_8).split(",")) {
            ByteArrayOutputStream b = blocks.remove(ctx);
            if (b == null) return badToken(r);
            all.writeBytes(b.toByteArray());
        }
        if (all.size() != num(r.group(0), -1)) return r.status(400, map("error", "size mismatch"));
        return stored(r, key, all.toByteArray());
    }

    Object uploaded(Req r) {
        byte[] b = s.uploads.get(r.group(0));
        return b == null ? r.status(404, map("error", "Not Found")) : r.raw(r.group(0).endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    // ---- web pages ----

    Object agreement(Req r) {
        return r.raw("text/html; charset=utf-8", page("服务条款", "<p>使用本服务即表示你同意本条款。</p>"));
    }

    /** The document page: the bridge queue the app reads and the window.cow calls it makes (see survey/document.md 3.2). */
    Object documentPage(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null || f.folder()) return r.status(404, map("code", 404, "message", "文件不存在"));
        s.open(r.user, f);
        String js = "<script>var q=[];window.WebViewJavascriptBridge={_fetchQueue:function(){var s=encodeURIComponent(JSON.stringify(q));q=[];return s;}};"
                + "function send(d){q.push({data:d});var i=document.createElement('iframe');i.style.display='none';i.src='wvjbscheme://__WVJB_QUEUE_MESSAGE__/'+Date.now();document.body.appendChild(i);}"
                + "var a={};['heading','font','list','startMention','hideMention','createMention','newComment','finishComment','activateComment','refreshSelection',"
                + "'insertImageLink','removeImageByGuid','setCellValue','ajaxResponse'].forEach(function(n){a[n]=function(){}});window.cow={iosToolbarActions:a};</script>";
        return r.raw("text/html; charset=utf-8", page(f.name, "<div contenteditable=\"true\">" + esc(f.content) + "</div>" + js));
    }

    Object historyPage(Req r) {
        FileNode f = visible(r, r.group(0));
        if (f == null) return r.status(404, map("code", 404, "message", "文件不存在"));
        return r.raw("text/html; charset=utf-8", page(f.name, "<p>" + esc(s.users.get(f.updatedBy).name) + " " + f.updatedAt + "</p>"));
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Default avatar: a solid square, one colour per user id. */
    Object avatarImage(Req r) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = new int[]{0x3F7FBF, 0xBF3F3F, 0x3FBF5F, 0xBF9F3F, 0x8F3FBF}[Math.floorMod(num(r.group(0), 0), 5)];
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return r.raw("image/png", out.toByteArray());
    }
}
