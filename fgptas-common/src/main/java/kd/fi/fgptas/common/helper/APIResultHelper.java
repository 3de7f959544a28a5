/*
 * Builds the map returned by interface calls: every map gets a code and a message, success maps
 * also get data, and all of them get a traceId when the current request context has a non-blank
 * one. Errors come either from a module error code, optionally formatted with arguments, or from a
 * platform exception's own error code.
 */
package kd.fi.fgptas.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.fgptas.common.enums.FgptasErrorCode;

/**
 * 接口统一返回
 */
public class APIResultHelper {

    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String TRACE_ID = "traceId";
    private static final String DATA = "data";

    /**
     * The data value is stored even when null, so the "data" key is always present in a success
     * map.
     */
    public static Map<String, Object> buildOk(Object data){
        Map<String, Object> resp = new HashMap<>(8);
        setCommonResponse(resp);

        resp.put(CODE, FgptasErrorCode.OK.getCode());
        resp.put(MESSAGE, FgptasErrorCode.OK.getMessage());
        resp.put(DATA, data);

        return resp;
    }
    /**
     * Passes an empty array, which takes the branch that keeps the message unformatted.
     */
    public static Map<String, Object> buildErr(FgptasErrorCode errorCode){
        return buildErr(errorCode, new Object[0]);
    }

    /**
     * Code and message are copied from the exception's error code, and no data key is added.
     */
    public static Map<String, Object> buildErr(KDException exception){
        Map<String, Object> resp = new HashMap<>(8);
        setCommonResponse(resp);

        ErrorCode errorCode = exception.getErrorCode();
        resp.put(CODE, errorCode.getCode());
        resp.put(MESSAGE, errorCode.getMessage());

        return resp;
    }

    public static Map<String, Object> buildErr(FgptasErrorCode errorCode, Object... messageParams){
        Map<String, Object> resp = new HashMap<>(8);
        setCommonResponse(resp);

        resp.put(CODE, errorCode.getCode());

        // 对不确定的错误信息进行格式化
        if(messageParams == null || messageParams.length == 0){
            resp.put(MESSAGE, errorCode.getMessage());
        } else{
            String message = String.format(errorCode.getMessage(), messageParams);
            resp.put(MESSAGE, message);
        }

        return resp;
    }


    /**
     * The traceId key is left out when there is no context or the id is blank, so callers cannot
     * rely on it being present.
     */
    private static void setCommonResponse(Map<String, Object> resp){
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null && StringUtils.isNotBlank(requestContext.getTraceId())){
            resp.put(TRACE_ID, requestContext.getTraceId());
        }
    }

}
