// Stand-in for the game's own server, which is not part of this project: a small in-memory HTTP
// server for the URLs of the manifest (guest accounts, login, binding, user info, monthly purchase
// limits, pre-purchase and purchase notify), answering in the shapes the SDK parses. JDK only.
// Run it on its own with: java stubs/gameserver/GameServer.java PORT
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** Monthly purchase caps by limit type; a type not listed here is refused. */
    private static final Map<String, Integer> MONTHLY_CAPS = Map.of("1", 5000, "2", 20000, "3", 1000000);

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> oauthIds = new HashMap<>();
    private final Map<String, String> limitTypes = new HashMap<>();
    private final Map<String, Integer> monthPay = new HashMap<>();
    private final Map<String, Map<String, String>> preOrders = new HashMap<>();
    private int nextId = 1000;

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/guest/create", this::createGuest);
        route("/login", this::login);
        route("/guest/bind", this::bind);
        route("/user/info", this::userInfo);
        route("/purchase/limit/get", p -> purchaseLimit(p, false));
        route("/purchase/limit/set", p -> purchaseLimit(p, true));
        route("/purchase/pre", this::prePurchase);
        route("/purchase/notify", this::notifyPurchase);
    }

    /** Starts a server on the loopback address at the given port. */
    public static GameServer start(int port) throws IOException {
        GameServer gameServer = new GameServer(port);
        gameServer.server.start();
        return gameServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("game server on http://127.0.0.1:" + port);
    }

    private interface Handler {
        String answer(Map<String, String> params);
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            String reply;
            synchronized (this) {
                reply = handler.answer(form(exchange));
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            text = text.isEmpty() ? query : text + "&" + query;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---- accounts: {"code":200,"message":...,"data":{...}}

    private String createGuest(Map<String, String> p) {
        String account = newAccount();
        return reply(200, "ok", "{\"account\":" + quote(account) + ",\"password\":" + quote(passwords.get(account)) + "}");
    }

    private String newAccount() {
        String account = "guest" + (nextId++);
        passwords.put(account, Long.toHexString(random.nextLong()));
        oauthIds.put(account, new ArrayList<>());
        return account;
    }

    private String login(Map<String, String> p) {
        String account;
        String oauthId = p.get("oauth_id");
        if (!blank(oauthId)) {
            account = accountOf(oauthId);
            if (account == null) {
                account = newAccount();
                oauthIds.get(account).add(oauthId);
            }
        } else {
            account = p.get("account");
            if (!checkPassword(account, p.get("password"))) {
                return reply(401, "wrong account or password", "{}");
            }
        }
        String token = account + "." + Long.toHexString(random.nextLong());
        return reply(200, "ok", "{\"account\":" + quote(account) + ",\"token\":" + quote(token) + "}");
    }

    private String bind(Map<String, String> p) {
        String account = p.get("account");
        String oauthId = p.get("oauth_id");
        if (!checkPassword(account, p.get("password"))) {
            return reply(401, "wrong account or password", "{}");
        }
        if (blank(oauthId)) {
            return reply(400, "no oauth id", "{}");
        }
        String owner = accountOf(oauthId);
        if (owner != null && !owner.equals(account)) {
            return reply(409, "oauth id bound to another account", "{}");
        }
        if (owner == null) {
            oauthIds.get(account).add(oauthId);
        }
        return reply(200, "ok", "{\"account\":" + quote(account) + ",\"channel\":" + quote(p.get("channel")) + "}");
    }

    private String userInfo(Map<String, String> p) {
        List<String> bound = oauthIds.get(p.get("account"));
        if (bound == null) {
            return reply(404, "no such account", "{}");
        }
        StringBuilder list = new StringBuilder("[");
        for (String id : bound) {
            list.append(list.length() > 1 ? "," : "").append(quote(id));
        }
        return reply(200, "ok", "{\"account\":" + quote(p.get("account")) + ",\"oauth\":" + list + "]}");
    }

    private boolean checkPassword(String account, String password) {
        return account != null && password != null && password.equals(passwords.get(account));
    }

    private String accountOf(String oauthId) {
        for (Map.Entry<String, List<String>> entry : oauthIds.entrySet()) {
            if (entry.getValue().contains(oauthId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ---- purchases: {"error":0,...}, error 0 being success

    private String purchaseLimit(Map<String, String> p, boolean set) {
        String account = p.get("account");
        String server = p.get("server");
        if (blank(account) || blank(server)) {
            return "{\"error\":1,\"message\":\"account and server are required\"}";
        }
        String key = account + "@" + server;
        if (set) {
            if (!MONTHLY_CAPS.containsKey(p.get("type"))) {
                return "{\"error\":1,\"message\":\"unknown limit type\"}";
            }
            limitTypes.put(key, p.get("type"));
        }
        String type = limitTypes.get(key);
        if (type == null) {
            return "{\"error\":0,\"is_overdue\":1}";
        }
        int paid = monthPay.getOrDefault(key, 0);
        int remainder = Math.max(0, MONTHLY_CAPS.get(type) - paid);
        return "{\"error\":0,\"month_pay\":" + paid + ",\"remainder_pay\":" + remainder + "}";
    }

    private String prePurchase(Map<String, String> p) {
        if (blank(p.get("account")) || blank(p.get("server")) || blank(p.get("order"))) {
            return "{\"error\":1,\"message\":\"account, server and order are required\",\"sign\":\"\"}";
        }
        String preOrder = "PRE" + (nextId++);
        preOrders.put(preOrder, p);
        String sign = Integer.toHexString((preOrder + "|" + p.get("order") + "|" + p.get("price")).hashCode());
        return "{\"error\":0,\"preOrder\":" + quote(preOrder) + ",\"extra\":" + quote(p.get("order"))
                + ",\"sign\":" + quote(sign) + "}";
    }

    private String notifyPurchase(Map<String, String> p) {
        Map<String, String> order = preOrders.remove(p.get("preOrder"));
        if (order == null) {
            return "{\"ret\":1,\"message\":\"unknown or settled order\"}";
        }
        String key = order.get("account") + "@" + order.get("server");
        int price = (int) Double.parseDouble(order.getOrDefault("price", "0"));
        monthPay.merge(key, price, Integer::sum);
        return "{\"ret\":0}";
    }

    // ---- JSON text

    private static String reply(int code, String message, String data) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + ",\"data\":" + data + "}";
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
