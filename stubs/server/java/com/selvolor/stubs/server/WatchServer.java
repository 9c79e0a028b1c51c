/*
 * Stand-in for the app's backend, the "watch server" (@string/watch_server_host), which can't be
 * had: a small working server on 127.0.0.1 that computes each reply from in-memory state and the
 * request: accounts, verify codes (the SMS gateway is outside: codes are printed and kept, see
 * lastCode), tokens, devices and bindings, contacts, baby info, habits, favourites, the album
 * catalogue and search (data/catalogue.json), the device's play state, chat, STS credentials, and
 * push messages (kept per account with pushIndex, handed out by getOffline, see pushed). Devices
 * that exist are the registry data/devices.json; the device itself is not rebuilt: what the app
 * commands becomes its state. Objects: OssStore. Media: Media.
 * Reply: {"resultCode":0,"message":"…","data":{…},"access_token":"…"}; 3 = session expired,
 * 2 = bind request sent to the admin, 700 = app is up to date, 1 = any other refusal.
 */
package com.selvolor.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public class WatchServer {
    private static WatchServer current;
    private static final String EXPIRED = "登录已过期，请重新登录";

    private final List<HttpServer> http = new ArrayList<>();
    private final OssStore oss;
    private final Random random = new Random();
    private int port, ossPort;
    private final JSONObject catalogue = load("catalogue.json");
    private final Map<Long, JSONObject> albums = new LinkedHashMap<>(), songs = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> albumTypes = new LinkedHashMap<>();
    private final Map<Long, Integer> plays = new HashMap<>();
    private final Map<String, Integer> searched = new HashMap<>();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, List<Entry>> pushes = new HashMap<>();
    private final Map<String, JSONObject> sts = new HashMap<>();
    private long nextUid = 10001, nextContact = 90001, nextHabit = 1, lastMsgId;

    static final class Account {
        long uid;
        String phone, password, openid, picture = "";
    }

    /** A login; uid 0 is a verify-code session (register / reset password) holding phone, action, code. */
    static final class Session {
        String token, uuid, phone, action, code;
        long uid, at = System.currentTimeMillis();
        boolean alive = true, verified;
    }

    /** A contact of a device: a bound account (level 0 family, the admin too, or 1 friend) or a call-only number (level 2). */
    static final class Member {
        final long uid;
        final boolean account;
        int level, weight;
        String relation, number;

        Member(long uid, boolean account, int level, String relation, String number) {
            this.uid = uid;
            this.account = account;
            this.level = level;
            this.relation = relation;
            this.number = number;
        }
    }

    static final class Device {
        long uid, admin, habitTime;
        JSONObject seed, play;
        String name, picture, birthday, version;
        int gender;
        boolean online;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final Map<Long, Long> requests = new LinkedHashMap<>();
        final LinkedHashSet<Long> favs = new LinkedHashSet<>();
        final List<JSONObject> habits = new ArrayList<>();
    }

    /** One pushed message in an account's list; onlyToken: meant for that session alone ("logged in elsewhere"). */
    static final class Entry {
        int index;
        JSONObject data;
        String onlyToken;
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ start, stop, test hooks

    /** Watch server on port, OSS store on the next port (0: any free ports). */
    public static WatchServer start(int port) throws IOException {
        return start(port, port == 0 ? 0 : port + 1, null);
    }

    /** Watch server on port, OSS store on ossPort, objects under objectDir (null: a temp dir). */
    public static synchronized WatchServer start(int port, int ossPort, File objectDir) throws IOException {
        stop();
        current = new WatchServer(objectDir != null ? objectDir : Files.createTempDirectory("watch-oss").toFile());
        current.listen(port, ossPort);
        return current;
    }

    public static synchronized void stop() {
        if (current != null) for (HttpServer s : current.http) s.stop(0);
        current = null;
    }

    public static WatchServer get() {
        return current;
    }

    public int port() {
        return port;
    }

    /** The value for @string/watch_server_host, e.g. http://127.0.0.1:8080. */
    public String base() {
        return "http://127.0.0.1:" + port;
    }

    /** The OSS endpoint for the SDK; objects are at <endpoint>/watch-l310/<key>. */
    public String ossEndpoint() {
        return "http://localhost:" + ossPort;
    }

    /** Push messages sent to an account so far, oldest first: each the "data" object MsgManageService handles. */
    public static List<JSONObject> pushed(long uid) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (current) {
            for (Entry e : current.pushes.getOrDefault(uid, Collections.<Entry>emptyList()))
                out.add(JSON.parseObject(e.data.toJSONString()));
        }
        return out;
    }

    /** The last verify code "sent" to a phone, or null. */
    public static String lastCode(String phone) {
        synchronized (current) {
            return current.codes.get(phone);
        }
    }

    /** An account that registered earlier (phone, password); returns its uid. */
    public static long addAccount(String phone, String password) {
        synchronized (current) {
            Account a = current.newAccount(phone, null);
            a.password = password;
            return a.uid;
        }
    }

    /** The device (by MAC) comes online or goes offline; its accounts get push 2032. */
    public static void deviceOnline(String mac, boolean online) {
        synchronized (current) {
            Device d = current.byMac(mac);
            d.online = online;
            current.push(current.others(d, 0), d.uid, "2032", obj("status", online ? 1 : 0), null);
        }
    }

    /** Arguments: [port [ossPort [objectDir]]], defaults 8765, the next port, a temp dir. */
    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8765;
        WatchServer s = start(port, a.length > 1 ? Integer.parseInt(a[1]) : port + 1, a.length > 2 ? new File(a[2]) : null);
        System.out.println("[watch-server] API " + s.base() + ", OSS " + s.ossEndpoint() + "/<key>");
    }

    private WatchServer(File objectDir) {
        oss = new OssStore(objectDir, this);
        for (Object t : catalogue.getJSONArray("albumTypes")) {
            JSONObject type = (JSONObject) t;
            albumTypes.put(type.getInteger("type"), type);
            for (Object o : type.getJSONArray("albums")) {
                JSONObject al = ((JSONObject) o).fluentPut("type", type.getInteger("type"));
                albums.put(al.getLong("albumUid"), al);
                for (Object s : al.getJSONArray("songs"))
                    songs.put(((JSONObject) s).getLong("songUid"), ((JSONObject) s).fluentPut("albumUid", al.getLong("albumUid")));
            }
        }
        JSONArray reg = load("devices.json").getJSONArray("list");
        for (int i = 0; i < reg.size(); i++) {
            Device d = new Device();
            d.uid = 5001 + i;
            d.seed = reg.getJSONObject(i);
            d.online = d.seed.getBooleanValue("online");
            d.version = d.seed.getString("version");
            reset(d);
            devices.put(d.uid, d);
        }
    }

    private void listen(int port, int ossPort) throws IOException {
        http.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        http.get(0).createContext("/", ex -> serve(ex, false));
        http.add(HttpServer.create(new InetSocketAddress("127.0.0.1", ossPort), 0));
        http.get(1).createContext("/", ex -> serve(ex, true));
        this.port = http.get(0).getAddress().getPort();
        this.ossPort = http.get(http.size() - 1).getAddress().getPort();
        for (HttpServer s : http) {
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "watch-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    /** Data file from: system property watch.data (a folder); stubs/server/data in or above the working folder. */
    private static JSONObject load(String name) {
        try {
            List<File> tries = new ArrayList<>();
            if (System.getProperty("watch.data") != null) tries.add(new File(System.getProperty("watch.data"), name));
            for (File f = new File("").getAbsoluteFile(); f != null; f = f.getParentFile()) tries.add(new File(f, "stubs/server/data/" + name));
            byte[] text = null;
            for (File f : tries) if (text == null && f.isFile()) text = Files.readAllBytes(f.toPath());
            if (text == null) throw new IOException("data file not found: " + name);
            Object o = JSON.parse(new String(text, StandardCharsets.UTF_8));
            return o instanceof JSONObject ? (JSONObject) o : obj("list", o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex, boolean ossHere) {
        try {
            String p = ex.getRequestURI().getPath();
            if (ossHere) oss.handle(ex);
            else if (p.startsWith("/api/") || p.startsWith("/app/api/")) {
                JSONObject reply = api(ex, p);
                System.out.println("[watch-server] " + p + " -> " + reply.getIntValue("resultCode") + " " + reply.getString("message"));
                send(ex, 200, "application/json;charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else media(ex, p);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Generated images and songs, the update package, and the page a shared link (album or album/song) opens. */
    private void media(HttpExchange ex, String p) throws IOException {
        String name = p.substring(p.lastIndexOf('/') + 1);
        JSONObject song = songs.get(parseLong(name.replace(".wav", "")));
        String[] ids = p.startsWith("/share/") ? p.substring(7).split("/") : new String[]{""};
        JSONObject al = albums.get(parseLong(ids[0]));
        if (p.startsWith("/media/img/") && name.endsWith(".png")) send(ex, 200, "image/png", Media.png(name, 96, 96));
        else if (p.startsWith("/media/audio/") && song != null) send(ex, 200, "audio/wav", Media.wav(song.getIntValue("duration")));
        else if (p.startsWith("/media/app/") && name.endsWith(".apk")) send(ex, 200, "application/vnd.android.package-archive", Media.apk(name));
        else if (al != null) {
            StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(al.getString("title"))
                    .append("</title></head><body><h1>").append(al.getString("title")).append("</h1><p>").append(al.getString("description"));
            for (Object o : al.getJSONArray("songs")) {
                JSONObject s = (JSONObject) o;
                if (ids.length < 2 || ids[1].equals(s.getString("songUid")))
                    h.append("<p>").append(s.getString("title")).append("<br><audio controls src=\"/media/audio/").append(s.getLong("songUid")).append(".wav\"></audio>");
            }
            send(ex, 200, "text/html;charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One API call: body JSON, or multipart (a file part plus text parts); query values join it as "?name". */
    private JSONObject api(HttpExchange ex, String path) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject body = new JSONObject();
        Object[] file = null;
        if (ct.startsWith("multipart/")) {
            for (Map.Entry<String, Object[]> e : Media.multipart(raw, ct).entrySet()) {
                if (e.getValue()[0] != null) file = e.getValue();
                else body.put(e.getKey(), new String((byte[]) e.getValue()[1], StandardCharsets.UTF_8));
            }
        } else if (raw.length > 0 && JSON.parse(new String(raw, StandardCharsets.UTF_8)) instanceof JSONObject)
            body = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            body.put("?" + p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        synchronized (this) {
            try {
                return route(path, body, token, file);
            } catch (Fail f) {
                return obj("resultCode", f.code, "message", f.getMessage(), "data", new JSONObject());
            }
        }
    }

    private static JSONObject ok(JSONObject data, String msg) {
        return obj("resultCode", 0, "message", msg, "data", data != null ? data : new JSONObject());
    }

    private static JSONObject ok(JSONObject data) {
        return ok(data, "成功");
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static void check(boolean ok, String msg) {
        if (!ok) throw new Fail(1, msg);
    }

    // ------------------------------------------------------------------ endpoints

    private JSONObject route(String path, JSONObject b, String token, Object[] file) throws IOException {
        switch (path) {
            case "/api/auth/sendVerifyCode": {
                String phone = b.getString("mobile"), action = b.getString("action");
                check(phone != null && phone.matches("1\\d{10}"), "手机号格式不正确");
                check(!"register".equals(action) || byPhone(phone) == null, "该手机号已注册");
                check(!"resetPW".equals(action) || byPhone(phone) != null, "该手机号未注册");
                Session s = newSession(0, null);
                s.phone = phone;
                s.action = action;
                s.code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, s.code);
                System.out.println("[watch-server] SMS to " + phone + ": 验证码 " + s.code);
                return ok(null, "验证码已发送").fluentPut("access_token", s.token);
            }
            case "/api/auth/verifyCode": {
                Session s = codeSession(token);
                check(System.currentTimeMillis() - s.at < 10 * 60_000, "验证码已过期，请重新获取");
                check(s.code.equals(b.getString("verifyCode")), "验证码错误");
                s.verified = true;
                return ok(null, "验证成功");
            }
            case "/api/auth/register":
            case "/api/auth/resetPW": {
                Session s = codeSession(token);
                boolean reg = path.endsWith("register");
                check(s.verified && (reg ? "register" : "resetPW").equals(s.action), "请先验证手机号");
                String pwd = b.getString("password");
                check(pwd != null && pwd.matches("[0-9A-Za-z]{6,16}"), "密码须为6-16位字母或数字");
                Account a = byPhone(s.phone);
                check(reg == (a == null), reg ? "该手机号已注册" : "该手机号未注册");
                if (reg) a = newAccount(s.phone, null);
                a.password = pwd;
                s.alive = false;
                JSONObject data = obj("customUid", a.uid, "bindDevList", devList(a.uid));
                return reg ? ok(data, "注册成功").fluentPut("access_token", login(a, b.getString("uuid"))) : ok(data, "密码已重置");
            }
            case "/api/auth/login": {
                Account a = byPhone(b.getString("mobile"));
                check(a != null && a.password.equals(b.getString("password")), "手机号或密码错误");
                return ok(obj("customUid", a.uid, "bindDevList", devList(a.uid)), "登录成功").fluentPut("access_token", login(a, b.getString("uuid")));
            }
            case "/api/auth/thirdLogin": {   // the platform's token can't be checked here (outside); the openid names the account
                String id = b.getString("platform") + ":" + b.getString("openid");
                check(b.getString("openid") != null && b.getString("platform") != null && b.getString("accessToken") != null, "参数错误");
                Account a = null;
                for (Account x : accounts.values()) if (id.equals(x.openid)) a = x;
                if (a == null) a = newAccount(null, id);
                return ok(obj("customUid", a.uid, "bindDevList", devList(a.uid)), "登录成功").fluentPut("access_token", login(a, b.getString("uuid")));
            }
            case "/api/auth/getOffline":
                return offline(token, b);
            case "/app/api/oss":   // the OSS upload callback: no session, the sender is the body's suid
                return chat(b, b.getLongValue("suid"), true);
        }
        Session s = sessions.get(token);
        if (s == null || !s.alive || s.uid == 0) {
            if (path.startsWith("/api/banner/") || path.equals("/api/album/typeList") || path.equals("/api/album/list") || path.equals("/api/version/appCheck"))
                return catalogue(path, b, 0);   // readable without an account
            throw new Fail(3, EXPIRED);
        }
        long uid = s.uid;
        Account me = accounts.get(uid);
        switch (path) {
            case "/api/auth/logout":
                s.alive = false;
                return ok(null, "已退出登录");
            case "/api/auth/setCustomPicture":
                check(file != null, "请选择图片");
                me.picture = store("head_" + uid, file);
                return ok(obj("costomPicture", me.picture), "头像已更新");
            case "/api/auth/getCustomPicture":
                return ok(obj("costomPicture", me.picture));
            case "/app/api/sts/get": {
                String ak = "STS." + Long.toHexString(random.nextLong()), tok = UUID.randomUUID().toString();
                long exp = System.currentTimeMillis() + 3600_000;
                sts.put(tok, obj("ak", ak, "exp", exp));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return ok(obj("ak", ak, "sk", Long.toHexString(random.nextLong()), "token", tok, "expiration", f.format(new Date(exp))));
            }
            case "/api/bind/getBindDev":
                return ok(obj("bindDevList", devList(uid)));
            case "/api/bind/bindDev":
                return bind(me, b);
            case "/app/api/message/send":
                return chat(b, uid, false);
        }
        if (path.startsWith("/api/habit/")) return habit(path, b, uid);
        if (path.startsWith("/api/album/") || path.startsWith("/api/banner/") || path.startsWith("/api/favorite/") || path.equals("/api/version/appCheck"))
            return catalogue(path, b, uid);
        return deviceCall(path, b, uid, device(b, uid), file);
    }

    /** Endpoints about one bound device (the body's deviceUid). */
    private JSONObject deviceCall(String path, JSONObject b, long uid, Device d, Object[] file) throws IOException {
        Set<Long> others = others(d, uid);
        switch (path) {
            case "/api/bind/unBindDev":
                if (d.admin == uid) {   // the admin leaves: the family circle is disbanded
                    push(others, d.uid, "220", obj("deviceName", d.name, "disbanded", 1), null);
                    reset(d);
                } else {
                    d.members.remove(uid);
                    push(others, d.uid, "2020", null, null);
                }
                return ok(null, "解绑成功");
            case "/api/bind/confirmBindDev":
            case "/api/bind/refuseBindDev": {
                admin(d, uid);
                long who = b.getLongValue("customUid");
                check(d.requests.remove(who) != null, "绑定请求不存在或已处理");
                if (path.endsWith("refuseBindDev")) {
                    push(Collections.singleton(who), d.uid, "2001", obj("deviceName", d.name), null);
                    return ok(null, "已拒绝");
                }
                Account a = accounts.get(who);
                d.members.put(who, new Member(who, true, 0, "", a.phone == null ? "" : a.phone));
                push(Collections.singleton(who), d.uid, "2010", obj("deviceName", d.name, "devPicture", picture(d), "qrCode", d.seed.getString("qrCode")), null);
                push(others, d.uid, "2020", null, null);
                return ok(null, "已同意");
            }
            case "/api/bind/getContacts": {
                JSONArray list = new JSONArray();
                for (Member m : d.members.values())
                    list.add(obj("customUid", m.uid, "relation", m.relation, "number", m.number, "owner", m.uid == d.admin ? 1 : 0,
                            "level", m.level, "weight", m.weight, "picture", m.account ? accounts.get(m.uid).picture : ""));
                return ok(obj("contactList", list));
            }
            case "/app/api/bind/addCallContact": {
                admin(d, uid);
                String number = b.getString("number"), relation = b.getString("relation");
                check(number != null && !number.isEmpty() && relation != null && !relation.isEmpty(), "请填写身份和号码");
                int calls = 0;
                for (Member m : d.members.values()) {
                    check(!number.equals(m.number), "该号码已在家庭圈中");
                    if (m.level == 2) calls++;
                }
                check(calls < 50, "联系人已达上限");
                Member m = new Member(nextContact++, false, 2, relation, number);
                d.members.put(m.uid, m);
                push(others, d.uid, "205", null, null);
                return ok(obj("customUid", String.valueOf(m.uid)), "添加成功");
            }
            case "/api/bind/modifyContact": {   // the admin edits anyone; a member only their own row
                Member m = member(d, b, uid);
                String relation = b.getString("relation"), number = b.getString("number");
                int level = b.getIntValue("level");
                if (relation != null) {
                    check(!relation.isEmpty(), "身份不能为空");
                    m.relation = relation;
                }
                if (number != null) m.number = number;
                if (b.containsKey("level") && m.account && (level == 0 || level == 1) && d.admin == uid) m.level = level;
                push(others, d.uid, "205", null, null);
                return ok(null, "修改成功");
            }
            case "/app/api/bind/setPrimaryContact": {
                Member m = member(d, b, uid);
                for (Member x : d.members.values()) x.weight = x == m ? 1 : 0;
                push(others, d.uid, "205", null, null);
                return ok(null, "设置成功");
            }
            case "/api/bind/delContact": {
                admin(d, uid);
                Member m = member(d, b, uid);
                check(m.uid != d.admin, "不能删除管理员");
                d.members.remove(m.uid);
                others.remove(m.uid);
                if (m.account) push(Collections.singleton(m.uid), d.uid, "220", obj("deviceName", d.name, "disbanded", 0), null);
                push(others, d.uid, m.account ? "2020" : "205", null, null);
                return ok(null, "删除成功");
            }
            case "/api/bind/transferAdmin": {
                admin(d, uid);
                Member m = member(d, b, uid);
                check(m.account && m.uid != uid, "只能转让给已绑定的家庭成员");
                d.admin = m.uid;
                m.level = 0;
                push(others, d.uid, "2020", null, null);
                return ok(null, "转让成功");
            }
            case "/api/bind/getBabyInfo":
                return ok(deviceJson(d, uid));
            case "/api/bind/setBabyInfo": {   // name, gender, birthday: the admin only; relation: each member their own
                String name = b.getString("deviceName"), birthday = b.getString("birthday"), relation = b.getString("relation");
                check(d.admin == uid || (name == null && birthday == null && !b.containsKey("gender")), "只有管理员可以修改宝贝资料");
                check(name == null || (!name.trim().isEmpty() && name.length() <= 20), "名字不能为空且不超过20个字");
                check(birthday == null || birthday.isEmpty() || birthday.matches("\\d{8}"), "生日格式不正确");
                check(birthday == null || birthday.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) <= 0, "生日不能晚于今天");
                check(relation == null || !relation.isEmpty(), "请选择您与宝贝的关系");
                for (Member m : d.members.values())
                    check(relation == null || m.uid == uid || !m.account || !relation.equals(m.relation), "该身份已被其他成员使用");
                if (name != null) d.name = name.trim();
                if (b.containsKey("gender")) d.gender = b.getIntValue("gender");
                if (birthday != null) d.birthday = birthday;
                if (relation != null) {
                    d.members.get(uid).relation = relation;
                    push(others, d.uid, "205", null, null);
                }
                return ok(deviceJson(d, uid), "保存成功");
            }
            case "/api/bind/setDevicePicture":
                admin(d, uid);
                check(file != null, "请选择图片");
                d.picture = store("dev_" + d.uid, file);
                return ok(obj("devPicture", d.picture), "头像已更新");
            case "/api/device/getStatus":
                return ok(obj("deviceStatus", d.online ? 1 : 0));
            case "/api/device/uploadLog":
                check(d.online, "设备不在线，无法上传日志");
                return ok(null, "已通知设备上传日志");
            case "/api/version/deviceCheck": {
                String latest = catalogue.getString("firmware");
                return ok(obj("deviceUpdateInfo", obj("deviceHasNewVersion", latest.equals(d.version) ? 0 : 1, "version", latest, "currentVersion", d.version)));
            }
            case "/api/version/deviceUpdate":
                check(d.online, "设备不在线");
                check(!catalogue.getString("firmware").equals(d.version), "已是最新版本");
                d.version = catalogue.getString("firmware");   // the device updates itself
                return ok(null, "设备开始升级");
            case "/api/chat/sendToDevice": {
                check(file != null, "语音文件为空");
                String url = store("voice_" + d.uid, file);
                push(others, d.uid, "102", obj("suid", uid, "type", 1, "value", url, "duration", b.getLongValue("duration"), "suidT", 1), uid);
                return ok(obj("url", url), "发送成功");
            }
        }
        throw new Fail(1, "接口不存在: " + path);
    }

    // ---- accounts, sessions, push

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) if (phone != null && phone.equals(a.phone)) return a;
        return null;
    }

    private Account newAccount(String phone, String openid) {
        Account a = new Account();
        a.uid = nextUid++;
        a.phone = phone;
        a.openid = openid;
        accounts.put(a.uid, a);
        return a;
    }

    private Session newSession(long uid, String uuid) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.uid = uid;
        s.uuid = uuid;
        sessions.put(s.token, s);
        return s;
    }

    private Session codeSession(String token) {
        Session s = sessions.get(token);
        check(s != null && s.alive && s.uid == 0, "请先获取验证码");
        return s;
    }

    /** One live session per account: a login from another phone (uuid) ends the old one, which gets push 1000. */
    private String login(Account a, String uuid) {
        for (Session old : sessions.values())
            if (old.uid == a.uid && old.alive) {
                old.alive = false;
                if (!Objects.equals(old.uuid, uuid)) push(Collections.singleton(a.uid), 0, "1000", obj("uuid", uuid), old.token);
            }
        return newSession(a.uid, uuid).token;
    }

    /** getOffline?number=<last pushIndex>&msgID=..&duration=..: the later messages for this session, or where the list stands. */
    private JSONObject offline(String token, JSONObject b) {
        Session s = sessions.get(token);
        if (s == null || s.uid == 0) throw new Fail(3, EXPIRED);
        int from = b.getIntValue("?number"), duration = b.getIntValue("?duration");
        JSONArray list = new JSONArray();
        List<Entry> all = pushes.getOrDefault(s.uid, Collections.<Entry>emptyList());
        for (Entry e : all)
            if (e.index > from && (e.onlyToken == null ? s.alive : e.onlyToken.equals(s.token))) list.add(e.data);
        JSONObject data = obj("duration", duration > 0 && duration <= 3600 ? duration : 120);
        if (!list.isEmpty()) return ok(data.fluentPut("messageList", list));
        return ok(data.fluentPut("pushIndex", all.size()).fluentPut("msgID", all.isEmpty() ? 0 : all.get(all.size() - 1).data.getLongValue("msg_id")));
    }

    /**
     * Push: one message, in the form MsgManageService reads, appended to each account's list with
     * that account's next pushIndex. suidOrToken: the chat sender (Long) or the one session it is for (String).
     */
    private void push(Collection<Long> to, long deviceUid, String action, JSONObject value, Object suidOrToken) {
        if (to.isEmpty()) return;
        JSONArray index = new JSONArray();
        JSONObject data = obj("index", index, "msg_id", msgId(), "pl", new JSONArray().fluentAdd(obj(action, value != null ? value : new JSONObject())));
        if (deviceUid > 0) data.put("deviceUid", deviceUid);
        if (suidOrToken instanceof Long) data.put("suid", suidOrToken);
        for (long uid : new ArrayList<>(to)) {
            List<Entry> list = pushes.computeIfAbsent(uid, k -> new ArrayList<>());
            Entry e = new Entry();
            e.index = list.size() + 1;
            e.data = data;
            e.onlyToken = suidOrToken instanceof String ? (String) suidOrToken : null;
            list.add(e);
            index.add(obj("accountUid", uid, "pushIndex", e.index));
        }
    }

    /** Unique, increasing message id in milliseconds (chat rows show it as their time). */
    private long msgId() {
        return lastMsgId = Math.max(System.currentTimeMillis(), lastMsgId + 1);
    }

    /** OSS write check: null when the STS token is valid and the request signs with its key, else the OSS error code. */
    synchronized String ossAuthError(String token, String authorization) {
        JSONObject t = token == null ? null : sts.get(token);
        if (t == null) return "InvalidAccessKeyId";
        if (t.getLongValue("exp") < System.currentTimeMillis()) return "SecurityTokenExpired";
        // Only the access-key prefix of the Authorization header is compared; the signature after
        // the colon is never recomputed from the secret key. Alibaba OSS, by contrast, recomputes
        // the HMAC signature and answers SignatureDoesNotMatch when it differs.
        return authorization != null && authorization.startsWith("OSS " + t.getString("ak") + ":") ? null : "SignatureDoesNotMatch";
    }

    /** Stores an upload in the bucket under a flat key and gives its public URL. */
    private String store(String prefix, Object[] file) throws IOException {
        String name = String.valueOf(file[0]);
        String key = prefix + "_" + msgId() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        oss.put(key, (byte[]) file[1]);
        return ossEndpoint() + "/" + key;
    }

    // ---- devices and members

    private Device byMac(String mac) {
        String m = mac == null ? "" : mac.replaceAll("[:\\-]", "").toLowerCase(Locale.ROOT);
        for (Device d : devices.values()) if (d.seed.getString("mac").equals(m)) return d;
        return null;
    }

    private Device device(JSONObject b, long uid) {
        Device d = devices.get(b.getLongValue("deviceUid"));
        check(d != null && d.members.containsKey(uid), "您未绑定该设备");
        return d;
    }

    /** The contact named by customUid; one other than the caller needs the caller to be admin. */
    private Member member(Device d, JSONObject b, long uid) {
        Member m = d.members.get(b.getLongValue("customUid"));
        check(m != null, "该成员不存在");
        if (m.uid != uid) admin(d, uid);
        return m;
    }

    private static void admin(Device d, long uid) {
        check(d.admin == uid, "只有管理员可以操作");
    }

    /** Bound accounts of the device other than uid. */
    private Set<Long> others(Device d, long uid) {
        Set<Long> s = new LinkedHashSet<>();
        for (Member m : d.members.values()) if (m.account && m.uid != uid) s.add(m.uid);
        return s;
    }

    /** Back to the registry's state: no admin, its friends only, the two fixed habits, nothing favourite or playing. */
    private void reset(Device d) {
        d.admin = 0;
        d.name = d.seed.getString("name");
        d.picture = null;
        d.birthday = "";
        d.gender = 1;
        d.members.clear();
        d.requests.clear();
        d.favs.clear();
        d.habits.clear();
        d.play = obj("status", 0, "mode", 2, "volume", 5);
        for (Object o : d.seed.getJSONArray("friends")) {
            JSONObject f = (JSONObject) o;
            Member m = new Member(nextContact++, false, 1, f.getString("relation"), f.getString("number"));
            d.members.put(m.uid, m);
        }
        d.habits.add(newHabit("晨间好习惯", 7, 0, 31, albumTypes.get(1).getJSONArray("albums").getJSONObject(0), 1));
        d.habits.add(newHabit("晚间好习惯", 20, 30, 127, albumTypes.get(2).getJSONArray("albums").getJSONObject(0), 2));
        d.habitTime = msgId();
    }

    private String picture(Device d) {
        return d.picture != null ? d.picture : img(d.seed.getString("picture"));
    }

    /** Bind by MAC (or SN): the first binder becomes the admin; a later one's request goes to the admin (push 2000) and waits (code 2). */
    private JSONObject bind(Account me, JSONObject b) {
        Device d = byMac(b.getString("mac"));
        for (Device x : devices.values()) if (d == null && x.seed.getString("sn").equals(b.getString("sn"))) d = x;
        check(d != null, "设备不存在，请确认设备二维码或网络");
        if (d.members.containsKey(me.uid)) return ok(obj("deviceUid", d.uid, "owner", d.admin == me.uid ? 1 : 0, "bindExist", 1), "您已绑定该设备");
        if (d.admin == 0) {
            d.members.put(me.uid, new Member(me.uid, true, 0, "", me.phone == null ? "" : me.phone));
            d.admin = me.uid;
            return ok(deviceJson(d, me.uid).fluentPut("bindExist", 0), "绑定成功");
        }
        d.requests.put(me.uid, System.currentTimeMillis());
        push(Collections.singleton(d.admin), d.uid, "2000", obj("customName", me.phone != null ? me.phone : "用户" + me.uid, "customUid", me.uid, "deviceName", d.name), null);
        throw new Fail(2, "已向管理员发送绑定请求，请等待管理员同意");
    }

    private JSONObject deviceJson(Device d, long uid) {
        Member m = d.members.get(uid);
        return obj("deviceUid", d.uid, "deviceName", d.name, "devPicture", picture(d), "birthday", d.birthday, "gender", d.gender,
                "relation", m == null ? "" : m.relation, "owner", d.admin == uid ? 1 : 0, "qrCode", d.seed.getString("qrCode"),
                "sn", d.seed.getString("sn"), "mac", d.seed.getString("mac"), "deviceGid", String.valueOf(d.uid), "deviceStatus", d.online ? 1 : 0);
    }

    private JSONArray devList(long uid) {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) if (d.members.containsKey(uid)) list.add(deviceJson(d, uid));
        return list;
    }

    // ---- catalogue, favourites, play

    private JSONObject catalogue(String path, JSONObject b, long uid) {
        Device d = devices.get(b.getLongValue("deviceUid"));
        if (d != null && !d.members.containsKey(uid)) d = null;
        String shareUrl = "http://127.0.0.1:" + port + "/share/";
        switch (path) {
            case "/api/banner/list": {
                JSONArray list = new JSONArray();
                for (Object o : catalogue.getJSONArray("bannerList"))
                    list.add(obj("icon", img(((JSONObject) o).getString("icon")), "url", shareUrl + ((JSONObject) o).getLong("albumUid")));
                return ok(obj("bannerList", list));
            }
            case "/api/album/typeList": {
                JSONArray list = new JSONArray();
                for (JSONObject t : albumTypes.values()) list.add(obj("title", t.getString("title"), "type", t.getInteger("type"), "albumList", albumList(t)));
                return ok(obj("albumTypeList", list));
            }
            case "/api/album/list": {
                JSONObject t = albumTypes.get(b.getIntValue("type"));
                check(t != null, "该分类不存在");
                return ok(obj("alarmTypeTitle", t.getString("title"), "albumList", albumList(t)));
            }
            case "/api/version/appCheck": {
                JSONObject app = catalogue.getJSONObject("app");
                if (app.getIntValue("appVersion") <= b.getIntValue("appVersion")) throw new Fail(700, "已是最新版本");
                return ok(obj("appUpdateInfo", obj("appVersion", app.getIntValue("appVersion"), "appVersionName", app.getString("appVersionName"),
                        "downloadUrl", "http://127.0.0.1:" + port + "/media/app/selvolor-" + app.getString("appVersionName") + ".apk")));
            }
        }
        if (uid == 0) throw new Fail(3, EXPIRED);
        switch (path) {
            case "/api/album/songList": {
                List<Long> ids = albumSongs(b.getLongValue("albumUid"), d);
                check(ids != null, "专辑不存在");
                boolean all = !ids.isEmpty() && d != null && d.favs.containsAll(ids);
                return ok(obj("songList", songList(ids, d), "FavoriteSongList", all ? 1 : 0, "musicUrl", shareUrl));
            }
            case "/api/album/search": {
                String key = String.valueOf(b.getString("keyword")).trim().toLowerCase(Locale.ROOT);
                check(b.getString("keyword") != null && !key.isEmpty(), "请输入搜索内容");
                searched.merge(key, 1, Integer::sum);
                JSONArray al = new JSONArray();
                List<Long> ids = new ArrayList<>();
                for (JSONObject a : albums.values())
                    if ((a.getString("title") + " " + a.getString("description")).toLowerCase(Locale.ROOT).contains(key)) al.add(albumJson(a));
                for (JSONObject s : songs.values()) if (s.getString("title").toLowerCase(Locale.ROOT).contains(key)) ids.add(s.getLong("songUid"));
                return ok(obj("albumList", al, "songList", songList(ids, d), "musicUrl", shareUrl));
            }
            case "/api/album/searchSuggest": {   // the most searched words, then the catalogue's hot words
                List<String> words = new ArrayList<>(searched.keySet());
                words.sort((x, y) -> searched.get(y) - searched.get(x));
                LinkedHashSet<String> out = new LinkedHashSet<>(words);
                for (Object w : catalogue.getJSONArray("hotWords")) out.add((String) w);
                return ok(obj("searchSuggestList", new ArrayList<>(out).subList(0, Math.min(10, out.size()))));
            }
        }
        check(d != null, "您未绑定该设备");
        switch (path) {
            case "/api/favorite/addSong":
            case "/api/favorite/deleteSong": {
                JSONArray ids = b.getJSONArray("songList");
                check(ids != null && !ids.isEmpty(), "请选择歌曲");
                for (int i = 0; i < ids.size(); i++) check(songs.containsKey(ids.getLong(i)), "歌曲不存在");
                for (int i = 0; i < ids.size(); i++) {
                    if (path.endsWith("addSong")) d.favs.add(ids.getLong(i));
                    else d.favs.remove(ids.getLong(i));
                }
                return ok(obj("songCount", d.favs.size()), path.endsWith("addSong") ? "收藏成功" : "已取消收藏");
            }
            case "/api/album/getPlayStatus":
                return ok(playState(d));
            case "/api/album/songPlay": {   // ?isFavourite=<the album the song was chosen from>
                check(d.online, "小P不在线");
                JSONObject s = songs.get(b.getLongValue("songUid"));
                check(s != null, "歌曲不存在");
                long albumUid = b.getLongValue("?isFavourite");
                List<Long> list = albumUid > 0 ? albumSongs(albumUid, d) : null;
                return playSong(d, s.getLong("songUid"), list != null && list.contains(s.getLong("songUid")) ? albumUid : s.getLongValue("albumUid"));
            }
            case "/api/album/songPlayCommand":
                check(d.online, "小P不在线");
                return command(d, String.valueOf(b.getString("command")));
        }
        throw new Fail(1, "接口不存在: " + path);
    }

    private String img(String name) {
        return "http://127.0.0.1:" + port + "/media/img/" + name;
    }

    private JSONArray albumList(JSONObject type) {
        JSONArray list = new JSONArray();
        for (Object a : type.getJSONArray("albums")) list.add(albumJson((JSONObject) a));
        return list;
    }

    private JSONObject albumJson(JSONObject a) {
        int playCount = 0, favs = 0;
        for (Object o : a.getJSONArray("songs")) {
            playCount += plays.getOrDefault(((JSONObject) o).getLong("songUid"), 0);
            favs += favCount(((JSONObject) o).getLongValue("songUid"));
        }
        return obj("albumUid", a.getLong("albumUid"), "title", a.getString("title"), "description", a.getString("description"), "icon", img(a.getString("icon")),
                "songCount", a.getJSONArray("songs").size(), "playCount", playCount, "favoriteCount", favs, "type", a.getInteger("type"));
    }

    /** Album 1: the device's favourites, newest first; 2: the ten most played songs; null for an unknown album. */
    private List<Long> albumSongs(long albumUid, Device d) {
        List<Long> ids = new ArrayList<>();
        if (albumUid == 1 && d != null) {
            ids.addAll(d.favs);
            Collections.reverse(ids);
        } else if (albumUid == 2) {
            ids.addAll(songs.keySet());
            ids.sort((x, y) -> plays.getOrDefault(y, 0) - plays.getOrDefault(x, 0));
            ids = new ArrayList<>(ids.subList(0, Math.min(10, ids.size())));
        } else if (albums.containsKey(albumUid)) {
            for (Object o : albums.get(albumUid).getJSONArray("songs")) ids.add(((JSONObject) o).getLong("songUid"));
        } else if (albumUid != 1) return null;
        return ids;
    }

    /** A habit's album: a catalogue album, or the favourites (1) or recommended (2) one. */
    private JSONObject habitAlbum(long albumUid, Device d) {
        if (albumUid > 2) return albumJson(albums.get(albumUid));
        return obj("albumUid", albumUid, "title", albumUid == 1 ? "我的收藏" : "推荐", "description", "", "icon", img(albumUid == 1 ? "collect.png" : "refer.png"),
                "songCount", albumSongs(albumUid, d).size(), "type", albumUid == 1 ? 99999 : 100000);
    }

    private int favCount(long songUid) {
        int n = 0;
        for (Device d : devices.values()) if (d.favs.contains(songUid)) n++;
        return n;
    }

    private JSONArray songList(List<Long> ids, Device d) {
        JSONArray list = new JSONArray();
        for (long id : ids) {
            JSONObject s = songs.get(id);
            list.add(obj("songUid", id, "albumUid", s.getLong("albumUid"), "title", s.getString("title"), "url", "http://127.0.0.1:" + port + "/media/audio/" + id + ".wav",
                    "duration", s.getIntValue("duration"), "playCount", plays.getOrDefault(id, 0), "favoriteCount", favCount(id), "favorite", d != null && d.favs.contains(id) ? 1 : 0));
        }
        return list;
    }

    /** What the device reports: status (0 stopped, 1 playing), mode (1 one song, 2 list, 3 random), and its song if any. */
    private JSONObject playState(Device d) {
        JSONObject p = obj("status", d.play.getIntValue("status"), "mode", d.play.getIntValue("mode"));
        if (d.play.containsKey("songUid")) p.fluentPut("songUid", d.play.getLong("songUid")).put("albumUid", d.play.getLong("albumUid"));
        return p;
    }

    private JSONObject playSong(Device d, long songUid, long albumUid) {
        d.play.fluentPut("status", 1).fluentPut("songUid", songUid).put("albumUid", albumUid);
        plays.merge(songUid, 1, Integer::sum);
        push(others(d, 0), d.uid, "2031", obj("status", 1, "songUid", songUid, "albumUid", albumUid), null);
        return ok(playState(d), "已推送到小P");
    }

    /** A play command; every account of the device gets what changed (push 2031). */
    private JSONObject command(Device d, String cmd) {
        JSONObject change = new JSONObject(true);
        if (cmd.matches("play|next|prev|last") && !d.play.containsKey("songUid")) change.fluentPut("status", 0).put("reason", "小P没有可播放的歌曲");
        else if (cmd.matches("next|prev|last")) {
            List<Long> list = albumSongs(d.play.getLongValue("albumUid"), d);
            long cur = d.play.getLongValue("songUid");
            int i = Math.max(0, list.indexOf(cur)), n = list.size(), mode = d.play.getIntValue("mode");
            return playSong(d, n == 0 || mode == 1 ? cur : list.get(mode == 3 ? random.nextInt(n) : (i + (cmd.equals("next") ? 1 : n - 1)) % n), d.play.getLongValue("albumUid"));
        } else if (cmd.equals("play") || cmd.equals("stop")) change.put("status", cmd.equals("play") ? 1 : 0);
        else if (cmd.endsWith("Volume")) change.put("volume", Math.max(0, Math.min(10, d.play.getIntValue("volume") + (cmd.equals("addVolume") ? 1 : -1))));
        else if (cmd.matches("mode[123]")) change.put("mode", cmd.charAt(4) - '0');
        else throw new Fail(1, "不支持的指令: " + cmd);
        if (!change.containsKey("reason")) d.play.putAll(change);
        push(others(d, 0), d.uid, "2031", change, null);
        return ok(playState(d), "指令已发送");
    }

    // ---- habits

    private JSONObject newHabit(String title, int hour, int minute, int days, JSONObject album, int fixed) {
        JSONArray ids = new JSONArray();
        for (Object o : album.getJSONArray("songs")) ids.add(((JSONObject) o).getString("songUid"));
        return obj("habitUid", nextHabit++, "title", title, "hour", hour, "minute", minute, "daysofweek", days, "playType", 1, "enable", 1,
                "albumUid", album.getLong("albumUid"), "songUidList", ids, "createAt", System.currentTimeMillis(), "fixed", fixed);
    }

    private JSONObject habit(String path, JSONObject b, long uid) {
        Device d = null;
        JSONObject h = null;
        if (path.equals("/api/habit/delete") || path.equals("/api/habit/update")) {   // delete names only the habit
            for (Device x : devices.values())
                for (JSONObject y : x.habits)
                    if (y.getLongValue("habitUid") == b.getLongValue("habitUid") && x.members.containsKey(uid)) {
                        d = x;
                        h = y;
                    }
            check(h != null, "好习惯不存在");
        } else d = device(b, uid);
        if (path.equals("/api/habit/list")) {   // an unchanged updateTime gets no list
            JSONObject data = obj("updateTime", d.habitTime);
            JSONArray list = new JSONArray();
            for (JSONObject x : d.habits) list.add(habitJson(d, x));
            return ok(b.getLong("updateTime") != null && b.getLongValue("updateTime") == d.habitTime ? data : data.fluentPut("habitList", list));
        }
        if (path.equals("/api/habit/delete")) {
            check(h.getIntValue("fixed") == 0, "晨间和晚间好习惯不能删除");
            d.habits.remove(h);
            d.habitTime = msgId();
            push(others(d, uid), d.uid, "2050", obj("habitUid", h.getLongValue("habitUid"), "relation", d.members.get(uid).relation), null);
            return ok(null, "删除成功");
        }
        String title = String.valueOf(b.getString("title")).trim();
        boolean fixed = h != null && h.getIntValue("fixed") != 0;   // the morning and evening habits keep their names
        check(fixed || (b.getString("title") != null && !title.isEmpty()), "请输入好习惯名字");
        check(fixed || (!title.equals("晨间好习惯") && !title.equals("晚间好习惯")), "该名字已被使用");
        int hour = b.getIntValue("hour"), minute = b.getIntValue("minute"), days = b.getIntValue("daysofweek");
        check(hour >= 0 && hour < 24 && minute >= 0 && minute < 60, "时间不正确");
        check(days > 0 && days < 128, "请至少选择一天");
        long albumUid = b.getLongValue("albumUid");
        check(albumUid == 1 || albumUid == 2 || albums.containsKey(albumUid), "请选择主题");
        JSONArray ids = new JSONArray(), in = b.getJSONArray("songList") == null ? new JSONArray() : b.getJSONArray("songList");
        for (int i = 0; i < in.size(); i++) {
            check(songs.containsKey(in.getLong(i)), "歌曲不存在");
            ids.add(String.valueOf(in.getLong(i)));
        }
        int enable = path.endsWith("add") ? 1 : b.getIntValue("enable");
        check(enable == 0 || !ids.isEmpty(), "请先选择歌曲");
        if (h == null) d.habits.add(h = obj("habitUid", nextHabit++, "createAt", System.currentTimeMillis(), "fixed", 0));
        if (!fixed) h.put("title", title);
        h.fluentPut("hour", hour).fluentPut("minute", minute).fluentPut("daysofweek", days).fluentPut("albumUid", albumUid)
                .fluentPut("songUidList", ids).fluentPut("enable", enable).put("playType", b.getIntValue("playType"));
        d.habitTime = msgId();
        push(others(d, uid), d.uid, "2040", null, null);
        return ok(obj("habitUid", h.getLongValue("habitUid"), "updateTime", d.habitTime), "保存成功");
    }

    private JSONObject habitJson(Device d, JSONObject h) {
        JSONObject album = habitAlbum(h.getLongValue("albumUid"), d), out = JSON.parseObject(h.toJSONString());
        out.remove("albumUid");
        out.remove("fixed");
        int listened = 0;   // the days since creation on which the habit was due (bit 0 = Monday)
        Calendar c = Calendar.getInstance();
        for (c.setTimeInMillis(h.getLongValue("createAt")); c.getTimeInMillis() <= System.currentTimeMillis(); c.add(Calendar.DAY_OF_MONTH, 1))
            listened += h.getIntValue("daysofweek") >> ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) & 1;
        return out.fluentPut("album", album).fluentPut("listenDays", listened)
                .fluentPut("smy", "《" + album.getString("title") + "》 " + h.getJSONArray("songUidList").size() + "首");
    }

    // ---- chat

    /** A message to the device's family group (message/send, or the OSS callback whose value is the stored object's key): push 102 to the other accounts. */
    private JSONObject chat(JSONObject b, long uid, boolean fromOss) {
        Device d = device(b, uid);
        JSONArray pl = b.getJSONArray("pl");
        check(pl != null && !pl.isEmpty(), "消息为空");
        for (Object o : pl) {
            JSONObject v = ((JSONObject) o).getJSONObject("102");
            if (v == null) continue;
            String value = new String(Base64.getDecoder().decode(v.getString("value")), StandardCharsets.UTF_8);
            int type = v.getIntValue("type");
            if (fromOss && type != 4 && type != 8) value = ossEndpoint() + "/" + value;
            push(others(d, uid), d.uid, "102", obj("suid", uid, "type", type, "value", value, "duration", v.getLongValue("duration"), "suidT", b.getIntValue("suid_t")), uid);
        }
        return ok(obj("msg_id", lastMsgId), "发送成功");
    }
}
