/*
 * Stand-in for the course platform's API server (the maker's backend behind app.support.ApiUrls),
 * which can't be had. It serves every endpoint the app calls under /api, plus the files
 * the app fetches by URL, from stubs/server/data.json and state kept in memory.
 *
 * Payments: an order stays unpaid until a test calls markPaid(orderId); balances and card
 * balances start at zero and change only through addBalance / addCard (and the purchases they
 * pay for). Phone verify codes are printed on the console and readable through lastCode(phone).
 *
 * Plain Java 8 on com.sun.net.httpserver with Gson; no Android classes.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    static final String OK = "0000", EMPTY = "-601";
    /** Not logged in (-1014 is kept for ended sessions: the app drops the session it gets). */
    static final String NO_LOGIN = "-1";
    /** A session this server ended (logged out): the app drops it. */
    static final String EXPIRED = "-1014";
    /** Missing or unknown argument. */
    static final String BAD_ARG = "-2";
    /** Refused: not paid, wrong password, too little balance, already registered... */
    static final String REFUSED = "-3";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final long DAY = 24L * 3600 * 1000;

    final int port;
    HttpServer http;
    ExecutorService pool;
    final JsonObject data;
    final Map<String, JsonObject> courses = new LinkedHashMap<String, JsonObject>();
    final SecureRandom random = new SecureRandom();
    final byte[] placeholderPng = placeholderPng();

    // ---- state, guarded by this ----
    final Set<String> anonymous = new LinkedHashSet<String>();
    final Map<String, User> sessions = new HashMap<String, User>();
    final Set<String> ended = new HashSet<String>();
    final List<User> users = new ArrayList<User>();
    final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, User> qrConfirmed = new HashMap<String, User>();
    final Map<String, List<Barrage>> barrages = new HashMap<String, List<Barrage>>();
    final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
    final Map<String, Card> cards = new HashMap<String, Card>();
    final Map<String, Integer> hits = new HashMap<String, Integer>();
    int nextUserId = 1, nextOrderId = 1001, nextPostId = 1;

    static class User {
        int id;
        String username, phone = "", password, nick, deviceId;
        long money, card, vipEnd, regTime, lastLogin, watchTime;  // money in cents, times in ms, watchTime in s
        final LinkedList<String> favourites = new LinkedList<String>();
        final LinkedList<String> bought = new LinkedList<String>();
        final Map<String, Record> records = new LinkedHashMap<String, Record>();
        Record last;
    }

    static class Record {
        String tvid, vid;
        int position, duration;
        long time;
    }

    static class Order {
        int id, status = 1;
        User user;
        String kind, target, title, desc, picture, pay;  // kind: course, vip, charge
        long price, deduct, created;                       // cents
    }

    static class Card {
        String pwd;
        int amount;
        boolean used;
    }

    static class Barrage {
        int ts, postId;
        String content;
    }

    /** What a handler gets: parameters, session, user and the address to build URLs from. */
    static class Req {
        Map<String, String> p = new HashMap<String, String>();
        String sid, base;
        User user;

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int num(String key, int def) {
            try {
                return (int) Double.parseDouble(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public ApiServer(int port) {
        this.port = port;
        data = loadData();
        for (JsonElement e : data.getAsJsonArray("courses")) {
            courses.put(str(e.getAsJsonObject(), "tvid"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            User u = newUser(str(a, "phone"), str(a, "nick"));
            u.phone = u.username;
            u.password = str(a, "password");
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("barrages").entrySet()) {
            for (JsonElement b : e.getValue().getAsJsonArray()) {
                addBarrage(e.getKey(), b.getAsJsonObject().get("ts").getAsInt(), str(b.getAsJsonObject(), "content"));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8760);
        server.start();
        System.out.println("API server at http://127.0.0.1:" + server.port + "/api");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/api", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    // ---- hooks for tests (Java only; nothing over HTTP can do these) ----

    /** Marks an unpaid order paid and applies it (purchase, VIP time, top-up, balance deduction). */
    public synchronized boolean markPaid(int orderId) {
        Order o = orders.get(orderId);
        if (o == null || (o.status != 1 && o.status != 2)) {
            return false;
        }
        complete(o);
        return true;
    }

    /** Adds an unused top-up card worth amount yuan. */
    public synchronized void addCard(String no, String pwd, int amount) {
        Card c = new Card();
        c.pwd = pwd;
        c.amount = amount;
        cards.put(no, c);
    }

    /** Adds amount yuan to the balance of the account with this phone or username. */
    public synchronized boolean addBalance(String phone, double amount) {
        User u = findUser(phone);
        if (u == null) {
            return false;
        }
        u.money += Math.round(amount * 100);
        return true;
    }

    /** The last verify code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Serves update info for this version (named "version.0"); forceVersion 0 forces nothing. */
    public synchronized void publishUpdate(int version, int forceVersion) {
        JsonObject u = data.getAsJsonObject("update");
        u.addProperty("version", String.valueOf(version));
        u.addProperty("ver_name", version + ".0");
        u.addProperty("ver_force_version", forceVersion > 0 ? String.valueOf(forceVersion) : "");
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(4);  // strip "/api"
            if (path.startsWith("/file/")) {
                serveFile(ex, path.substring(6));
                return;
            }
            Req r = request(ex);
            Object out;
            synchronized (this) {
                String sid = r.get("PHPSESSID");
                r.sid = sid.isEmpty() || sid.equals("null") ? null : sid;
                r.user = r.sid == null ? null : sessions.get(r.sid);
                // A session this server ended answers -1014, which tells the app to drop it.
                out = ended.contains(r.sid) && !path.startsWith("/login") ? err(EXPIRED, "login expired") : route(path, r);
            }
            if (out instanceof URI) {
                ex.getResponseHeaders().set("Location", out.toString());
                send(ex, 302, "text/plain", new byte[0]);
            } else if (out instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) out);
            } else if (out instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else if (out == null) {
                send(ex, 404, "application/json; charset=utf-8", json(err(BAD_ARG, "no such address: " + path)));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json((JsonObject) out));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", json(err(BAD_ARG, "server error: " + e)));
        } finally {
            ex.close();
        }
    }

    Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(ex.getRequestBody(), body);
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), r.p);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/api/";
        return r;
    }

    static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // One reply per connection: the app's HTTP client at times failed on a reused pooled
        // connection ("Adapter is detached"), which made replies go missing.
        ex.getResponseHeaders().set("Connection", "close");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Files under /api/file/: any .png is the placeholder image, .apk and .mp4 small stand-ins. */
    void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] body;
        String type;
        if (name.endsWith(".png")) {
            body = placeholderPng;
            type = "image/png";
        } else if (name.endsWith(".apk")) {
            body = filler("PK\u0003\u0004 stand-in apk", 4096);
            type = "application/vnd.android.package-archive";
        } else if (name.endsWith(".mp4")) {
            body = filler("\u0000\u0000\u0000\u0018ftypmp42 stand-in video", 32768);
            type = "video/mp4";
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, type, body);
    }

    // ---- routing: one case per endpoint the app calls ----

    Object route(String path, Req r) throws Exception {
        User u = r.user;
        switch (path) {
            case "/session": {
                String sid = newId();
                anonymous.add(sid);
                return "\"" + sid + "\"";
            }
            case "/login/tv":
                return loginTv(r);
            case "/ad": {
                String url = str(data.getAsJsonObject("ad"), "url");
                return url.isEmpty() ? err(EMPTY, "no ad") : ok("data", obj("url", abs(r, url)));
            }
            case "/config":
                return ok("info", obj("andriod", obj("open_exercise", data.getAsJsonObject("config").get("open_exercise"))));
            case "/update": {
                JsonObject d = data.getAsJsonObject("update").deepCopy();
                d.addProperty("ver_path", abs(r, str(d, "ver_path")));
                return ok("data", d);
            }
            case "/apk":
                return new URI(r.base + "file/app.apk");
            case "/home/new": {
                JsonArray tiles = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("home_new")) {
                    JsonObject t = e.getAsJsonObject().deepCopy();
                    t.addProperty("image", abs(r, str(t, "image")));
                    if (!str(t, "live_url").isEmpty()) {
                        t.addProperty("live_url", abs(r, str(t, "live_url")));
                    }
                    tiles.add(t);
                }
                return ok("datas", tiles);
            }
            case "/home":
                return home(r);
            case "/recent":
                return recent(r);
            case "/forecast": {
                JsonArray list = new JsonArray();
                for (JsonObject c : courses.values()) {
                    if (num(c, "course_type") == 2) {
                        list.add(obj("cf_id", str(c, "tvid"), "cf_name", str(c, "name"), "cf_intro", str(c, "introduction"),
                                "cf_picture", abs(r, str(c, "picture")), "cf_teacher", str(c, "teacher_name"),
                                "cf_teacher_intro", str(c, "teacher_intro"),
                                "cf_time", str(c, "online_time"), "cf_count", str(c, "total_episode"), "cf_people", watchers(c)));
                    }
                }
                return list.size() == 0 ? err(EMPTY, "no forecast") : ok("courses", list);
            }
            case "/types": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("categories")) {
                    JsonObject t = e.getAsJsonObject().deepCopy();
                    t.add("children", new JsonArray());
                    list.add(t);
                }
                return ok("list", list);
            }
            case "/categories":
                return ok("datas", data.getAsJsonArray("categories"));
            case "/courses": {
                List<JsonObject> all = new ArrayList<JsonObject>();
                for (JsonObject c : courses.values()) {
                    if (num(c, "type_id") == r.num("type_id", -1)) {
                        all.add(c);
                    }
                }
                JsonArray list = new JsonArray();
                for (JsonObject c : page(all, r)) {
                    list.add(obj("id", Integer.parseInt(str(c, "tvid")), "name", str(c, "name"),
                            "pic", abs(r, str(c, "picture")), "total_episode", str(c, "total_episode")));
                }
                return all.isEmpty() ? err(EMPTY, "no course") : ok("list", list, "total_count", all.size(), "total_pages", pages(all, r));
            }
            case "/my/courses":
                return myCourses(r);
            case "/course":
                return course(r);
            case "/play/url":
                return playUrl(r);
            case "/exercise": {
                JsonElement list = data.getAsJsonObject("exercises").get(r.get("vid"));
                if (list == null) {
                    return err(EMPTY, "no exercise");
                }
                JsonArray out = list.getAsJsonArray().deepCopy();
                for (JsonElement e : out) {
                    e.getAsJsonObject().addProperty("tvid", r.get("tvid"));
                }
                return ok("list", out);
            }
            case "/play/time":
                return playTime(r);
            case "/play/hit": {
                JsonObject c = courses.get(r.get("tvid"));
                if (c == null) {
                    return err(BAD_ARG, "课程不存在");
                }
                Integer n = hits.get(str(c, "tvid"));
                hits.put(str(c, "tvid"), n == null ? 1 : n + 1);
                return ok();
            }
            case "/barrage": {
                JsonArray list = new JsonArray();
                List<Barrage> all = barrages.get(r.get("vid"));
                int start = r.num("start", 0), end = r.num("end", Integer.MAX_VALUE);
                for (Barrage b : all == null ? Collections.<Barrage>emptyList() : all) {
                    if (b.ts >= start && b.ts <= end) {
                        list.add(obj("ts", b.ts, "post_id", b.postId, "content", b.content));
                    }
                }
                return list.size() == 0 ? err(EMPTY, "no barrage") : ok("list", list);
            }
            case "/barrage/add": {
                if (part(r.get("vid")) == null || r.get("content").trim().isEmpty()) {
                    return err(BAD_ARG, "弹幕内容为空");
                }
                addBarrage(r.get("vid"), r.num("ts", 0), r.get("content"));
                return ok();
            }
            case "/favourite":
                return favourites(r);
            case "/favourite/add":
            case "/favourite/del": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                if (!courses.containsKey(r.get("tvid"))) {
                    return err(BAD_ARG, "课程不存在");
                }
                u.favourites.remove(r.get("tvid"));
                if (path.endsWith("add")) {
                    u.favourites.addFirst(r.get("tvid"));
                }
                return ok();
            }
            case "/notice": {
                List<JsonElement> all = new ArrayList<JsonElement>();
                for (JsonElement e : data.getAsJsonArray("notices")) {
                    all.add(e);
                }
                return all.isEmpty() ? err(EMPTY, "no notice")
                        : ok("data", page(all, r), "total_count", all.size(), "total_pages", pages(all, r));
            }
            case "/login": {
                User found = findUser(r.get("username"));
                if (found == null || found.password == null) {
                    return err(REFUSED, "账号不存在");
                }
                if (!found.password.equals(r.get("password"))) {
                    return err(REFUSED, "密码错误");
                }
                return loginShape(found);
            }
            case "/login/qr":
                return qrPng(r.base + "login/confirm?PHPSESSID=" + URLEncoder.encode(r.get("PHPSESSID"), "UTF-8"));
            case "/login/confirm": {
                // The page the QR code opens: confirms the login of that session (as the account
                // named by username, else the first seeded account).
                User who = r.get("username").isEmpty() ? users.get(0) : findUser(r.get("username"));
                if (r.sid == null || who == null || !(anonymous.contains(r.sid) || sessions.containsKey(r.sid))) {
                    return "登录确认失败";
                }
                qrConfirmed.put(r.sid, who);
                return "已确认登录: " + who.username;
            }
            case "/login/check": {
                User who = r.sid == null ? null : qrConfirmed.remove(r.sid);
                return who == null ? err(NO_LOGIN, "等待扫码确认") : loginShape(who);
            }
            case "/login/weixin":
                return "\"" + r.base + "login/qr?PHPSESSID=" + URLEncoder.encode(r.get("PHPSESSID"), "UTF-8") + "\"";
            case "/logout":
                if (r.sid != null) {
                    sessions.remove(r.sid);
                    ended.add(r.sid);
                }
                return ok();
            case "/user/check": {
                String phone = r.get("phone");
                if (!phone.matches("1\\d{10}")) {
                    return err(BAD_ARG, "手机号格式不正确");
                }
                return findUser(phone) != null ? err(REFUSED, "该手机号已注册") : ok();
            }
            case "/verify-code": {
                String phone = r.get("phone");
                if (!phone.matches("1\\d{10}")) {
                    return err(BAD_ARG, "手机号格式不正确");
                }
                if (findUser(phone) != null) {
                    return err(REFUSED, "该手机号已注册");
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                codes.put(phone, code);
                System.out.println("[api-server] verify code for " + phone + ": " + code);
                return ok();
            }
            case "/register": {
                String phone = r.get("phone"), pwd = r.get("password");
                if (!phone.matches("1\\d{10}")) {
                    return err(BAD_ARG, "手机号格式不正确");
                }
                if (findUser(phone) != null) {
                    return err(REFUSED, "该手机号已注册");
                }
                if (r.get("code").isEmpty() || !r.get("code").equals(codes.get(phone))) {
                    return err(REFUSED, "验证码错误");
                }
                if (pwd.length() < 6 || pwd.length() > 16) {
                    return err(BAD_ARG, "密码须为6-16位");
                }
                codes.remove(phone);
                User nu = newUser(phone, phone.substring(0, 3) + "****" + phone.substring(7));
                nu.phone = phone;
                nu.password = pwd;
                return loginShape(nu);
            }
            case "/user/detail":
            case "/user/vip":
                return u == null ? err(NO_LOGIN, "请先登录") : ok("data", userData(u));
            case "/user/modify": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                String nick = r.get("nick").trim();
                if (nick.isEmpty() || nick.length() > 20) {
                    return err(BAD_ARG, "昵称须为1-20个字");
                }
                u.nick = nick;
                return ok();
            }
            case "/vip/list": {
                JsonObject vip = data.getAsJsonObject("vip");
                return ok("list", vip.getAsJsonArray("plans"), "pic", abs(r, str(vip, "pic")),
                        "protocol", str(vip, "protocol"), "activation", str(vip, "activation"));
            }
            case "/vip/qrcode": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                if (plan(r.get("id")) == null) {
                    return err(BAD_ARG, "会员套餐不存在");
                }
                Order o = newOrder(u, r.get("id"), 0, payName(r));
                return ok("datas", obj("order_id", o.id, "qrcode", qrText(o), "goods_id", o.target, "price", yuan(o.price)));
            }
            case "/vip/order": {
                Order o = order(r.get("order_id"));
                return o == null || !o.kind.equals("vip") ? err(BAD_ARG, "订单不存在")
                        : ok("data", obj("order_status", String.valueOf(o.status), "order_desc", statusText(o.status)));
            }
            case "/orders":
                return orderList(r);
            case "/buy":
            case "/toppay/order":
                return buy(r, r.get("tvid"));
            case "/repay":
                return repay(r);
            case "/charge": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                int amount = r.num("amount", 0);
                if (amount <= 0 || amount > 100000) {
                    return err(BAD_ARG, "充值金额无效");
                }
                Order o = newOrder(u, null, 0, payName(r));
                o.kind = "charge";
                o.target = String.valueOf(amount);
                o.title = "账户充值";
                o.desc = "充值" + amount + "元";
                o.price = amount * 100L;
                return ok("data", obj("order_id", o.id, "qrcode", qrText(o)));
            }
            case "/order/query": {
                Order o = order(r.get("order_id"));
                if (o == null || o.user != u) {
                    return err(BAD_ARG, "订单不存在");
                }
                return ok("data", obj("order_status", String.valueOf(o.status), "order_desc", statusText(o.status)));
            }
            case "/card/charge": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                Card c = cards.get(r.get("card_no"));
                if (c == null || !c.pwd.equals(r.get("card_pwd"))) {
                    return err(REFUSED, "卡号或密码错误");
                }
                if (c.used) {
                    return err(REFUSED, "该卡已使用");
                }
                c.used = true;
                u.card += c.amount * 100L;
                return ok("data", obj("money", String.valueOf(c.amount)));
            }
            case "/card/order": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                Object made = courseOrder(u, r.get("tvid"), "card");
                if (!(made instanceof Order)) {
                    return made;
                }
                Order o = (Order) made;
                return ok("orderinfo", obj("order_id", String.valueOf(o.id), "buyer_id", String.valueOf(u.id), "comefrom", "card",
                        "goods_id", o.target, "price", yuan(o.price), "quantity", 1, "tvid", o.target));
            }
            case "/card/pay": {
                Order o = order(r.get("order_id"));
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                if (o == null || o.user != u || (o.status != 1 && o.status != 2)) {
                    return err(BAD_ARG, "订单不存在或已支付");
                }
                if (u.card < o.price) {
                    return err(REFUSED, "卡余额不足");
                }
                u.card -= o.price;
                o.deduct = 0;
                o.pay = "card";
                complete(o);
                return ok("paymoney", o.price / 100.0);
            }
            case "/toppay/goods": {
                JsonObject c = courses.get(r.get("tvid"));
                return c == null ? err(BAD_ARG, "课程不存在") : ok("info", obj("tvid", str(c, "tvid"), "goods_id", str(c, "tvid")));
            }
            case "/dangbei/goods": {
                if (u == null) {
                    return err(NO_LOGIN, "请先登录");
                }
                String id = r.get("id");
                Object made = plan(id) != null ? newOrder(u, id, 0, "dangbei") : courseOrder(u, id, "dangbei");
                if (!(made instanceof Order)) {
                    return made;
                }
                return ok("data", obj("course_id", id, "order_id", String.valueOf(((Order) made).id), "goods_id", id));
            }
            default:
                return null;
        }
    }

    // ---- accounts and sessions ----

    JsonObject loginTv(Req r) {
        if (r.user != null) {
            return ok("PHPSESSID", r.sid);  // keeps a password/QR login alive across app restarts
        }
        String device = r.get("device_id");
        User found = null;
        for (User x : users) {
            if (device.equals(x.deviceId)) {
                found = x;
            }
        }
        if (found == null) {
            found = newUser("tv" + nextUserId, "TV用户" + nextUserId);
            found.deviceId = device;
        }
        found.lastLogin = System.currentTimeMillis();
        String sid = newId();
        sessions.put(sid, found);
        return ok("PHPSESSID", sid);
    }

    JsonObject loginShape(User u) {
        u.lastLogin = System.currentTimeMillis();
        String sid = newId();
        sessions.put(sid, u);
        return ok("PHPSESSID", sid, "userinfo", obj("userid", String.valueOf(u.id), "username", u.username));
    }

    User newUser(String username, String nick) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.nick = nick;
        u.regTime = u.lastLogin = System.currentTimeMillis();
        users.add(u);
        return u;
    }

    User findUser(String name) {
        for (User x : users) {
            if (x.username.equals(name) || (!x.phone.isEmpty() && x.phone.equals(name))) {
                return x;
            }
        }
        return null;
    }

    JsonObject userData(User u) {
        boolean vip = u.vipEnd > System.currentTimeMillis();
        Set<String> watched = new LinkedHashSet<String>();
        for (Record rec : u.records.values()) {
            watched.add(rec.tvid);
        }
        int level = 1 + (int) (u.watchTime / 3600);
        return obj("username", u.username, "nick", u.nick, "phone", u.phone, "picture", null,
                "money", yuan(u.money), "card", yuan(u.card), "uplevel_need", (u.watchTime % 3600) / 3600.0,
                "watch_course_num", String.valueOf(watched.size()), "watch_time", String.valueOf(u.watchTime),
                "reg_time", time(u.regTime), "last_logintime", time(u.lastLogin), "sex", "",
                "level_desc", level < 3 ? "初学者" : level < 10 ? "进阶学员" : "资深学员", "level", level,
                "score", (int) (u.watchTime / 60), "vipstate", vip ? 1 : 0, "vip_endtime", vip ? day(u.vipEnd) : "");
    }

    // ---- catalogue ----

    JsonObject home(Req r) {
        JsonArray types = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("home")) {
            JsonObject t = e.getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement id : t.getAsJsonArray("tvids")) {
                JsonObject c = courses.get(id.getAsString());
                long price = cents(str(c, "price"));
                list.add(obj("tvid", str(c, "tvid"), "name", str(c, "name"), "picture", abs(r, str(c, "picture")),
                        "picture_color", str(c, "picture_color"), "discount", str(c, "discount"),
                        "price", price / 100.0, "original_price", yuan(price),
                        "timesec_expired", t.has("timesec_expired") ? t.get("timesec_expired").getAsLong() : 0,
                        "buyinfo", r.user != null && hasPay(r.user, c) ? 1 : 0,
                        "is_forenotice", num(c, "course_type") == 2 ? 1 : 0, "num_pay", str(c, "num_pay"),
                        "num_watch", watchers(c), "online_time", str(c, "online_time"),
                        "teacher_id", str(c, "teacher_id"), "teacher_name", str(c, "teacher_name"),
                        "total_eposide", str(c, "total_episode")));
            }
            types.add(obj("type_id", t.get("type_id"), "name", str(t, "name"), "list", list));
        }
        return ok("type_list", types);
    }

    JsonObject recent(Req r) {
        User u = r.user;
        if (u == null || u.last == null) {
            return err(EMPTY, "no history");
        }
        JsonObject c = courses.get(u.last.tvid);
        JsonArray parts = c.getAsJsonArray("parts");
        int index = 0;
        while (!str(parts.get(index).getAsJsonObject(), "video_id").equals(u.last.vid)) {
            index++;
        }
        JsonObject rec = courses.values().iterator().next();
        for (JsonObject o : courses.values()) {
            if (!hasPay(u, o)) {
                rec = o;  // the first course not bought yet
                break;
            }
        }
        return ok("recommend_course", obj("tvid", str(rec, "tvid"), "name", str(rec, "name"),
                        "update_episode", rec.getAsJsonArray("parts").size(), "total_episode", num(rec, "total_episode"),
                        "picture", abs(r, str(rec, "picture")), "picture_color", str(rec, "picture_color")),
                "mycourse_info", obj("tvid", u.last.tvid, "video_name", str(parts.get(index).getAsJsonObject(), "name"),
                        "name", str(c, "name"), "video_episode", String.valueOf(index + 1), "vid", Integer.parseInt(u.last.vid),
                        "watchtime", u.last.position, "picture", abs(r, str(c, "picture")), "picture_color", str(c, "picture_color")));
    }

    JsonObject course(Req r) {
        JsonObject c = courses.get(r.get("tvid"));
        if (c == null) {
            return err(BAD_ARG, "课程不存在");
        }
        User u = r.user;
        String tvid = str(c, "tvid");
        JsonObject info = c.deepCopy();
        info.remove("parts");
        info.remove("type_id");
        JsonArray parts = c.getAsJsonArray("parts");
        info.addProperty("picture", abs(r, str(c, "picture")));
        info.addProperty("update_episode", parts.size());
        info.addProperty("total", str(c, "total_episode"));
        info.addProperty("has_pay", u != null && hasPay(u, c) ? 1 : 0);
        info.addProperty("has_collected", u != null && u.favourites.contains(tvid));
        info.addProperty("watchers", watchers(c));
        Record last = null;
        if (u != null) {
            for (Record rec : u.records.values()) {
                if (rec.tvid.equals(tvid) && (last == null || rec.time >= last.time)) {
                    last = rec;
                }
            }
        }
        info.addProperty("learn_progress", last == null ? 0 : last.position);
        info.add("last_watch_info", last == null ? obj("watchtime", "", "vid", "", "timesec", 0)
                : obj("watchtime", time(last.time), "vid", last.vid, "timesec", last.position));
        JsonArray videos = new JsonArray();
        for (int i = 0; i < parts.size(); i++) {
            JsonObject p = parts.get(i).getAsJsonObject().deepCopy();
            Record rec = u == null ? null : u.records.get(str(p, "video_id"));
            p.addProperty("url", r.base + "file/" + str(p, "video_id") + ".mp4");
            p.addProperty("learn_progress", rec == null ? 0 : rec.position);
            p.addProperty("picture", abs(r, str(c, "picture")));
            p.addProperty("picture_color", str(c, "picture_color"));
            p.addProperty("curr_episode", String.valueOf(i + 1));
            videos.add(p);
        }
        List<JsonObject> others = new ArrayList<JsonObject>();
        for (JsonObject o : courses.values()) {
            if (o != c && num(o, "type_id") == num(c, "type_id")) {
                others.add(o);
            }
        }
        for (JsonObject o : courses.values()) {
            if (o != c && num(o, "type_id") != num(c, "type_id")) {
                others.add(o);
            }
        }
        JsonArray relative = new JsonArray();
        for (JsonObject o : others.subList(0, Math.min(3, others.size()))) {
            relative.add(obj("tvid", str(o, "tvid"), "name", str(o, "name"), "picture", abs(r, str(o, "picture")),
                    "picture_color", str(o, "picture_color"), "score", num(o, "score"), "watchers", watchers(o)));
        }
        return ok("data", obj("info", info, "video_list", videos, "relative", relative));
    }

    JsonObject playUrl(Req r) {
        JsonObject c = courses.get(r.get("tvid"));
        JsonObject p = part(r.get("vid"));
        if (c == null || p == null || !c.getAsJsonArray("parts").contains(p)) {
            return err(BAD_ARG, "视频不存在");
        }
        User u = r.user;
        if (num(p, "need_login") == 1 && u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        if (num(p, "if_free") != 1) {
            if (u == null) {
                return err(NO_LOGIN, "请先登录");
            }
            if (!hasPay(u, c) && !c.get("is_test").getAsBoolean()) {
                return err(REFUSED, "请先购买课程");
            }
        }
        JsonArray list = new JsonArray();
        for (JsonElement k : data.getAsJsonArray("clarities")) {
            list.add(obj("typename", k.getAsString(), "url", r.base + "file/" + str(p, "video_id") + "_" + k.getAsString() + ".mp4"));
        }
        return ok("list", list);
    }

    JsonObject playTime(Req r) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        JsonObject c = courses.get(r.get("tvid"));
        JsonObject p = part(r.get("vid"));
        if (c == null || p == null || !c.getAsJsonArray("parts").contains(p)) {
            return err(BAD_ARG, "视频不存在");
        }
        Record rec = u.records.remove(r.get("vid"));
        if (rec == null) {
            rec = new Record();
            rec.tvid = str(c, "tvid");
            rec.vid = r.get("vid");
        }
        rec.duration = r.num("duration", num(p, "duration"));
        rec.position = Math.max(0, r.num("position", 0));
        rec.time = System.currentTimeMillis();
        u.records.put(rec.vid, rec);
        u.last = rec;
        u.watchTime += Math.max(0, r.num("section", 0));
        return ok();
    }

    JsonObject favourites(Req r) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        if (u.favourites.isEmpty()) {
            return err(EMPTY, "no favourite");
        }
        JsonArray list = new JsonArray();
        int index = 0;
        for (String tvid : page(u.favourites, r)) {
            JsonObject c = courses.get(tvid);
            list.add(obj("course_id", tvid, "course_name", str(c, "name"), "picture", abs(r, str(c, "picture")),
                    "picture_color", str(c, "picture_color"), "index", index++, "introduction", str(c, "introduction"),
                    "score", num(c, "score"), "teacher_id", str(c, "teacher_id"), "teacher_name", str(c, "teacher_name"),
                    "total_episode", str(c, "total_episode"), "update_episode", c.getAsJsonArray("parts").size(),
                    "update_time", str(c, "update_time")));
        }
        return ok("data", obj("maxpage", pages(u.favourites, r), "total_num", u.favourites.size(), "videolist", list));
    }

    JsonObject myCourses(Req r) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        if (u.bought.isEmpty()) {
            return err(EMPTY, "no course");
        }
        JsonArray list = new JsonArray();
        int index = 0;
        for (String tvid : page(u.bought, r)) {
            JsonObject c = courses.get(tvid);
            long watched = 0, total = 0;
            for (JsonElement e : c.getAsJsonArray("parts")) {
                Record rec = u.records.get(str(e.getAsJsonObject(), "video_id"));
                total += num(e.getAsJsonObject(), "duration");
                watched += rec == null ? 0 : Math.min(rec.position, num(e.getAsJsonObject(), "duration"));
            }
            list.add(obj("tvid", tvid, "video_name", str(c, "name"), "picture", abs(r, str(c, "picture")),
                    "picture_color", str(c, "picture_color"), "learn_progress", total == 0 ? 0 : Math.round(watched * 100.0 / total),
                    "index", index++, "introduction", str(c, "introduction"), "score", str(c, "score"),
                    "teacher_id", str(c, "teacher_id"), "teacher_name", str(c, "teacher_name"),
                    "total_episode", str(c, "total_episode"), "update_episode", String.valueOf(c.getAsJsonArray("parts").size()),
                    "update_time", str(c, "update_time")));
        }
        return ok("data", obj("maxpage", pages(u.bought, r), "total_num", u.bought.size(), "videolist", list));
    }

    // ---- orders and payment ----

    JsonObject orderList(Req r) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.user == u) {
                mine.add(0, o);
            }
        }
        if (mine.isEmpty()) {
            return err(EMPTY, "no order");
        }
        JsonArray list = new JsonArray();
        for (Order o : page(mine, r)) {
            list.add(obj("order_id", String.valueOf(o.id), "tvid", o.kind.equals("course") ? o.target : "",
                    "tvname", o.title, "goods_name", o.title, "goods_desc", o.desc,
                    "goods_type", o.kind.equals("course") ? 1 : o.kind.equals("vip") ? 2 : 3, "order_goodsnum", 1,
                    "order_price", yuan(o.price), "order_status", statusText(o.status), "order_statuscode", String.valueOf(o.status),
                    "order_creatime", time(o.created), "picture", abs(r, o.picture), "course_url", ""));
        }
        return ok("total_count", mine.size(), "total_pages", pages(mine, r), "order_list", list);
    }

    /** /buy and /toppay/order: a course (or VIP plan) order, paid at once when free or fully deducted. */
    JsonObject buy(Req r, String id) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        long deduct = Math.max(0, Math.round(parseDouble(r.get("deduct")) * 100));
        if (deduct > u.money) {
            return err(REFUSED, "余额不足");
        }
        Object made = plan(id) != null ? newOrder(u, id, deduct, payName(r)) : courseOrder(u, id, payName(r));
        if (!(made instanceof Order)) {
            return (JsonObject) made;
        }
        Order o = (Order) made;
        o.deduct = Math.min(deduct, o.price);
        if (o.deduct >= o.price) {
            complete(o);
            return ok("data", obj("order_id", o.id, "qrcode", ""));
        }
        return ok("data", obj("order_id", o.id, "qrcode", qrText(o)));
    }

    JsonObject repay(Req r) {
        User u = r.user;
        if (u == null) {
            return err(NO_LOGIN, "请先登录");
        }
        Order o = order(r.get("order_id"));
        if (o == null || o.user != u || (o.status != 1 && o.status != 2)) {
            return err(BAD_ARG, "订单不存在或已支付");
        }
        long deduct = Math.max(0, Math.round(parseDouble(r.get("deduct")) * 100));
        if (deduct > u.money) {
            return err(REFUSED, "余额不足");
        }
        o.deduct = o.kind.equals("charge") ? 0 : Math.min(deduct, o.price);
        o.pay = payName(r);
        if (o.deduct >= o.price) {
            complete(o);
            return ok("data", obj("order_id", o.id, "qrcode", ""));
        }
        return ok("data", obj("order_id", o.id, "qrcode", qrText(o)));
    }

    /** An unpaid order for a course, or an error object when it can't be bought. */
    Object courseOrder(User u, String tvid, String pay) {
        JsonObject c = courses.get(tvid);
        if (c == null) {
            return err(BAD_ARG, "课程不存在");
        }
        if (u.bought.contains(tvid)) {
            return err(REFUSED, "课程已购买");
        }
        Order o = newOrder(u, null, 0, pay);
        o.kind = "course";
        o.target = tvid;
        o.title = str(c, "name");
        o.desc = str(c, "introduction");
        o.picture = str(c, "picture");
        o.price = Math.round(cents(str(c, "price")) * parseDouble(str(c, "discount")) / 100);
        return o;
    }

    /** A new order; with a plan id it is a VIP order for that plan. */
    Order newOrder(User u, String planId, long deduct, String pay) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.user = u;
        o.pay = pay;
        o.deduct = deduct;
        o.created = System.currentTimeMillis();
        o.picture = str(data.getAsJsonObject("vip"), "pic");
        if (planId != null) {
            JsonObject p = plan(planId);
            o.kind = "vip";
            o.target = planId;
            o.title = str(p, "title");
            o.desc = str(p, "desc");
            o.price = Math.round(cents(str(p, "price")) * parseDouble(str(p, "discount")) / 100);
            o.deduct = Math.min(deduct, o.price);
        }
        orders.put(o.id, o);
        return o;
    }

    /** Pays an order: takes the deducted balance and applies what was bought. */
    void complete(Order o) {
        User u = o.user;
        u.money -= Math.min(o.deduct, u.money);
        o.status = 4;
        if (o.kind.equals("course")) {
            u.bought.remove(o.target);
            u.bought.addFirst(o.target);
        } else if (o.kind.equals("vip")) {
            long from = Math.max(u.vipEnd, System.currentTimeMillis());
            u.vipEnd = from + 30 * DAY * Integer.parseInt(str(plan(o.target), "num"));
        } else if (o.kind.equals("charge")) {
            u.money += o.price;
        }
    }

    boolean hasPay(User u, JsonObject c) {
        return u.bought.contains(str(c, "tvid")) || u.vipEnd > System.currentTimeMillis();
    }

    Order order(String id) {
        try {
            return orders.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JsonObject plan(String id) {
        for (JsonElement e : data.getAsJsonObject("vip").getAsJsonArray("plans")) {
            if (str(e.getAsJsonObject(), "ID").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The text the TV turns into a payment QR code; no HTTP address, so scanning it pays nothing. */
    static String qrText(Order o) {
        return o.pay + "://pay?order_id=" + o.id + "&amount=" + yuan(o.price - o.deduct);
    }

    static String payName(Req r) {
        return r.get("pay").equals("weixin") ? "weixin" : "alipay";
    }

    static String statusText(int status) {
        switch (status) {
            case 1:
            case 2:
                return "待支付";
            case 4:
                return "已支付";
            case 8:
                return "支付失败";
            default:
                return "已取消";
        }
    }

    // ---- helpers ----

    JsonObject part(String vid) {
        for (JsonObject c : courses.values()) {
            for (JsonElement e : c.getAsJsonArray("parts")) {
                if (str(e.getAsJsonObject(), "video_id").equals(vid)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    void addBarrage(String vid, int ts, String content) {
        List<Barrage> list = barrages.get(vid);
        if (list == null) {
            barrages.put(vid, list = new ArrayList<Barrage>());
        }
        Barrage b = new Barrage();
        b.ts = ts;
        b.postId = nextPostId++;
        b.content = content;
        list.add(b);
    }

    String watchers(JsonObject c) {
        Integer n = hits.get(str(c, "tvid"));
        return String.valueOf(num(c, "watchers") + (n == null ? 0 : n));
    }

    String newId() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static <T> List<T> page(List<T> all, Req r) {
        int size = Math.max(1, r.num("pagesize", 20));
        int from = Math.min(all.size(), (Math.max(1, r.num("page", 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static int pages(List<?> all, Req r) {
        int size = Math.max(1, r.num("pagesize", 20));
        return (all.size() + size - 1) / size;
    }

    static String abs(Req r, String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : r.base + path;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : (int) e.getAsDouble();
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long cents(String yuan) {
        return Math.round(parseDouble(yuan) * 100);
    }

    static String yuan(long cents) {
        return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        JsonObject out = obj("returnCode", OK, "returnMsg", "成功");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    static JsonObject err(String code, String msg) {
        return obj("returnCode", code, "returnMsg", msg);
    }

    static byte[] json(JsonObject o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] filler(String head, int size) {
        byte[] b = new byte[size];
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(h, 0, b, 0, h.length);
        return b;
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] placeholderPng() {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 160; x++) {
                img.setRGB(x, y, 0x8899aa);
            }
        }
        return png(img);
    }

    static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return png(img);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** data.json from the project root (stubs/server/), the working directory, or the class path. */
    static JsonObject loadData() {
        try {
            for (String path : new String[]{"stubs/server/data.json", "data.json"}) {
                File f = new File(path);
                if (f.isFile()) {
                    return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
            InputStream in = ApiServer.class.getResourceAsStream("data.json");
            if (in == null) {
                throw new IllegalStateException("stubs/server/data.json not found (run from the project root)");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
