// Stand-in for the Kingdee Cosmic platform: a login session's stored attributes (userId, userName, tenantId, accountId, ...).
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class SessionDAO {
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public String get(String key) {
        return attributes.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public Map<String, String> getAll() {
        return new HashMap<>(attributes);
    }

    /** Records the user of a context set by the host as this session's user. */
    public void login(RequestContext ctx) {
        put("userId", ctx.getUserId());
        put("userName", ctx.getUserName());
        put("tenantId", ctx.getTenantId());
        put("accountId", ctx.getAccountId());
    }
}
