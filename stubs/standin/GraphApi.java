/*
 * Stand-in for Facebook's Graph API on graph.facebook.com (the Facebook service is not rebuilt), called by the
 * real Facebook SDK 4.39 the app ships. The Facebook login's part — a Facebook user logs in to this app and
 * Facebook issues an access token — is logIn(name, email), one user per token with app-scoped ids of its own;
 * a test sets the token as the SDK's AccessToken. Answers are computed from the kept users:
 * GET /vX.Y/me with the requested fields (id, name, email) and GET /vX.Y/me/ids_for_business (the user's ids
 * in this app and in the business's other app). An unknown token gets Facebook's OAuthException (code 190,
 * HTTP 400). The SDK's own calls (app settings, gatekeepers, app events) get a plain empty answer.
 * Hooked into PlatformServer.route for the host graph.facebook.com.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GraphApi {
    /** This app (facebook_app_id) and the business's other app, where its users get an id too. */
    private static final String kAPP_ID = "100000000000001";
    private static final String kOTHER_APP_ID = "100000000000002";

    /** A user logged in to this app: the access token and the user's ids and profile. */
    public static final class User {
        public final String token;
        public final String id;
        public final String otherAppId;
        public final String name;
        public final String email;

        User(String token, String id, String otherAppId, String name, String email) {
            this.token = token;
            this.id = id;
            this.otherAppId = otherAppId;
            this.name = name;
            this.email = email;
        }
    }

    private static final Map<String, User> users = new HashMap<String, User>();
    private static long nextUserNo = 1;

    private GraphApi() {
    }

    /** A Facebook user logs in to the app: a new access token and the user's app-scoped ids. */
    public static synchronized User logIn(String name, String email) {
        long no = nextUserNo++;
        User user = new User("EAAB" + UUID.randomUUID().toString().replace("-", ""),
                String.valueOf(1000000000000000L + no), String.valueOf(2000000000000000L + no), name, email);
        users.put(user.token, user);
        return user;
    }

    public static synchronized void reset() {
        users.clear();
    }

    static synchronized PlatformServer.Answer answer(String method, String path, String query, String body)
            throws JSONException {
        Map<String, String> params = PlatformServer.parseForm(query);
        params.putAll(PlatformServer.parseForm(body));
        // The SDK writes "/v3.2//me/ids_for_business" for the app's "/me/ids_for_business"; Graph takes both.
        String node = path.replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("/+", "/");
        if (!node.equals("/me") && !node.equals("/me/ids_for_business")) {
            return json(200, "GET".equals(method) ? new JSONObject().put("data", new JSONArray())
                    : new JSONObject().put("success", true));
        }
        User user = users.get(params.get("access_token"));
        if (user == null) {
            return json(400, new JSONObject().put("error", new JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
        }
        if (node.equals("/me")) {
            JSONObject me = new JSONObject();
            String fields = params.get("fields") == null ? "id,name" : params.get("fields");
            for (String field : fields.split(",")) {
                field = field.trim();
                me.putOpt(field, field.equals("id") ? user.id : field.equals("name") ? user.name
                        : field.equals("email") ? user.email : null);
            }
            return json(200, me);
        }
        JSONArray ids = new JSONArray()
                .put(new JSONObject().put("id", user.id).put("app", new JSONObject().put("id", kAPP_ID)))
                .put(new JSONObject().put("id", user.otherAppId).put("app", new JSONObject().put("id", kOTHER_APP_ID)));
        return json(200, new JSONObject().put("data", ids));
    }

    private static PlatformServer.Answer json(int status, JSONObject body) {
        return new PlatformServer.Answer(status, body.toString(), "application/json; charset=UTF-8");
    }
}
