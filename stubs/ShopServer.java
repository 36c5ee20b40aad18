package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not the real services: a small working replacement, on this machine, for the two servers the app
 * talks to and that are not here: the push-service API (form POSTs to /api: check_apikey, get_intro, get_theme,
 * add_token, get_marketing_msg, set_push_agree_tot, set_login_stat, matching, push_read), with its notice page
 * (?page_view=notice, which the notice screen opens), and the shop's site (pages, the member login and logout at
 * /main/exec.php, the marketing agree page, the intro files).
 * Every answer is computed from the request and this server's own state (app key, shop settings, members,
 * sessions, tokens, consents, login states, pushes). Run: java stubs/ShopServer.java <port> [app key]
 */
public class ShopServer {
    public static final String AGREE_URL = "wisaapp://marketing/agree";
    public static final String REFUSE_URL = "wisaapp://marketing/refuse";

    private final HttpServer server;
    private final String appKey;
    private final Path data = Paths.get("stubs", "data");

    // The shop's settings, as its operator set them.
    public volatile String accountId = "fenlera";
    public volatile String solutionType = "W";
    public volatile String urlParam = "device=app";
    public volatile boolean marketingPage = false;
    public volatile String marketingTitle = "혜택 알림 수신 동의";
    public volatile String marketingMessage = "할인과 이벤트 소식을 알림으로 받아보시겠습니까?";
    public volatile String introFile = "splash.png";
    public volatile int introVersion = 1;
    public volatile int themeVersion = 1;
    public volatile String statusBarColor = "#FFFFFF";
    public volatile String fullScreen = "N";

    /** Members: id to password. */
    public final Map<String, String> members = new ConcurrentHashMap<>(Map.of("tester", "test1234"));
    /** Shop sessions: session id to member id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push tokens per device. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Marketing consent (Y/N) per device. */
    public final Map<String, String> pushAgrees = new ConcurrentHashMap<>();
    /** Login state (Y/N) per member. */
    public final Map<String, String> loginStats = new ConcurrentHashMap<>();
    /** Member per push token. */
    public final Map<String, String> matches = new ConcurrentHashMap<>();
    /** Pushes sent: push seq to the page a direct push leads to; and the seqs read. */
    public final Map<String, String> pushes = new ConcurrentHashMap<>();
    public final List<String> pushReads = new CopyOnWriteArrayList<>();
    /** Every API request's form, in order, recorded once its answer is made. */
    public final List<Map<String, String>> apiRequests = new CopyOnWriteArrayList<>();

