/*
 * Stand-in for the store's IAI server, for the tests and the example only (the real one can't be
 * had here). It serves the endpoints that IabApi names on 127.0.0.1, computing each reply from the
 * request and its own state: nonces tied to the Iai-Authorization that asked for them and sent
 * back RSA-encrypted with the app's public key, item info, the owned items a page at a time, and
 * purchases paid with points. It starts unpaid: nothing owned, no points; only a test's own call
 * (givePoints, giveItem) changes that.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.IabApi;

public final class StoreServer {
    public int pageSize = 2;

    private final KeyPair keys;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> nonces = new HashMap<String, String>();          // nonce -> user
    private final Map<String, JSONObject> catalog = new HashMap<String, JSONObject>(); // item id -> item
    private final Map<String, Integer> points = new HashMap<String, Integer>();
    private final Map<String, List<String>> owned = new HashMap<String, List<String>>();

    public StoreServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StoreServer.this.handle(exchange);
            }
        });
        server.start();
    }

    // The app's key: Base64 X.509
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    // Points IabApi's URL fields at this server
    public void pointIabApi() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IabApi.chargeUrl = base + "charge/";
        IabApi.apiUrl = base + "api/";
        IabApi.nonceUrl = IabApi.apiUrl + "iai/3/nonce";
        IabApi.purchaseUrl = IabApi.apiUrl + "iai/3/purchase/in_app_item";
        IabApi.inAppItemsUrl = IabApi.apiUrl + "iai/3/in_app_items";
        IabApi.purchaseItemUrl = IabApi.apiUrl + "iai/3/purchase/in_app_item";
    }

    public synchronized void addItem(String itemId, String name, int price) throws JSONException {
        catalog.put(itemId, new JSONObject().put("in_app_item_id", itemId).put("in_app_item_name", name)
                .put("description", name).put("price", price));
    }

    public synchronized void givePoints(String user, int amount) {
        points.put(user, pointsOf(user) + amount);
    }

    public synchronized void giveItem(String user, String itemId) {
        ownedBy(user).add(itemId);
    }

    public synchronized boolean owns(String user, String itemId) {
        return ownedBy(user).contains(itemId);
    }

    public void stop() {
        server.stop(0);
    }

    private int pointsOf(String user) {
        return points.containsKey(user) ? points.get(user) : 0;
    }

    private List<String> ownedBy(String user) {
        if (!owned.containsKey(user)) owned.put(user, new ArrayList<String>());
        return owned.get(user);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String user = exchange.getRequestHeaders().getFirst("Iai-Authorization");
        Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        JSONObject reply;
        try {
            if (path.endsWith("/iai/3/nonce")) {
                if (user == null || user.isEmpty()) {
                    reply = error(401, "認証に失敗しました。");
                } else {
                    String nonce = Long.toHexString(random.nextLong());
                    nonces.put(nonce, user);
                    reply = new JSONObject().put("nonce", nonce);
                }
            } else if (path.endsWith("/iai/3/in_app_items")) {
                reply = itemInfo(user, params);
            } else if (path.endsWith("/iai/3/purchase/in_app_item") && exchange.getRequestMethod().equals("GET")) {
                reply = ownedItems(params);
            } else if (path.endsWith("/iai/3/purchase/in_app_item")) {
                reply = purchase(user, params);
            } else {
                reply = error(404, "Not Found: " + path);
            }
        } catch (Exception e) {
            reply = error(400, e.toString());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.optInt("error", 200), body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject itemInfo(String user, Map<String, List<String>> params) throws Exception {
        if (!checkNonce(user, params)) return error(401, "nonce が不正です。");
        JSONArray items = new JSONArray();
        for (String itemId : list(params, "in_app_item_ids[]")) {
            if (!catalog.containsKey(itemId)) return error(404, "アイテムが見つかりません。(" + itemId + ")");
            items.put(catalog.get(itemId));
        }
        return new JSONObject().put("in_app_items", items);
    }

    private JSONObject ownedItems(Map<String, List<String>> params) throws Exception {
        String user = nonces.get(first(params, "nonce"));
        if (user == null) return error(401, "nonce が不正です。");
        List<String> items = ownedBy(user);
        String token = first(params, "continuation_token");
        int start = token == null ? 0 : Integer.parseInt(token);
        int end = Math.min(items.size(), start + pageSize);
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            String data = new JSONObject().put("in_app_item_id", items.get(i))
                    .put("package_name", first(params, "package_name")).toString();
            page.put(new JSONObject().put("in_app_item_id", items.get(i))
                    .put("purchase_data", data).put("signature", sign(data)));
        }
        JSONObject reply = new JSONObject().put("in_app_items", page);
        if (end < items.size()) reply.put("continuation_token", String.valueOf(end));
        return reply;
    }

    private JSONObject purchase(String user, Map<String, List<String>> params) throws Exception {
        if (!checkNonce(user, params)) return error(401, "nonce が不正です。");
        String itemId = first(params, "in_app_item_id");
        JSONObject item = catalog.get(itemId);
        if (item == null) return error(404, "アイテムが見つかりません。(" + itemId + ")");
        if (owns(user, itemId)) return error(403, "already owned");
        int price = item.getInt("price");
        if (pointsOf(user) < price) return error(402, "ポイントが足りません。");
        points.put(user, pointsOf(user) - price);
        ownedBy(user).add(itemId);
        String data = new JSONObject().put("in_app_item_id", itemId).put("package_name", first(params, "package_name"))
                .put("developer_payload", first(params, "developer_payload")).toString();
        return new JSONObject().put("inapp_purchase_data", data).put("inapp_data_signature", sign(data));
    }

    // The nonce comes back encrypted with the app's public key; it must be one given to this user.
    private boolean checkNonce(String user, Map<String, List<String>> params) throws Exception {
        String encrypted = first(params, "encrypt_nonce");
        if (user == null || encrypted == null) return false;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String nonce = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        return user.equals(nonces.get(nonce));
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("error", code).put("error_description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!params.containsKey(key)) params.put(key, new ArrayList<String>());
            params.get(key).add(value);
        }
        return params;
    }

    private static List<String> list(Map<String, List<String>> params, String key) {
        return params.containsKey(key) ? params.get(key) : new ArrayList<String>();
    }

    private static String first(Map<String, List<String>> params, String key) {
        return params.containsKey(key) ? params.get(key).get(0) : null;
    }
}
