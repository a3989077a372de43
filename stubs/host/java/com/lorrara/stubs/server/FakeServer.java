/*
 * Stand-in for the servers that Api (cafeteria, baseinfo and updater hosts) and DownloadApi (the
 * apps host) call: one HTTP server on 127.0.0.1 with state, seeded from server-seed.json.
 * The app reaches it through the system property lorrara.server (see com.lorrara.api.ServerSetting).
 */
package com.lorrara.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FakeServer {
    public static final String PROPERTY = "lorrara.server";
    private static final Pattern SHOP_PATH =
            Pattern.compile("/admin/restaurant/(\\d+)/(devices|ePlateMenu|devices/addEPlateWriter|devices/removeEPlateWriter(.*))");

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonObject seed;
    private final Map<String, JsonObject> shops = new LinkedHashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {user, expiry millis}
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextDeviceId = 1;

    private FakeServer(int port) throws IOException {
        try (InputStream in = FakeServer.class.getResourceAsStream("/server-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject().deepCopy();
            shops.put(shop.get("id").getAsString(), shop);
        }
        for (JsonElement e : seed.getAsJsonArray("writers")) {
            JsonObject w = e.getAsJsonObject();
            JsonObject d = addDevice("lorrara" + w.get("mac").getAsString() + w.get("id").getAsString(),
                    w.get("type").getAsString(), w.get("shopId").getAsInt(), 0);
            d.addProperty("status", w.get("status").getAsString());
            d.addProperty("romVersion", w.get("romVersion").getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("screens")) {
            JsonObject s = e.getAsJsonObject();
            addDevice(s.get("uuid").getAsString(), s.get("type").getAsString(), 0, s.get("cafeteriaID").getAsInt())
                    .addProperty("code", s.get("code").getAsString());
        }
        addFile(seed.getAsJsonObject("firmware"));
        for (JsonElement e : seed.getAsJsonArray("apps")) {
            addFile(e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FakeServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts on a free port with fresh state from the seed and points lorrara.server at it. */
    public static FakeServer start() {
        try {
            FakeServer server = new FakeServer(0);
            System.setProperty(PROPERTY, server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(PROPERTY);
    }

    /** Makes every token issued so far invalid: the next call with one answers HTTP 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public static void main(String[] args) throws Exception {
        FakeServer server = new FakeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    private JsonObject addDevice(String uuid, String type, int shopId, int cafeteriaId) {
        JsonObject d = new JsonObject();
        String code = uuid.length() == 48 && uuid.startsWith("lorrara") ? uuid.substring(24) : uuid;
        d.addProperty("id", nextDeviceId++);
        d.addProperty("uuid", uuid);
        d.addProperty("name", (shopId > 0 ? "写盘器" : "显示器") + code.substring(Math.max(0, code.length() - 4)));
        d.addProperty("code", code);
        d.addProperty("shopId", shopId);
        d.addProperty("status", "normal");
        d.addProperty("romVersion", 0);
        d.addProperty("type", type);
        d.addProperty("cafeteriaID", shopId > 0 ? shops.get(String.valueOf(shopId)).get("cafeteriaID").getAsInt() : cafeteriaId);
        devices.add(d);
        return d;
    }

    private void addFile(JsonObject f) {
        byte[] text = f.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[f.get("size").getAsInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = text[i % text.length];
        }
        files.put(f.get("file").getAsString(), data);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Object answer;
            synchronized (this) {
                answer = route(path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (answer instanceof Integer) {
                status = (Integer) answer;
                answer = fail("HTTP_" + status, status == 401 ? "token invalid or expired" : "not found");
            }
            out = answer instanceof byte[] ? (byte[]) answer : gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            status = 400;
            out = gson.toJson(fail("BAD_REQ", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers a JsonElement, the bytes of a file, or an Integer HTTP status. */
    private Object route(String path, Map<String, String> q, JsonObject body, String auth) {
        if (path.startsWith("/files/")) {
            byte[] data = files.get(path.substring("/files/".length()));
            return data == null ? (Object) 404 : data;
        }
        if (path.equals("/apps/check")) {
            return checkApp(q);
        }
        if (path.equals("/users/login")) {
            return login(body);
        }
        Object[] session = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            return 401;
        }
        int cafeteriaId = ((JsonObject) session[0]).get("cafeteriaID").getAsInt();
        Matcher m = SHOP_PATH.matcher(path);
        if (m.matches()) {
            JsonObject shop = shops.get(m.group(1));
            if (shop == null || shop.get("cafeteriaID").getAsInt() != cafeteriaId) {
                return fail("BAD_REQ", "餐厅不存在");
            }
            return shopCall(shop, m.group(2), m.group(3), q, body);
        }
        switch (path) {
            case "/me/cardWriter/plansAndShop": {
                JsonObject data = new JsonObject();
                data.add("cafeteria", find(seed.getAsJsonArray("cafeterias"), "id", cafeteriaId));
                JsonArray list = new JsonArray();
                for (JsonObject shop : shops.values()) {
                    if (shop.get("cafeteriaID").getAsInt() == cafeteriaId) {
                        list.add(shopView(shop));
                    }
                }
                data.add("shops", list);
                return ok(data);
            }
            case "/devices/boundDevice": {
                if (!String.valueOf(cafeteriaId).equals(q.get("cafeteriaID"))) {
                    return fail("USER_ERR", "无权访问该食堂");
                }
                return deviceList(cafeteriaId, 0, q.get("type"));
            }
            case "/devices/v2/bindScreen": {
                if (body.get("cafeteriaID").getAsInt() != cafeteriaId) {
                    return fail("USER_ERR", "无权访问该食堂");
                }
                String uuid = str(body, "uuid");
                if (uuid.isEmpty() || device(uuid) != null) {
                    return uuid.isEmpty() ? fail("BAD_REQ", "设备码无效") : fail("DUPLICATE_DEVICE", "该设备已被绑定");
                }
                addDevice(uuid, str(body, "type"), 0, cafeteriaId).addProperty("code", str(body, "code"));
                return ok(null);
            }
            case "/devices/v2/releaseDeviceBinding": {
                JsonObject d = device(str(body, "uuid"));
                if (d == null || d.get("shopId").getAsInt() != 0 || d.get("cafeteriaID").getAsInt() != cafeteriaId) {
                    return fail("BAD_REQ", "设备未绑定");
                }
                devices.remove(d);
                return ok(null);
            }
            case "/devices/updateStatus":
                for (JsonElement e : body.getAsJsonArray("devices")) {
                    JsonObject d = device(str(e.getAsJsonObject(), "uuid"));
                    if (d != null && d.get("cafeteriaID").getAsInt() == cafeteriaId) {
                        d.addProperty("status", str(e.getAsJsonObject(), "status"));
                    }
                }
                return ok(null);
            case "/devices/updateROMVersion":
                for (JsonElement e : body.getAsJsonArray("uuids")) {
                    JsonObject d = device(e.getAsString());
                    if (d != null && d.get("cafeteriaID").getAsInt() == cafeteriaId) {
                        d.addProperty("romVersion", body.get("romVersion").getAsLong());
                    }
                }
                return ok(null);
            case "/me/cardWriter/updateRestaurantHardwareVersion": {
                JsonObject shop = shops.get(str(body, "restaurantID"));
                String version = str(body, "hardwareVersion");
                if (shop == null || shop.get("cafeteriaID").getAsInt() != cafeteriaId) {
                    return fail("BAD_REQ", "餐厅不存在");
                }
                if (!version.equals("v1") && !version.equals("v2")) {
                    return fail("BAD_REQ", "硬件版本无效");
                }
                shop.addProperty("hardwareVersion", version);
                return ok(null);
            }
            case "/android-updater/v1/version/check": {
                JsonObject fw = seed.getAsJsonObject("firmware");
                if (!str(fw, "app").equals(q.get("app")) || !str(fw, "fileType").equals(q.get("fileType"))) {
                    return 404;
                }
                JsonObject info = new JsonObject();
                info.addProperty("appName", str(fw, "app"));
                info.add("latestVersion", fw.get("latestVersion"));
                info.add("latestVersionCode", fw.get("latestVersionCode"));
                info.addProperty("url", baseUrl() + "/files/" + str(fw, "file"));
                return info;
            }
            default:
                return 404;
        }
    }

    private Object shopCall(JsonObject shop, String action, String suffix, Map<String, String> q, JsonObject body) {
        int shopId = shop.get("id").getAsInt();
        if (action.equals("devices")) {
            String type = q.get("type");
            return type == null || type.isEmpty() ? fail("BAD_REQ", "缺少设备类型") : deviceList(0, shopId, type);
        }
        if (action.equals("ePlateMenu")) {
            JsonObject data = new JsonObject();
            JsonElement packets = seed.getAsJsonObject("menus").get(String.valueOf(shopId));
            data.add("packets", packets == null ? new JsonArray() : packets);
            return ok(data);
        }
        String uuid = str(body, "uuid");
        if (action.endsWith("addEPlateWriter")) {
            if (uuid.isEmpty()) {
                return fail("BAD_REQ", "设备码无效");
            }
            if (device(uuid) != null) {
                return fail("DUPLICATE_DEVICE", "该写盘器已被绑定");
            }
            addDevice(uuid, "cardWriter", shopId, 0);
            return ok(null);
        }
        String type = suffix.isEmpty() ? "cardWriter" : suffix.equals("V2") ? "cardWriterV2" : null;
        JsonObject d = device(uuid);
        if (type == null) {
            return 404;
        }
        if (d == null || d.get("shopId").getAsInt() != shopId || !str(d, "type").equals(type)) {
            return fail("BAD_REQ", "该写盘器未绑定到此餐厅");
        }
        devices.remove(d);
        return ok(null);
    }

    /** A shop as the app reads it; its writer count and lowest firmware follow its writers. */
    private JsonObject shopView(JsonObject shop) {
        String type = "v2".equals(str(shop, "hardwareVersion")) ? "cardWriterV2" : "cardWriter";
        int count = 0;
        long rom = Long.MAX_VALUE;
        for (JsonObject d : devices) {
            if (d.get("shopId").getAsInt() == shop.get("id").getAsInt() && str(d, "type").equals(type)) {
                count++;
                rom = Math.min(rom, d.get("romVersion").getAsLong());
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("count", count);
        info.addProperty("latestROMVersion", count == 0 ? 0 : rom);
        info.add("hardwareVersion", shop.get("hardwareVersion"));
        JsonObject view = shop.deepCopy();
        view.remove("hardwareVersion");
        view.add("cardWriterInfo", info);
        return view;
    }

    private JsonObject deviceList(int cafeteriaId, int shopId, String type) {
        JsonArray list = new JsonArray();
        for (JsonObject d : devices) {
            boolean mine = shopId > 0 ? d.get("shopId").getAsInt() == shopId
                    : d.get("shopId").getAsInt() == 0 && d.get("cafeteriaID").getAsInt() == cafeteriaId;
            if (mine && str(d, "type").equals(type)) {
                list.add(d);
            }
        }
        JsonObject data = new JsonObject();
        data.add("devices", list);
        return ok(data);
    }

    private Object login(JsonObject body) {
        JsonObject user = find(seed.getAsJsonArray("users"), "username", str(body, "username"));
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            return fail("USER_ERR", "用户名或密码错误");
        }
        long now = System.currentTimeMillis();
        long lifetime = seed.get("tokenLifetimeSeconds").getAsLong() * 1000;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[]{user, now + lifetime});
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token);
        data.addProperty("accessTokenExpire", now + lifetime);
        data.addProperty("refreshToken", UUID.randomUUID().toString().replace("-", ""));
        data.addProperty("refreshTokenExpire", now + 30 * lifetime);
        return ok(data);
    }

    private Object checkApp(Map<String, String> q) {
        for (JsonElement e : seed.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            if (str(app, "project").equals(q.get("project")) && str(app, "mode").equals(q.get("mode"))) {
                int latest = app.get("versionCode").getAsInt();
                int user = Integer.parseInt(q.getOrDefault("userVersion", "0"));
                JsonObject result = new JsonObject();
                result.addProperty("update", latest > user ? 1 : 0);
                result.addProperty("url", baseUrl() + "/files/" + str(app, "file"));
                result.addProperty("latestVersion", latest);
                result.addProperty("userVersion", user);
                return result;
            }
        }
        return 404;
    }

    private JsonObject device(String uuid) {
        return find(devices, "uuid", uuid);
    }

    private static JsonObject find(Iterable<? extends JsonElement> list, String key, Object value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = fail("OK", "");
        r.add("data", data == null ? JsonNull.INSTANCE : data);
        return r;
    }

    private static JsonObject fail(String code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("resultCode", code);
        r.addProperty("resultDescription", description);
        return r;
    }
}
