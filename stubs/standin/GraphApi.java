/*
 * Stand-in for Facebook's Graph API on graph.facebook.com (the Facebook service is not rebuilt), called by the
 * real Facebook SDK 4.39 the app ships. The Facebook login's part — a Facebook user logs in to this app and
 * Facebook issues an access token — is logIn(name, email), one user per token with app-scoped ids of its own;
 * a test sets the token as the SDK's AccessToken. Answers are computed from the kept users:
 * GET /vX.Y/me with the requested fields (id, name, email) and GET /vX.Y/me/ids_for_business (the user's ids
 * in this app and in the business's other app). POST /vX.Y/me/staging_resources (multipart/form-data, the
 * photo in the part "file") is the SDK staging a photo for its web share dialog: the photo is kept for the
 * token's user and the answer is its own staging uri, which the dialog's page gets in "media". The share
 * page's part — the player posts — is post(dialogUrl): a post of those staged photos, with a post id of the
 * user's, and the page's redirect with it. An unknown token gets Facebook's OAuthException (code 190,
 * HTTP 400). The SDK's own calls (app settings, gatekeepers, app events) get a plain empty answer.
 * Hooked into PlatformServer.route for the host graph.facebook.com.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GraphApi {
    /** This app (facebook_app_id) and the business's other app, where its users get an id too. */
    private static final String kAPP_ID = "100000000000001";
    private static final String kOTHER_APP_ID = "100000000000002";

    /**
     * A user logged in to this app: the access token, the user's ids and profile, the photos staged with the
     * token (staging uri to the uploaded bytes) and the user's posts (post id to its photos).
     */
    public static final class User {
        public final String token;
        public final String id;
        public final String otherAppId;
        public final String name;
        public final String email;
        public final Map<String, byte[]> stagedPhotos = new LinkedHashMap<String, byte[]>();
        public final Map<String, List<byte[]>> posts = new LinkedHashMap<String, List<byte[]>>();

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
    private static long nextPhotoNo = 1;
    private static long nextPostNo = 1;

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

    /**
     * Facebook's share page, which the SDK's web dialog opened at dialogUrl (access_token, media, redirect_uri):
     * the player posts. The post is made of the photos in media that were staged for the token's user; returns
     * the page's redirect to redirect_uri with the new post_id.
     */
    public static synchronized String post(String dialogUrl) throws JSONException {
        Map<String, String> params = PlatformServer.parseForm(URI.create(dialogUrl).getRawQuery());
        User user = users.get(params.get("access_token"));
        if (user == null) {
            throw new IllegalArgumentException("no user has the dialog's token: " + dialogUrl);
        }
        JSONArray media = new JSONArray(params.get("media"));
        List<byte[]> photos = new ArrayList<byte[]>();
        for (int i = 0; i < media.length(); i++) {
            byte[] photo = user.stagedPhotos.get(media.getString(i));
            if (photo == null) {
                throw new IllegalArgumentException("not staged for the dialog's user: " + media.getString(i));
            }
            photos.add(photo);
        }
        String postId = user.id + "_" + nextPostNo++;
        user.posts.put(postId, photos);
        return params.get("redirect_uri") + "?post_id=" + postId;
    }

    static synchronized PlatformServer.Answer answer(String method, String path, String query, String contentType,
            byte[] body) throws JSONException {
        Map<String, String> params = PlatformServer.parseForm(query);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(contentType.replaceFirst(".*boundary=", ""), body, params, files);
        } else {
            params.putAll(PlatformServer.parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        // The SDK writes "/v3.2//me/ids_for_business" for the app's "/me/ids_for_business"; Graph takes both.
        String node = path.replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("/+", "/");
        // Any other node gets an empty data list for GET, or success true for other methods,
        // whatever the node is. Graph's answer and errors depend on the node it is asked for.
        if (!node.matches("/me(/ids_for_business|/staging_resources)?")) {
            return json(200, "GET".equals(method) ? new JSONObject().put("data", new JSONArray())
                    : new JSONObject().put("success", true));
        }
        // The token is read only from the access_token parameter, in the query or the form body.
        // Graph also accepts it in an Authorization header, which this stub ignores.
        User user = users.get(params.get("access_token"));
        if (user == null) {
            return json(400, new JSONObject().put("error", new JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
        }
        if (node.equals("/me/staging_resources")) {
            String uri = "fbstaging://graph.facebook.com/staging_resources/" + user.id + "_" + nextPhotoNo++;
            user.stagedPhotos.put(uri, files.get("file"));
            return json(200, new JSONObject().put("uri", uri));
        }
        if (node.equals("/me")) {
            JSONObject me = new JSONObject();
            String fields = params.get("fields") == null ? "id,name" : params.get("fields");
            for (String field : fields.split(",")) {
                field = field.trim();
                // A requested field other than id, name or email is silently left out here (putOpt
                // skips the null). Graph answers such a field with an error instead.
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

    /** Splits a multipart/form-data body into its fields and its files (the parts with a filename), by name. */
    private static void parseMultipart(String boundary, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        Pattern name = Pattern.compile("; name=\"([^\"]*)\"");
        for (String part : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (split < 0 || !m.find() || m.start() > split) {
                continue;
            }
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                files.put(m.group(1), content);
            } else {
                fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static PlatformServer.Answer json(int status, JSONObject body) {
        return new PlatformServer.Answer(status, body.toString(), "application/json; charset=UTF-8");
    }
}
