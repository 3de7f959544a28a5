package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.accesslog.GPTSkillAccesslogHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.attachtemplate.AuditTemplateUtil;
import kd.fi.fgptas.business.audit.strategy.impl.PictureAnalysis;
import kd.fi.fgptas.common.enums.SkillTypeEnum;
import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据详情对话，返回单据附件的识别结果
 */
public class AuditChatAction implements IGPTAction {
    private static final String BILL_AUDIT_CHAT = "BILL_AUDIT_CHAT";
    private static final Log log = LogFactory.getLog(AuditChatAction.class);

    private final PluginProxy<IPictureAnalysis> pluginProxy = PluginProxy.create(new PictureAnalysis(), IPictureAnalysis.class, "kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis");

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        log.info(String.format("action:%s, params:%s", action, SerializationUtils.toJsonString(map)));
        // An access log entry is written for every action, including unknown ones.
        GPTSkillAccesslogHelper.accesslog(SkillTypeEnum.ATTACHMENT_REVIEW.getCode());
        // Any other action returns this empty map.
        Map<String, String> nextRequest = new HashMap<>(2);
        switch (action) {
            case BILL_AUDIT_CHAT:
                try {
                    nextRequest = doChat(map);
                } catch (Exception ex) {
                    log.error(ex);
                    nextRequest.put("status", "error");
                    nextRequest.put("msg",
                            String.format(ResManager.loadKDString("系统错误：%s", "AuditChatAction_0",
                                    "fi-fgptas-formplugin", new Object[0]), ex.getMessage()));
                }
            default:
                break;
        }
        return nextRequest;
    }

    /**
     * Starts from status "error" with a session-expired message and returns that unless both the
     * page and its cached bill id are found. On success the map holds only "v1". A missing
     * pre-processing row gives an empty map.
     */
    private Map<String, String> doChat(Map<String, String> map) {
        String pageId = map.get("PAGE_ID");
        Map<String, String> nextRequest = new HashMap<>(2);
        nextRequest.put("status", "error");
        nextRequest.put("msg", ResManager.loadKDString("当前会话已失效，请重新发起。", "AuditChatAction_1", "fi-fgptas-formplugin", new Object[0]));
        // 获取页面
        boolean existView = SessionManager.getCurrent().existView(pageId);
        if (!existView) {
            log.warn(String.format("页面%s已失效，请重新发起对话或者回到发起询问的页面。", pageId));
            String error = ResManager.loadKDString("请重新发起对话或者回到发起询问的页面。", "AuditChatAction_2", "fi-fgptas-formplugin", new Object[0]);
            nextRequest.put("msg", error);
            return nextRequest;
        }
        IPageCache pageCache = SessionManager.getCurrent().getViewNoPlugin(pageId).getPageCache();
        if (pageCache != null) {
            String billId = pageCache.get(AttachmentAuditPlugin.CACHE_GPT_BILL_ID);
            if (StringUtils.isBlank(billId)) {
                log.warn(String.format("页面%s已失效，请重新发起对话或者回到发起询问的页面。", pageId));
                String error = ResManager.loadKDString("请重新发起对话或者回到发起询问的页面。", "AuditChatAction_2", "fi-fgptas-formplugin", new Object[0]);
                nextRequest.put("msg", error);
                return nextRequest;
            }
            DynamicObject modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new",
                    new QFilter[]{new QFilter("billid", "=", Long.parseLong(billId))});
            Map<String, String> resultMap = new HashMap<>(4);
            if (modalPreResult == null) {
                log.error(String.format("单据%s预处理结果不存在", billId));
                return resultMap;
            } else {
                resultMap.put("v1", joinOcrResult(modalPreResult));
            }
            return resultMap;
        }
        log.warn(String.format("页面%s已失效，请重新发起对话或者回到发起询问的页面。", pageId));
        String error = ResManager.loadKDString("请重新发起对话或者回到发起询问的页面。", "AuditChatAction_2", "fi-fgptas-formplugin", new Object[0]);
        nextRequest.put("msg", error);
        return nextRequest;
    }

    /**
     * Only entries with SUCCESS or NO_STRUCTURED status are included, one "attachname:result" line
     * each, joined by newlines. If none qualify, the result is an empty string.
     */
    private String joinOcrResult(DynamicObject modal) {
        StringJoiner sj = new StringJoiner("\n");
        DynamicObjectCollection entry = modal.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entry) {
            String status = object.getString("auditelementstatus");
            if (!AuditElementStatus.SUCCESS.getStatus().equals(status) && !AuditElementStatus.NO_STRUCTURED.getStatus().equals(status)) {
                continue;
            }
            String auditDisplayResult = AuditTemplateUtil.toDisplayName(object.getString("auditelementresult_tag"), object.getDynamicObject("attachtemplate").getLong("id"));
            sj.add(object.getString("attachname") + ":" + auditDisplayResult);
        }
        return sj.toString();
    }
}
