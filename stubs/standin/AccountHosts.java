/*
 * Stand-in for the sign-in provider's OAuth and account API hosts (the sign-in service is not
 * rebuilt): KR {alpha-|dev-|}apis.auth-provider.example (OAuth) and {alpha-|dev-|}account.auth-provider.example
 * (account API), JP {alpha-|dev-|}apis.platform-jp.example and {alpha-|dev-|}account.platform-jp.example,
 * GLOBAL {one-alpha-|dev-|}apis.platform.example (OAuth and account API on one host). PlatformServer
 * records every request and hands these hosts to answer().
 *
 * GET /OAuth/Authorize answers the sign-in page. The page's part — the user signs in and the page
 * redirects to redirect_uri with a code — is signIn(authorizeUrl, email, nickname), which issues the
 * code for that request and returns the redirect URL. POST /OAuth/Token (form) turns a code it issued
 * (grant_type authorization_code, same client and redirect_uri) or a refresh token it issued
 * (grant_type refresh_token) into access_token, refresh_token and expires_in; an unknown client or
 * refresh token gets 401, a bad code 400, each with an "error" field. POST /Account/GetInfo with a
 * Bearer token it issued answers account_no, email and nickname; unknown or expired tokens get 401.
 * Clients are the game's sections of PlatformServer.startConfig (welbelor_kr_auth, welbelor_jp_auth,
 * welbelor_global_auth: client_id, client_secret). Each environment (live, alpha, dev) of each
 * service is its own site with its own users, codes and tokens.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AccountHosts {
    public static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static final String kHOSTS = "(one-alpha-|alpha-|dev-)?(apis|account)\\.(auth-provider|platform-jp|platform)\\.example";

    /** A user of one site. */
    private static final class User {
        final long accountNo;
        final String email;
        final String nickname;

        User(long accountNo, String email, String nickname) {
            this.accountNo = accountNo;
            this.email = email;
            this.nickname = nickname;
        }
    }

    /** What a code or refresh token stands for: a user's consent to a client. */
    private static final class Grant {
        final String site;
        final String clientId;
        final String redirectUri;
        final User user;

        Grant(String site, String clientId, String redirectUri, User user) {
            this.site = site;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.user = user;
        }
    }

    private static final Map<String, User> users = new HashMap<String, User>();
    private static final Map<String, Grant> codes = new HashMap<String, Grant>();
    private static final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();
    private static final Map<String, Grant> accessTokens = new HashMap<String, Grant>();
    private static final Map<String, Long> accessExpiry = new HashMap<String, Long>();
    private static long nextAccountNo = 7000001;

    private AccountHosts() {
    }

    static boolean serves(String host) {
        return host.matches(kHOSTS);
    }

    /** Forgets every user, code and token. */
    public static synchronized void reset() {
        users.clear();
        codes.clear();
        refreshTokens.clear();
        accessTokens.clear();
        accessExpiry.clear();
        nextAccountNo = 7000001;
    }

    /** Makes every issued access token expire, as time would; refresh tokens stay valid. */
    public static synchronized void expireTokens() {
        for (Map.Entry<String, Long> expiry : accessExpiry.entrySet()) {
            expiry.setValue(0L);
        }
    }

    /**
     * What the sign-in page does when the user signs in: issues a code for the authorize request
     * and returns the URL the page redirects to (redirect_uri?code=..&state=..).
     */
    public static synchronized String signIn(String authorizeUrl, String email, String nickname) throws Exception {
        URI uri = new URI(authorizeUrl);
        Map<String, String> query = PlatformServer.parseForm(uri.getRawQuery());
        String site = site(uri.getHost());
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        if (!serves(uri.getHost()) || !"/OAuth/Authorize".equals(uri.getPath()) || !"code".equals(query.get("response_type"))
                || secretOf(uri.getHost(), clientId) == null || isEmpty(redirectUri)) {
            throw new IllegalArgumentException("not an authorize request of a known client: " + authorizeUrl);
        }
        User user = users.get(site + "|" + email);
        if (user == null) {
            user = new User(nextAccountNo++, email, nickname);
            users.put(site + "|" + email, user);
        }
        String code = random();
        codes.put(code, new Grant(site, clientId, redirectUri, user));
        return redirectUri + "?code=" + code + "&state=" + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8");
    }

    static PlatformServer.Answer answer(String method, String host, String path, Map<String, String> headers, String query, String body)
            throws JSONException {
        boolean oauthHost = host.matches("(one-alpha-|alpha-|dev-)?apis\\..*");
        boolean accountHost = !oauthHost || host.endsWith("apis.platform.example");
        if (oauthHost && path.equals("/OAuth/Authorize") && "GET".equals(method)) {
            Map<String, String> request = PlatformServer.parseForm(query);
            if (secretOf(host, request.get("client_id")) == null || isEmpty(request.get("redirect_uri"))) {
                return new PlatformServer.Answer(400, "<html><body>invalid_client</body></html>", "text/html");
            }
            return new PlatformServer.Answer(200, "<html><body><form method=\"post\">"
                    + "<input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button>"
                    + "</form></body></html>", "text/html");
        }
        if (oauthHost && path.equals("/OAuth/Token") && "POST".equals(method)) {
            return token(host, PlatformServer.parseForm(body));
        }
        if (accountHost && path.equals("/Account/GetInfo") && "POST".equals(method)) {
            return accountInfo(host, headers);
        }
        return new PlatformServer.Answer(404, "", "text/plain");
    }

    private static synchronized PlatformServer.Answer token(String host, Map<String, String> form) throws JSONException {
        String secret = secretOf(host, form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            return error(401, "invalid_client");
        }
        String site = site(host);
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant.site.equals(site) || !grant.clientId.equals(form.get("client_id"))
                    || !grant.redirectUri.equals(form.get("redirect_uri"))) {
                return error(400, "invalid_grant");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (grant == null || !grant.site.equals(site) || !grant.clientId.equals(form.get("client_id"))) {
                return error(401, "invalid_grant");
            }
        } else {
            return error(400, "unsupported_grant_type");
        }
        String access = random();
        String refresh = random();
        accessTokens.put(access, grant);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        refreshTokens.put(refresh, grant);
        JSONObject token = new JSONObject()
                .put("access_token", access)
                .put("refresh_token", refresh)
                .put("token_type", "bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS);
        return new PlatformServer.Answer(200, token.toString(), "application/json");
    }

    private static synchronized PlatformServer.Answer accountInfo(String host, Map<String, String> headers) throws JSONException {
        String authorization = null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Authorization")) {
                authorization = header.getValue();
            }
        }
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Grant grant = accessTokens.get(token);
        if (grant == null || !grant.site.equals(site(host)) || accessExpiry.get(token) < System.currentTimeMillis()) {
            return error(401, "invalid_token");
        }
        JSONObject account = new JSONObject()
                .put("account_no", grant.user.accountNo)
                .put("email", grant.user.email)
                .put("nickname", grant.user.nickname);
        return new PlatformServer.Answer(200, account.toString(), "application/json");
    }

    /** The client's secret from the game's section of the platform configuration, or null. */
    private static String secretOf(String host, String clientId) {
        String section = host.contains("auth-provider") ? "welbelor_kr_auth"
                : host.contains("platform-jp") ? "welbelor_jp_auth" : "welbelor_global_auth";
        JSONObject client = PlatformServer.startConfig.optJSONObject(section);
        if (client == null || isEmpty(clientId) || !clientId.equals(client.optString("client_id"))) {
            return null;
        }
        return client.optString("client_secret");
    }

    /** One site per service and environment: the host without its apis./account. part. */
    private static String site(String host) {
        return host.replaceFirst("(apis|account)\\.", "");
    }

    private static PlatformServer.Answer error(int status, String error) throws JSONException {
        return new PlatformServer.Answer(status, new JSONObject().put("error", error).toString(), "application/json");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
