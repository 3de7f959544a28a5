// Stand-in for the Kingdee Cosmic platform: session helpers (session info from stored attributes, CSRF token of a session).
package kd.bos.session;

import java.util.Map;
import java.util.UUID;

public class SessionManager {

    public static SessionInfo getSessionInfo(Map<String, String> attributes) {
        return new SessionInfo(attributes.get("userId"), attributes.get("userName"),
                attributes.get("tenantId"), attributes.get("accountId"));
    }

    /** The session's CSRF token, made on first use. */
    public static String getCSRFTokenValue(String globalSessionId) {
        SessionDAO dao = SessionDAOFactory.getSessionDAO(globalSessionId);
        synchronized (dao) {
            String token = dao.get("csrfToken");
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                dao.put("csrfToken", token);
            }
            return token;
        }
    }
}
