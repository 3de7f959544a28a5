// Stand-in for the Kingdee Cosmic platform: the request context of the current thread (user, tenant, account, trace, session).
package kd.bos.context;

import kd.bos.session.SessionDAOFactory;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String tenantId;
    private String accountId;
    private String traceId;
    private String globalSessionId;

    /** The current thread's context, or null when the host or a test has set none. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets the current thread's context; a context with a global session id also registers that session. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
            return;
        }
        CURRENT.set(ctx);
        if (ctx.globalSessionId != null && !ctx.globalSessionId.isEmpty()) {
            SessionDAOFactory.getSessionDAO(ctx.globalSessionId).login(ctx);
        }
    }

    public static RequestContext copy(RequestContext ctx) {
        RequestContext c = new RequestContext();
        if (ctx != null) {
            c.userId = ctx.userId;
            c.userName = ctx.userName;
            c.tenantId = ctx.tenantId;
            c.accountId = ctx.accountId;
            c.traceId = ctx.traceId;
            c.globalSessionId = ctx.globalSessionId;
        }
        return c;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
}
