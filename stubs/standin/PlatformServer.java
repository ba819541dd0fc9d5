/*
 * Stand-in for the game platform's servers (a game's server is not rebuilt): one small server on this
 * machine that answers the host names the SDK calls — the API server
 * {alpha-|dev-|}{kr-|global-}mapi.platform.example/v2, the session server ...sapi.platform.example,
 * the maintenance file on {alpha-}cdn.example, the SSO endpoint on {alpha-|dev-}member.sso-portal.example
 * and the platform's web pages — over HTTPS (443) and HTTP (80). The JVM reaches it through the hosts
 * file stubs/hosts (-Djdk.net.hosts.file) and trusts its own certificate (-Djavax.net.ssl.trustStore);
 * both are set in the pom's surefire argLine, and build-aars.sh makes the certificate with keytool.
 *
 * It speaks the protocol the SDK writes: API bodies are AES-encrypted both ways with the key derived
 * from the access token and the device UUID (sent in X-WELBELOR-Authorization and X-WELBELOR-UUID);
 * /oauth/token and SSO are plain; every answer carries return_code; an unknown or expired token gets
 * HTTP 401. Answers are computed from the requests and kept state: issued tokens, game accounts per
 * partner user, the configuration, banners, products, maintenance windows and each device's push
 * registration, tags and settings. Every request is recorded, so a run can show what reached the server.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    /** The salt both sides put before the token and the UUID when deriving the body key. */
    private static final String kKEY_SALT = "KEY-SALT-PLACEHOLDER";
    public static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** One request as the server saw it; body is the decrypted text. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        /** Whether it came over HTTPS (443) rather than HTTP (80). */
        public final boolean secure;

        Request(String host, String path, Map<String, String> headers, String body, boolean secure) {
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.secure = secure;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        public Map<String, String> form() {
            return parseForm(body);
        }

        /** The request's header of that name, in any case. */
        public String header(String name) {
            return PlatformServer.header(headers, name);
        }
    }

    /** A game account and the partner users joined to it. */
    public static final class Account {
        public final int gameAccountNo;
        public final String pinId;
        public final List<String> partners = new ArrayList<String>();

        Account(int gameAccountNo, String pinId) {
            this.gameAccountNo = gameAccountNo;
            this.pinId = pinId;
        }
    }

    /** A device's push registration (what /push/regist-device sent), its tags and its push settings. */
    private static final class PushDevice {
        JSONObject registration;
        final Set<String> tags = new HashSet<String>();
        final JSONObject settings = new JSONObject();
    }

    private static HttpsServer https;
    private static HttpServer http;

    public static final List<Request> requests = new ArrayList<Request>();
    private static final Map<String, Long> tokens = new HashMap<String, Long>();
    private static final Map<String, Account> accountsByPartner = new HashMap<String, Account>();
    private static final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
    private static int nextAccountNo = 100001;

    /** What /contents/start answers (tests and the start may change it). */
    public static JSONObject startConfig;
    /** The maintenance file (configuration.json); null answers 404. */
    public static JSONObject maintenanceFile;
    /** /contents/banner items. */
    public static JSONArray banners;
    /** /billing/product items. */
    public static JSONArray products;
    /** The SSO session cookie the last SSO sign-in issued. */
    public static String ssoCookie;
    /** API paths (e.g. "/v2/user/login") the server is down for: they answer HTTP 503. */
    public static final Set<String> outage = new HashSet<String>();
    /** What each device (by uuid) sent to the push endpoints. */
    private static final Map<String, PushDevice> pushDevices = new HashMap<String, PushDevice>();

    private PlatformServer() {
    }

    /** Starts the server once per process, with its initial state. */
    public static synchronized void start() throws Exception {
        if (https == null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            ssl.init(kmf.getKeyManagers(), null, null);

            bindLoopback();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", new Router());
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();

            http.createContext("/", new Router());
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        reset();
    }

    /**
     * Binds both servers on 127.0.0.1, which the hosts file names, unless another test JVM on this
     * machine holds its ports; then on the next free loopback address, and the hosts file
     * (-Djdk.net.hosts.file, a copy in target/) is pointed at it before the app looks a name up.
     */
    private static void bindLoopback() throws IOException {
        for (int last = 1; last < 255; last++) {
            String address = "127.0.0." + last;
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            } catch (BindException inUse) {
                continue;
            }
            try {
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            } catch (BindException inUse) {
                http.stop(0);
                http = null;
                continue;
            }
            if (last > 1) {
                Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
                String names = new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8);
                Files.write(hosts, names.replace("127.0.0.1 ", address + " ").getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        throw new IOException("no free loopback address for ports 443 and 80");
    }

    /** Forgets every request, token and account, and sets the default configuration. */
    public static synchronized void reset() throws JSONException {
        requests.clear();
        outage.clear();
        tokens.clear();
        accounts.clear();
        accountsByPartner.clear();
        pushDevices.clear();
        nextAccountNo = 100001;
        ssoCookie = null;
        startConfig = defaultStartConfig();
        maintenanceFile = new JSONObject()
                .put("mocaa_maintenance", new JSONObject().put("mapi", maintenanceEntry(false, 0, 0, "")))
                .put("game_maintenance", new JSONObject());
        banners = new JSONArray();
        products = new JSONArray()
                .put(new JSONObject().put("product_id", "gem_100").put("store_product_id", "com.welbelor.mt.gem100")
                        .put("price", 1100).put("currency_code", "KRW"))
                .put(new JSONObject().put("product_id", "gem_550").put("store_product_id", "com.welbelor.mt.gem550")
                        .put("price", 5500).put("currency_code", "KRW"));
    }

    private static JSONObject defaultStartConfig() throws JSONException {
        String web = "https://web.platform.example";
        return new JSONObject()
                .put("return_code", 1)
                .put("log_level", 1)
                .put("is_multilogin", false)
                .put("push_notification", new JSONObject().put("gcm", "100000000001"))
                .put("url", new JSONObject()
                        .put("notice_url", web + "/notice")
                        .put("event_url", web + "/event")
                        .put("cs_url", web + "/cs")
                        .put("faq_url", web + "/faq")
                        .put("coupon_url", web + "/coupon")
                        .put("post_url", web + "/post")
                        .put("service_policy_url", new JSONObject()
                                .put("ko", web + "/policy/service/ko").put("en", web + "/policy/service/en"))
                        .put("privacy_policy_url", new JSONObject()
                                .put("ko", web + "/policy/privacy/ko").put("en", web + "/policy/privacy/en"))
                        .put("language_code", "en"))
                .put("maintenance", new JSONObject().put("is_open", true).put("message", ""));
    }

    /** One entry of the maintenance file: active when maintenance is on and start <= now <= end. */
    public static JSONObject maintenanceEntry(boolean on, long start, long end, String message) throws JSONException {
        return new JSONObject()
                .put("maintenance", on)
                .put("start", start)
                .put("end", end)
                .put("url", new JSONObject().put("default", ""))
                .put("message", new JSONObject().put("default", message));
    }

    /** Sets (or, with null, removes) the game's own entry in the maintenance file. */
    public static synchronized void setGameMaintenance(String serviceCode, JSONObject entry) throws JSONException {
        JSONObject games = maintenanceFile.getJSONObject("game_maintenance");
        if (entry == null) {
            games.remove(serviceCode.toLowerCase());
        } else {
            games.put(serviceCode.toLowerCase(), entry);
        }
    }

    /** The requests that reached a path (e.g. "/v2/user/login"), oldest first. */
    public static synchronized List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public static synchronized Request last(String path) {
        List<Request> found = requestsTo(path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Makes every issued access token expire, as time would. */
    public static synchronized void expireTokens() {
        for (Map.Entry<String, Long> token : tokens.entrySet()) {
            token.setValue(0L);
        }
    }

    public static synchronized Account accountOf(String partnerCode, String partnerUserId) {
        return accountsByPartner.get(partnerCode + "|" + partnerUserId);
    }

    // ---- crypto (the SDK's body encryption) ----

    public static String deriveKey(String accessToken, String uuid) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest((kKEY_SALT + accessToken + uuid).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = new byte[32];
        byte[] src = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }

    public static String encrypt(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(name, value);
            } catch (IOException e) {
                form.put(pair, "");
            }
        }
        return form;
    }

    // ---- HTTP ----

    /** What a handler answers: status, body and extra headers. */
    static final class Answer {
        final int status;
        final String body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** Whether the exchange this server thread handles came over HTTPS. */
    private static final ThreadLocal<Boolean> SECURE = new ThreadLocal<Boolean>();

    private static final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Answer answer;
            SECURE.set(exchange instanceof HttpsExchange);
            try {
                answer = route(exchange);
            } catch (Exception e) {
                answer = new Answer(500, String.valueOf(e), "text/plain");
            }
            Headers out = exchange.getResponseHeaders();
            out.set("Content-Type", answer.contentType);
            for (Map.Entry<String, String> header : answer.headers.entrySet()) {
                out.add(header.getKey(), header.getValue());
            }
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
            exchange.close();
        }
    }

    private static Answer route(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = readBody(exchange.getRequestBody());
        String raw = new String(bytes, StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }

        if (host.endsWith("mapi.platform.example") || host.endsWith("sapi.platform.example")) {
            return api(host, path, headers, raw);
        }
        if (host.endsWith("cdn.example") && path.equals("/maintenance/configuration.json")) {
            record(host, path, headers, raw);
            synchronized (PlatformServer.class) {
                return maintenanceFile == null ? new Answer(404, "", "text/plain")
                        : new Answer(200, maintenanceFile.toString(), "application/json");
            }
        }
        if (host.endsWith("member.sso-portal.example") && path.equals("/login/MobileOauth")) {
            return sso(host, path, headers, raw);
        }
        record(host, path, headers, raw);
        if (AccountHosts.serves(host)) return AccountHosts.answer(exchange.getRequestMethod(), host, path, headers, exchange.getRequestURI().getRawQuery(), raw);
        if (host.equals("apis.naver.com")) return NaverApi.answer(path, headers);
        if (host.equals("graph.facebook.com")) return GraphApi.answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), header(headers, "Content-Type"), bytes);
        if (host.endsWith("web.platform.example")) {
            return new Answer(200, "<html><body><h1>" + path + "</h1></body></html>", "text/html");
        }
        return new Answer(404, "", "text/plain");
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static synchronized void record(String host, String path, Map<String, String> headers, String body) {
        requests.add(new Request(host, path, headers, body, Boolean.TRUE.equals(SECURE.get())));
    }

    private static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    private static Answer sso(String host, String path, Map<String, String> headers, String raw) {
        record(host, path, headers, raw);
        String authorization = header(headers, "Authorization");
        if (authorization == null || authorization.isEmpty() || !"PRC001".equals(parseForm(raw).get("providerCode"))) {
            return new Answer(401, "", "text/plain");
        }
        Answer answer = new Answer(200, "{\"result\":\"ok\"}", "application/json");
        synchronized (PlatformServer.class) {
            ssoCookie = "SSO_SESSION=" + UUID.randomUUID().toString().replace("-", "");
            answer.headers.put("Set-Cookie", ssoCookie + "; Path=/");
        }
        return answer;
    }

    private static Answer api(String host, String path, Map<String, String> headers, String raw) throws Exception {
        if (path.equals("/v2/oauth/token")) {
            record(host, path, headers, raw);
            Map<String, String> form = parseForm(raw);
            if (!"client_credentials".equals(form.get("grant_type")) || isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
                return new Answer(400, "{\"error\":\"invalid_client\"}", "application/json");
            }
            String access = UUID.randomUUID().toString().replace("-", "");
            synchronized (PlatformServer.class) {
                tokens.put(access, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
            }
            JSONObject token = new JSONObject()
                    .put("access_token", access)
                    .put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
                    .put("token_type", "bearer")
                    .put("expires_in", TOKEN_LIFETIME_SECONDS);
            return new Answer(200, token.toString(), "application/json");
        }

        String authorization = header(headers, "X-WELBELOR-Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String uuid = header(headers, "X-WELBELOR-UUID");
        String key = deriveKey(token, uuid == null ? "" : uuid);
        String body;
        try {
            body = raw.isEmpty() ? "" : decrypt(raw, key);
        } catch (Exception e) {
            body = raw;
        }
        record(host, path, headers, body);
        synchronized (PlatformServer.class) {
            if (outage.contains(path)) {
                return new Answer(503, "", "text/plain");
            }
            Long expiresAt = tokens.get(token);
            if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
                return new Answer(401, "", "text/plain");
            }
        }
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject response = answer(path.replaceFirst("^/v2", ""), request);
        return new Answer(200, encrypt(response.toString(), key), "text/plain");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("return_code", 1);
    }

    private static String partnerKey(String partnerCode, String partnerUserId) {
        return partnerCode + "|" + partnerUserId;
    }

    private static Account newAccount(String partner) {
        Account account = new Account(nextAccountNo++, "PIN" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase());
        accounts.put(account.gameAccountNo, account);
        join(account, partner);
        return account;
    }

    private static void join(Account account, String partner) {
        Account before = accountsByPartner.put(partner, account);
        if (before != null && before != account) {
            before.partners.remove(partner);
        }
        if (!account.partners.contains(partner)) {
            account.partners.add(partner);
        }
    }

    private static void leave(String partner) {
        Account account = accountsByPartner.remove(partner);
        if (account != null) {
            account.partners.remove(partner);
        }
    }

    private static JSONObject accountJson(Account account) throws JSONException {
        return ok().put("game_account_no", account.gameAccountNo).put("pin_id", account.pinId);
    }

    private static int accountNo(JSONObject request) {
        return Integer.parseInt(request.optString("game_account_no", "0"));
    }

    /** The maintenance file's entry (platform first, then the service's) whose window covers now, or null. */
    private static JSONObject activeMaintenance(String serviceCode) {
        if (maintenanceFile == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        JSONObject platform = maintenanceFile.optJSONObject("mocaa_maintenance");
        JSONObject games = maintenanceFile.optJSONObject("game_maintenance");
        JSONObject[] entries = {platform == null ? null : platform.optJSONObject("mapi"),
                games == null ? null : games.optJSONObject(serviceCode.toLowerCase())};
        for (JSONObject entry : entries) {
            if (entry != null && entry.optBoolean("maintenance") && entry.optLong("start") <= now && now <= entry.optLong("end")) {
                return entry;
            }
        }
        return null;
    }

    /** The API's answers, computed from the decrypted request and the kept state. */
    private static synchronized JSONObject answer(String endpoint, JSONObject request) throws JSONException {
        switch (endpoint) {
            case "/user/login": {
                String partner = partnerKey(request.optString("partner_code"), request.optString("partner_user_id"));
                if (isEmpty(request.optString("partner_code")) || isEmpty(request.optString("partner_user_id"))) {
                    return new JSONObject().put("return_code", 90001).put("message", "partner user is required");
                }
                Account account = accountsByPartner.get(partner);
                if (account == null) {
                    account = newAccount(partner);
                }
                return accountJson(account).put("partner_code", request.optString("partner_code"));
            }
            case "/user/me": {
                Account account = accounts.get(accountNo(request));
                if (account == null) {
                    return new JSONObject().put("return_code", 90002).put("message", "unknown game account");
                }
                String partner = account.partners.isEmpty() ? "|" : account.partners.get(0);
                return accountJson(account)
                        .put("partner_type", partner.substring(0, partner.indexOf('|')))
                        .put("partner_user_id", partner.substring(partner.indexOf('|') + 1));
            }
            case "/user/logout":
            case "/user/update-gameaccount-token":
                return accounts.containsKey(accountNo(request)) ? ok()
                        : new JSONObject().put("return_code", 90002).put("message", "unknown game account");
            case "/user/disconnect": {
                Account account = accounts.remove(accountNo(request));
                if (account == null) {
                    return new JSONObject().put("return_code", 90002).put("message", "unknown game account");
                }
                for (String partner : new ArrayList<String>(account.partners)) {
                    leave(partner);
                }
                return ok();
            }
            case "/user/disconnect-by-load":
                leave(partnerKey(request.optString("partner_code"), request.optString("partner_user_id")));
                return ok();
            case "/user/change-partner": {
                String current = partnerKey(request.optString("partner_code"), request.optString("partner_user_id"));
                String added = partnerKey(request.optString("new_partner_code"), request.optString("new_partner_user_id"));
                Account account = accountsByPartner.get(current);
                if (account == null || accountsByPartner.containsKey(added)) {
                    return new JSONObject().put("return_code", 90003).put("message", "partner can't be changed");
                }
                leave(current);
                join(account, added);
                return accountJson(account);
            }
            case "/user/multi-add-partner": {
                Account account = accounts.get(accountNo(request));
                String added = partnerKey(request.optString("add_partner_code"), request.optString("add_partner_user_id"));
                Account other = accountsByPartner.get(added);
                if (account == null) {
                    return new JSONObject().put("return_code", 90002).put("message", "unknown game account");
                }
                if (other != null && other != account) {
                    // The partner already plays another account: the game may load that one.
                    return accountJson(other).put("return_code", 90130);
                }
                join(account, added);
                return accountJson(account);
            }
            case "/user/multi-overwrite-partner": {
                Account account = accounts.get(accountNo(request));
                if (account == null) {
                    return new JSONObject().put("return_code", 90002).put("message", "unknown game account");
                }
                join(account, partnerKey(request.optString("overwrite_partner_code"), request.optString("overwrite_partner_user_id")));
                return accountJson(account);
            }
            case "/contents/start":
                return new JSONObject(startConfig.toString());
            case "/contents/banner":
                return ok().put("total_count", banners.length()).put("items", new JSONArray(banners.toString()));
            case "/contents/maintenance": {
                // The same windows as the maintenance file: closed while the platform's or the game's is on.
                JSONObject window = activeMaintenance(request.optString("service_code"));
                return ok().put("is_open", window == null)
                        .put("message", window == null ? "" : window.getJSONObject("message").optString("default"))
                        .put("memo", "");
            }
            case "/billing/product":
                return ok().put("store_type", request.optString("store_type")).put("products", new JSONArray(products.toString()));
            case "/file/upload-from-binary":
                return ok().put("url", "https://cdn.example/" + request.optString("container") + "/" + request.optString("file_name"));
            case "/push/regist-device":
            case "/push/delete-device":
            case "/push/regist-tag":
            case "/push/delete-tag":
            case "/push/set-push-notification":
            case "/push/update-push-notification":
            case "/push/get-push-notification":
                return push(endpoint, request);
            default:
                // Push open, log, session and game-service calls: recorded above, acknowledged here.
                return ok();
        }
    }

    /**
     * The push endpoints, per device uuid: registration, tags, and the settings that set- and
     * update-push-notification send (every field of theirs, the last sent winning), which
     * get-push-notification answers under the same names. Deleting the device forgets all three.
     */
    private static JSONObject push(String endpoint, JSONObject request) throws JSONException {
        String uuid = request.optString("uuid");
        PushDevice device = pushDevices.get(uuid);
        if (endpoint.equals("/push/get-push-notification")) {
            return new JSONObject(device == null ? "{}" : device.settings.toString()).put("return_code", 1);
        }
        if (endpoint.equals("/push/delete-device")) {
            pushDevices.remove(uuid);
            return ok();
        }
        if (device == null) {
            pushDevices.put(uuid, device = new PushDevice());
        }
        switch (endpoint) {
            case "/push/regist-device":
                device.registration = request;
                break;
            case "/push/regist-tag":
                device.tags.add(request.optString("tag"));
                break;
            case "/push/delete-tag":
                device.tags.remove(request.optString("tag"));
                break;
            default:
                for (Iterator<String> names = request.keys(); names.hasNext(); ) {
                    String name = names.next();
                    device.settings.put(name, request.get(name));
                }
        }
        return ok();
    }
}