    public ShopServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "local-app-key");
        System.out.println("shop and push-service stand-in at " + shop.baseUrl() + " (API: " + shop.baseUrl() + "/api)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.equals("/api")) {
                byte[] answer = api(form);
                apiRequests.add(form);
                send(exchange, 200, "application/json", answer);
            } else if (path.startsWith("/intro/")) {
                Path file = data.resolve(path.substring("/intro/".length()).replaceAll("[^\\w.]", ""));
                if (Files.exists(file)) send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/main/exec.php") && "member/login.exe.php".equals(form.get("exec_file"))) {
                login(exchange, form);
            } else if (path.equals("/main/exec.php") && "member/logout.exe.php".equals(form.get("exec_file"))) {
                String session = cookie(exchange, "PHPSESSID");
                if (session != null) sessions.remove(session);
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=deleted; Max-Age=0; Path=/");
                page(exchange, "로그아웃", "<p>로그아웃 되었습니다.</p>");
            } else if ("notice".equals(form.get("page_view"))) {
                notices(exchange, form);
            } else if (path.equals("/marketing/agree.php")) {
                page(exchange, marketingTitle, "<p>" + marketingMessage + "</p><a href=\"" + AGREE_URL + "\">동의</a> <a href=\""
                        + REFUSE_URL + "\">미동의</a>");
            } else {
                String member = sessions.get(String.valueOf(cookie(exchange, "PHPSESSID")));
                page(exchange, "Fenlera shop", "<p>" + path + "</p><p>" + (member == null ? "로그인 하세요" : member + "님 환영합니다") + "</p>");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] api(Map<String, String> form) {
        if (!appKey.equals(form.get("apikey"))) return fail(9993, "등록되지 않은 앱입니다. 앱을 종료합니다.");
        String device = form.getOrDefault("device_id", "");
        String mode = form.getOrDefault("mode", "");
        switch (mode) {
            case "check_apikey":
                return json("status", "ok", "site_url", baseUrl(), "cookie_url", baseUrl(), "gcm_id", accountId + "-sender",
                        "solution_type", solutionType, "tracker_id", "", "account_id", accountId, "url_param", urlParam,
                        "marketing_url", marketingPage ? baseUrl() + "/marketing/agree.php" : "", "update_use", "N");
            case "get_intro":
                return json("status", "ok", "version", String.valueOf(introVersion), "intro_img", List.of(baseUrl() + "/intro/" + introFile));
            case "get_theme":
                if (!List.of(form.getOrDefault("able_theme", "").split(",")).contains("common_mk")) {
                    return fail(9001, "사용할 수 있는 테마가 없습니다.");
                }
                return json("status", "ok", "version", String.valueOf(themeVersion), "theme", "common_mk",
                        "status_bar_color", statusBarColor, "navigation_bar_color", "#FFFFFF", "full_screen", fullScreen);
            case "add_token":
                if (form.getOrDefault("token", "").isEmpty()) return fail(9002, "토큰이 없습니다.");
                tokens.put(device, form.get("token"));
                return json("status", "ok", "device_count", tokens.size());
            case "get_marketing_msg":
                if (marketingTitle == null) return json("status", "ok");
                return json("status", "ok", "marketing", json2("marketing_title", marketingTitle, "marketing_msg", marketingMessage,
                        "click_url", baseUrl() + "/event/benefit.php"));
            case "set_push_agree_tot":
                String agree = form.getOrDefault("marketing_agree", "");
                if (!agree.equals("Y") && !agree.equals("N")) return fail(9003, "잘못된 동의 값입니다.");
                pushAgrees.put(device, agree);
                return json("status", "ok", "marketing_agree", agree, "agree_date", new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
            case "set_login_stat":
                String member = form.getOrDefault("member_id", "");
                if (!members.containsKey(member)) return fail(9004, "회원 정보가 없습니다.");
                loginStats.put(member, "Y".equals(form.get("login_stat")) ? "Y" : "N");
                return json("status", "ok", "member_id", member, "login_stat", loginStats.get(member));
            case "matching":
                String token = form.getOrDefault("token", "");
                if (!members.containsKey(form.getOrDefault("member_id", ""))) return fail(9004, "회원 정보가 없습니다.");
                if (token.isEmpty()) return fail(9002, "토큰이 없습니다.");
                matches.put(token, form.get("member_id"));
                return json("status", "ok", "member_id", form.get("member_id"));
            case "push_read":
                String seq = form.getOrDefault("push_seq", "");
                if (!pushes.containsKey(seq)) return json("status", "ok", "page", "");
                pushReads.add(seq);
                return json("status", "ok", "page", pushes.get(seq));
            default:
                return fail(9000, "알 수 없는 요청입니다: " + mode);
        }
    }

    /** The shop's member login: checks the id and password, opens a session and answers its cookies. */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String member = form.getOrDefault("member_id", "");
        if (!form.getOrDefault("pwd", "").equals(members.get(member))) {
            send(exchange, 200, "application/json", json("success", false, "message", "아이디 또는 비밀번호가 일치하지 않습니다."));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, member);
        List<String> cookies = List.of("PHPSESSID=" + session + "; Path=/", "member_id=" + member + "; Path=/");
        cookies.forEach(c -> exchange.getResponseHeaders().add("Set-Cookie", c));
        send(exchange, 200, "application/json", json("success", true, "cookie", cookies, "rURL", form.getOrDefault("rURL", "")));
    }

    /**
     * The account's notice page for the notice screen: the pushes this shop holds, the one the screen opened for
     * (MAGIC_NOTIFI_SEQ) marked read, and the member the screen names (MAGIC_USER_ID, URL-safe Base64).
     */
    private void notices(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!accountId.equals(form.get("account_id")) || !"view".equals(form.get("view"))) {
            send(exchange, 404, "text/plain", "no such notice page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String seq = exchange.getRequestHeaders().getFirst("MAGIC_NOTIFI_SEQ");
        if (seq != null && pushes.containsKey(seq) && !pushReads.contains(seq)) pushReads.add(seq);
        String userId = exchange.getRequestHeaders().getFirst("MAGIC_USER_ID");
        String member = userId == null ? null : new String(Base64.getUrlDecoder().decode(userId), StandardCharsets.UTF_8);
        StringBuilder body = new StringBuilder(member != null && members.containsKey(member) ? "<p>" + member + "님의 알림</p>" : "").append("<ul>");
        new TreeMap<>(pushes).forEach((push, link) -> body.append("<li id=\"notice-").append(push).append("\"><a href=\"")
                .append(link).append("\">알림 ").append(push).append("</a>").append(pushReads.contains(push) ? " (읽음)" : "").append("</li>"));
        page(exchange, accountId + " 알림", body.append("</ul>").toString());
    }

    private void page(HttpExchange exchange, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";\\s*")) {
                if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] fail(int code, String message) {
        return json("status", "fail", "code", code, "message", message);
    }

    private static byte[] json(Object... keyValues) {
        return json2(keyValues).text.getBytes(StandardCharsets.UTF_8);
    }

    private record Json(String text) {
    }

    /** A JSON object from key, value pairs (values: strings, numbers, booleans, lists, nested objects). */
    private static Json json2(Object... keyValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(value(keyValues[i])).append(':').append(value(keyValues[i + 1]));
        }
        return new Json(out.append('}').toString());
    }

    private static String value(Object value) {
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) items.add(value(item));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof Json) return ((Json) value).text;
        String text = String.valueOf(value);
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
