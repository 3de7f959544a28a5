/*
 * Relays the open, message and close events of a dialogue WebSocket to the remote business service
 * IDialogueWSService of the fi/fgptas application via DispatchServiceHelper. Each event goes
 * through invokeBizService, which first makes sure the current thread has a RequestContext,
 * building one from the connection's session id if needed, and then dispatches by method name.
 * Heartbeat messages whose JSON type is "ping" are dropped before dispatch.
 */
package kd.fi.fgptas.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SessionUtils;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

public class DialogueWSHandler implements WebSocketListener {

    private static final Log log = LogFactory.getLog(DialogueWSHandler.class);

    /**
     * These names must match the case labels in invokeBizService; any other value falls to default
     * and nothing is dispatched.
     */
    private static final String ONCONNECT = "onConnect";

    private static final String ONMESSAGE = "onMessage";

    private static final String ONCLOSE = "onClose";

    @Override
    public String getType() {
        return DialogueWSHandler.class.getName();
    }

    @Override
    public void onConnect(WebSocketObject wsObject) {
        log.info("sid = {}, 财务诊断分析交互服务开始连接", wsObject.getIdentifyType());
        invokeBizService(ONCONNECT, wsObject, null);
        log.info("sid = {}, 财务诊断分析交互服务交互服务连接成功", wsObject.getIdentifyType());
    }

    /**
     * onMessage wsObject.getIdentifyType():对话窗口id, message对话消息
     */
    @Override
    public void onMessage(WebSocketObject wsObject, String message) {
        log.info("sid = {}, 接收到对话窗口消息... message: {}", wsObject.getIdentifyType(), message);

        try {
            JSONObject jsonObject = JSON.parseObject(message);
            // Heartbeat frames end here and never reach the business service.
            if (jsonObject.containsKey("type") && "ping".equals(jsonObject.getString("type"))) {
                return;
            }
        } catch (Exception e) {
            log.error("sid = {}, 处理接收到对话窗口消息... message: {}, e: {}", wsObject.getIdentifyType(), message,
                e);
        }

        invokeBizService(ONMESSAGE, wsObject, message);
    }

    @Override
    public void onClose(WebSocketObject wsObject) {
        log.info("sid = {}, 财务诊断分析互服务关闭连接", wsObject.getIdentifyType());
        invokeBizService(ONCLOSE, wsObject, null);
    }

    private void invokeBizService(String methodName, WebSocketObject wsObject, String msg) {
        String sessionId = wsObject.getSessionId();
        String identifyType = wsObject.getIdentifyType();
        // Runs before dispatch so the remote call sees a context for this session.
        setRequestContext(sessionId, identifyType);

        log.info("财务诊断分析对话窗口, sid = {}, sessionid = {}, start invoke method: {}...", identifyType, sessionId,
            methodName);
        // Always an empty map, sent as the last argument of every dispatched call.
        Map<String, Object> extParams = Collections.emptyMap();
        switch (methodName) {
            case "onConnect":
            case "onClose":
                // Connect and close send three arguments (sessionId, identifyType, extParams);
                // onMessage inserts the raw message before extParams, giving four.
                DispatchServiceHelper.invokeBizService("fi", "fgptas", "IDialogueWSService", methodName,
                    new Object[] {sessionId, identifyType, extParams});
                break;
            case "onMessage":
                DispatchServiceHelper.invokeBizService("fi", "fgptas", "IDialogueWSService", methodName,
                    new Object[] {sessionId, identifyType, msg, extParams});
                break;
            // An unknown name dispatches nothing, yet the end line below is still logged.
            default:
                break;
        }
        log.info("财务诊断分析, sid = {}, method: {} invoke end.", identifyType, methodName);
    }

    /**
     * 当前线程无上下文时，根据会话信息构造上下文
     */
    private void setRequestContext(String sessionId, String identifyType) {
        // An existing thread context is reused; otherwise the session DAO is picked by session id,
        // the raw session map is read and converted to SessionInfo, and a session-only context
        // tagged "MQ" is created.
        if (RequestContext.get() == null) {
            log.info("sid = {}, ws连接获取上下文为空，开始构造上下文对象...", identifyType);
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfoMap = SessionUtils.getSessionInfo(sessionDAO, sessionId);
            SessionInfo sessionInfo = SessionManager.getSessionInfo(sessionInfoMap);
            RequestContextCreator.createForOnlySesssion(sessionId, sessionInfo, "MQ");
        }
    }

}
