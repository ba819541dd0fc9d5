/*
 * Stand-in for Naver's profile API on apis.naver.com (the Naver service is not rebuilt): the XML endpoint
 * POST /nidlogin/nid/getUserProfile.xml that NaverAuthProvider calls with "Authorization: Bearer <token>".
 * The Naver login screen's part — a Naver user signs in and Naver issues an access token — is signIn(...),
 * whose token a test hands to the Naver SDK stand-in (NaverLoginActivity.completeWithAccessToken). The
 * profile is answered from the signed-in users kept here; an unknown token gets HTTP 401 with Naver's
 * error XML (resultcode 024). Hooked into PlatformServer.route for the host apis.naver.com.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NaverApi {
    private static final String kPROFILE_PATH = "/nidlogin/nid/getUserProfile.xml";

    /** Access token -> {id, email, nickname} of the user it was issued to. */
    private static final Map<String, String[]> users = new HashMap<String, String[]>();

    private NaverApi() {
    }

    /** The Naver user with this id, e-mail and nickname signs in: returns the access token Naver issues. */
    public static synchronized String signIn(String id, String email, String nickname) {
        String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
        users.put(token, new String[] {id, email, nickname});
        return token;
    }

    /** Forgets every issued token (as if each had expired or been revoked). */
    public static synchronized void reset() {
        users.clear();
    }

    static synchronized PlatformServer.Answer answer(String path, Map<String, String> headers) {
        if (!kPROFILE_PATH.equals(path)) {
            return new PlatformServer.Answer(404, "", "text/plain");
        }
        String authorization = null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Authorization")) {
                authorization = header.getValue();
            }
        }
        String[] user = authorization != null && authorization.startsWith("Bearer ")
                ? users.get(authorization.substring(7)) : null;
        if (user == null) {
            return new PlatformServer.Answer(401, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data><result>"
                    + "<resultcode>024</resultcode><message>Authentication failed</message></result></data>",
                    "text/xml;charset=utf-8");
        }
        // The profile carries only email, nickname and id, whereas Naver's profile also lists
        // fields such as gender, age and the profile image.
        return new PlatformServer.Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<data>\n<result>\n"
                + "<resultcode>00</resultcode>\n<message>success</message>\n</result>\n<response>\n"
                + "<email><![CDATA[" + user[1] + "]]></email>\n"
                + "<nickname><![CDATA[" + user[2] + "]]></nickname>\n"
                + "<id><![CDATA[" + user[0] + "]]></id>\n"
                + "</response>\n</data>", "text/xml;charset=utf-8");
    }
}
