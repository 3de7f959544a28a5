// Stand-in for the Kingdee Cosmic platform: reads a session's stored attributes.
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.session.SessionDAO;

public class SessionUtils {

    public static Map<String, String> getSessionInfo(SessionDAO sessionDAO, String sessionId) {
        return sessionDAO.getAll();
    }
}
