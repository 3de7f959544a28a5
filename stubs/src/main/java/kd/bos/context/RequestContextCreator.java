// Stand-in for the Kingdee Cosmic platform: builds the current thread's RequestContext from a login session.
package kd.bos.context;

import java.util.UUID;

import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    public static RequestContext createForOnlySesssion(String sessionId, SessionInfo sessionInfo, String source) {
        RequestContext ctx = new RequestContext();
        ctx.setGlobalSessionId(sessionId);
        ctx.setUserId(sessionInfo.getUserId());
        ctx.setUserName(sessionInfo.getUserName());
        ctx.setTenantId(sessionInfo.getTenantId());
        ctx.setAccountId(sessionInfo.getAccountId());
        ctx.setTraceId(source + "-" + UUID.randomUUID().toString().replace("-", ""));
        RequestContext.set(ctx);
        return ctx;
    }
}
