/*
 * Stand-in for the home's control server (app.example) and the update host (updates.example). A server that
 * commands other machines is not rebuilt: this plain replacement keeps one account's homes in memory, seeded from
 * stubs/home.json, and answers the contract the app uses, over TLS on this machine's port 443 with the key the build
 * makes. Writes change its readings, scene runs apply their actions as writes, saved scenes are kept.
 */
package com.quavarix.mikong.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeServer {
    static HomeServer running;
    /** The home as the server keeps it; tests may change it as the real home would change. */
    public JSONObject data;
    /** The last device action the server carried out. */
    public JSONObject lastAction;
    /** The update package served at /downloads/, and what latest.json says of it. */
    public final byte[] update = "stand-in update package 1.5.0\n".repeat(120).getBytes(StandardCharsets.UTF_8);
    final Map<String, Session> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    static final class Session { String csrf, deviceToken = ""; boolean authenticated; }
    static final class Refusal extends Exception {
        final int status; final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** Starts the server once per process and gives it a freshly seeded home. */
    public static synchronized HomeServer start() throws Exception {
        if (running == null) { running = new HomeServer(); running.listen(); }
        running.reset();
        return running;
    }

    public synchronized int sessionCount() { return sessions.size(); }

    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/home.json"))), StandardCharsets.UTF_8));
        sessions.clear(); lastAction = null;
    }

    void listen() throws Exception {
        char[] password = System.getProperty("stub.password", "stand-in").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "home-server"); thread.setDaemon(true); return thread; }));
        server.start();
    }

    static java.util.List<JSONObject> list(JSONArray array) { java.util.List<JSONObject> result = new java.util.ArrayList<>(); for (int i = 0; i < array.length(); i++) result.add(array.optJSONObject(i)); return result; }
    String token(int bytes) { byte[] value = new byte[bytes]; random.nextBytes(value); return hex(value); }
    static String hex(byte[] bytes) { StringBuilder text = new StringBuilder(); for (byte b : bytes) text.append(String.format("%02x", b)); return text.toString(); }

    void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            // Paths are matched without looking at the Host header. One listener answers for both
            // app.example and updates.example, and each host also serves the other's paths.
            if (path.startsWith("/downloads/")) { downloads(exchange, path); return; }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : null;
            int status = 200; JSONObject answer;
            try { synchronized (this) { answer = route(exchange, path, body); } }
            catch (Refusal refusal) { status = refusal.status; answer = new JSONObject().put("error", refusal.code).put("message", refusal.getMessage()); }
            send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { send(exchange, 400, "application/json; charset=utf-8", "{\"error\":\"BAD_REQUEST\",\"message\":\"请求格式不正确\"}".getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    void downloads(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/downloads/latest.json")) {
            JSONObject latest = new JSONObject().put("versionCode", 10600).put("versionName", "1.5.0").put("url", "https://updates.example/downloads/mikong-1.5.0.apk")
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(update))).put("size", update.length);
            send(exchange, 200, "application/json", latest.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/downloads/mikong-1.5.0.apk")) send(exchange, 200, "application/vnd.android.package-archive", update);
        else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    Session session(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Mobile-Token");
        if (token != null) for (Session session : sessions.values()) if (token.equals(session.deviceToken)) return session;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String part : cookie.split(";")) if (part.trim().startsWith("milab_session=")) return sessions.get(part.trim().substring(14));
        return null;
    }

    JSONObject route(HttpExchange exchange, String path, JSONObject body) throws Exception {
        Session session = session(exchange);
        if (path.equals("/api/mobile/session") && body == null) {
            if (session == null) { String id = token(32); session = new Session(); session.csrf = token(16); sessions.put(id, session);
                exchange.getResponseHeaders().add("Set-Cookie", "milab_session=" + id + "; Path=/; HttpOnly; Secure"); }
            return new JSONObject().put("authenticated", session.authenticated).put("csrf", session.csrf);
        }
        if (body != null && (session == null || !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-Lab-Token"))))
            throw new Refusal(403, "INVALID_REQUEST_TOKEN", "请求已过期，请重试");
        if (path.equals("/api/mobile/login") && body != null) {
            JSONObject account = data.getJSONObject("account");
            if (!account.getString("username").equals(body.optString("username")) || !account.getString("password").equals(body.optString("password")))
                throw new Refusal(401, "INVALID_CREDENTIALS", "账号或密码错误");
            session.authenticated = true; session.deviceToken = token(32);
            return new JSONObject().put("authenticated", true).put("device_token", session.deviceToken).put("csrf", session.csrf);
        }
        if (path.equals("/logout") && body != null) { sessions.values().remove(session); return new JSONObject().put("authenticated", false); }
        if (session == null || !session.authenticated) throw new Refusal(401, "LOGIN_REQUIRED", "请先登录");
        if (path.equals("/api/mobile/inventory") && body == null) return inventory();
        if (body == null) throw new Refusal(404, "NOT_FOUND", "接口不存在");
        switch (path) {
            case "/api/mobile/device/property":
                return new JSONObject().put("reading", write(body.optString("did"), body.optInt("siid"), body.optInt("piid"), body.opt("value")));
            case "/api/mobile/device/action": return action(body);
            case "/api/mobile/scenes/run": {
                Refusal failed = null;
                for (JSONObject step : list(scene(body).getJSONArray("actions"))) {
                    try { write(step.optString("did"), step.optInt("siid"), step.optInt("piid"), step.opt("value")); } catch (Refusal refusal) { failed = refusal; } }
                if (failed != null) throw failed;
                return new JSONObject().put("ok", true);
            }
            case "/api/mobile/scenes/save": return save(body);
            default: throw new Refusal(404, "NOT_FOUND", "接口不存在");
        }
    }

    JSONObject inventory() throws Exception {
        JSONObject result = new JSONObject(data.toString()); result.remove("account");
        String now = Instant.now().toString(); JSONObject readings = result.getJSONObject("readings");
        for (java.util.Iterator<String> dids = readings.keys(); dids.hasNext(); ) { JSONObject own = readings.getJSONObject(dids.next());
            for (java.util.Iterator<String> keys = own.keys(); keys.hasNext(); ) own.getJSONObject(keys.next()).put("observed_at", now); }
        return result;
    }

    JSONObject device(String did) throws Exception {
        for (JSONObject device : list(data.getJSONArray("devices"))) if (did.equals(device.optString("did"))) return device;
        throw new Refusal(404, "DEVICE_NOT_FOUND", "设备不存在");
    }

    /** Control must be on and the device authorized under its model, then online. */
    JSONObject controllable(String did) throws Exception {
        JSONObject device = device(did);
        if (!data.optBoolean("control_enabled") || !device.optString("model").equals(data.getJSONObject("authorized_devices").optString(did, "!")))
            throw new Refusal(403, "CONTROL_NOT_ALLOWED", "该设备未开放控制");
        if (!device.optBoolean("online")) throw new Refusal(409, "DEVICE_OFFLINE", "设备离线，暂时无法控制");
        return device;
    }

    JSONObject write(String did, int siid, int piid, Object value) throws Exception {
        controllable(did); JSONObject property = null;
        for (JSONObject each : list(data.getJSONObject("specs").getJSONObject(did).getJSONArray("properties"))) if (each.optInt("siid") == siid && each.optInt("piid") == piid) property = each;
        if (property == null) throw new Refusal(404, "PROPERTY_NOT_FOUND", "属性不存在");
        if (!property.optString("access").contains("w")) throw new Refusal(400, "PROPERTY_READ_ONLY", "该属性不可写");
        if (!valid(property, value)) throw new Refusal(400, "INVALID_VALUE", "数值不在允许范围内");
        JSONObject readings = data.getJSONObject("readings"); if (!readings.has(did)) readings.put(did, new JSONObject());
        readings.getJSONObject(did).put(siid + "." + piid, new JSONObject().put("value", value).put("code", 0));
        return new JSONObject().put("value", value).put("code", 0).put("observed_at", Instant.now().toString());
    }

    static boolean valid(JSONObject property, Object value) {
        String type = property.optString("type");
        if (type.equals("bool")) return value instanceof Boolean;
        JSONArray options = property.optJSONArray("value_list");
        if (options != null) { for (JSONObject option : list(options)) if (String.valueOf(option.opt("value")).equals(String.valueOf(value))) return true; return false; }
        if (type.equals("string")) return value instanceof String;
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue(); JSONArray range = property.optJSONArray("range");
        if (!type.equals("float") && number != Math.rint(number)) return false;
        return range == null || number >= range.optDouble(0) && number <= range.optDouble(1);
    }

    JSONObject action(JSONObject body) throws Exception {
        String did = body.optString("did"); controllable(did);
        JSONArray actions = data.getJSONObject("specs").getJSONObject(did).optJSONArray("actions");
        for (JSONObject action : list(actions == null ? new JSONArray() : actions)) {
            if (action.optInt("siid") != body.optInt("siid") || action.optInt("aiid") != body.optInt("aiid")) continue;
            if (!action.optBoolean("control_allowed")) throw new Refusal(403, "CONTROL_NOT_ALLOWED", "该操作未开放");
            JSONArray in = body.optJSONArray("in"), expected = action.optJSONArray("in");
            if (in == null || in.length() != (expected == null ? 0 : expected.length())) throw new Refusal(400, "INVALID_VALUE", "参数不正确");
            for (int i = 0; i < in.length(); i++) if (!valid(expected.getJSONObject(i), in.get(i))) throw new Refusal(400, "INVALID_VALUE", "参数不正确");
            lastAction = new JSONObject(body.toString());
            return new JSONObject().put("ok", true);
        }
        throw new Refusal(404, "ACTION_NOT_FOUND", "操作不存在");
    }

    JSONObject scene(JSONObject body) throws Exception {
        for (JSONObject scene : list(data.getJSONArray("scenes"))) {
            if (scene.optString("home_id").equals(body.optString("home_id")) && scene.optString("scene_id").equals(body.optString("scene_id"))) return scene; }
        throw new Refusal(404, "SCENE_NOT_FOUND", "场景不存在");
    }

    JSONObject save(JSONObject body) throws Exception {
        JSONObject scene = scene(body); String name = body.optString("name").trim(); JSONArray actions = body.optJSONArray("actions");
        if (name.isEmpty()) throw new Refusal(400, "INVALID_NAME", "场景名称不能为空");
        if (actions == null || actions.length() == 0) throw new Refusal(400, "INVALID_ACTIONS", "场景至少需要一个动作");
        for (JSONObject each : list(actions)) if (!device(each.optString("did")).optString("home_id").equals(scene.optString("home_id")))
            throw new Refusal(400, "INVALID_ACTIONS", "场景只能包含本家庭的设备");
        scene.put("name", name).put("actions", actions);
        return new JSONObject().put("scene", scene);
    }
}
