/*
 * Copies a request context, switches the copy's user when a non-blank id is given, and makes the
 * copy the current context.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

public class RequestContextHelper {

    /**
     * 复制上下文并切换用户，复制出的上下文同时设为当前上下文
     * @param src 源上下文
     * @param userId 用户id，为空时不切换用户
     **/
    public static RequestContext copy(RequestContext src, String userId) {
        RequestContext context = RequestContext.copy(src);
        if (StringUtils.isNotBlank(userId)) {
            context.setUserId(userId);
        }
        // Code later in this call path sees the copy, not src.
        RequestContext.set(context);
        return context;
    }
}
