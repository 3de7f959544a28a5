/*
 * Keeps one chat history record per dialogue window, found by its number, which is the window's
 * identifyType. Connect and close only stamp times on the record, while each message adds an entry
 * holding the text, its type, the time and the session id, so one record collects the messages of
 * all sessions of the same window. Every callback loads or creates the record and saves it at
 * once, so the first event of any kind creates it.
 */
package kd.fi.fgptas.service;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.common.constant.ChatHistoryConsts;

/**
 * 对话窗口 websocket 交互服务：每个对话窗口的对话记录保存在 fgptas_chat_history_agent
 */
public class DialogueWSServiceImpl implements IDialogueWSService {

    private static final Log log = LogFactory.getLog(DialogueWSServiceImpl.class);

    private static final String ENTITY = "fgptas_chat_history_agent";

    @Override
    public void onConnect(String sessionId, String identifyType, Map<String, Object> extParams) {
        DynamicObject history = loadOrNew(identifyType);
        history.set(ChatHistoryConsts.OPERATETIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        log.info("sid = {}, 对话记录 {} 已就绪", identifyType, history.getPkValue());
    }

    @Override
    public void onMessage(String sessionId, String identifyType, String message, Map<String, Object> extParams) {
        DynamicObject history = loadOrNew(identifyType);
        Date now = new Date();
        DynamicObject entry = history.getDynamicObjectCollection(ChatHistoryConsts.ENTRYENTITY).addNew();
        entry.set(ChatHistoryConsts.Entry.TYPE, messageType(message));
        entry.set(ChatHistoryConsts.Entry.CONTENT, message);
        entry.set(ChatHistoryConsts.Entry.CHATCREATETIME, now);
        // The session id is kept on each entry because the record itself is keyed by window rather
        // than by session.
        entry.set(ChatHistoryConsts.Entry.AGENT_SESSION_ID, sessionId);
        history.set(ChatHistoryConsts.OPERATETIME, now);
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    @Override
    public void onClose(String sessionId, String identifyType, Map<String, Object> extParams) {
        DynamicObject history = loadOrNew(identifyType);
        // Close touches only the modify time, while connect and message update the operate time
        // instead.
        history.set(ChatHistoryConsts.MODIFYTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * 按对话窗口id（编码）取对话记录，没有则新建
     */
    private static DynamicObject loadOrNew(String identifyType) {
        // Nothing is saved here: each caller sets its own fields and saves, so a new record is
        // first stored together with them.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(ENTITY,
                new QFilter(ChatHistoryConsts.NUMBER, QCP.equals, identifyType).toArray());
        if (history == null) {
            Date now = new Date();
            history = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            history.set(ChatHistoryConsts.NUMBER, identifyType);
            history.set(ChatHistoryConsts.NAME, identifyType);
            // The owner is the user of the request that creates the record, and later events from
            // other users don't change it.
            history.set(ChatHistoryConsts.CHATUSER + "_id", RequestContext.get().getCurrUserId());
            history.set(ChatHistoryConsts.CREATETIME, now);
            history.set(ChatHistoryConsts.MODIFYTIME, now);
        }
        return history;
    }

    /**
     * 消息类型：JSON 消息的 type，其它为 text
     */
    private static String messageType(String message) {
        try {
            Object json = JSON.parse(message);
            // Only a JSON object with a non-null type counts: {"type":"card"} gives card, while an
            // array or an object without type falls through to text.
            if (json instanceof JSONObject && ((JSONObject) json).getString("type") != null) {
                return ((JSONObject) json).getString("type");
            }
        } catch (Exception e) {
            log.info("非JSON消息：{}", message);
        }
        return "text";
    }
}
