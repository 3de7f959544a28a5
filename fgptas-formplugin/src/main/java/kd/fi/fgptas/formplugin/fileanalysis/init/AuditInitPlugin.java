/*
 * Drives the single-record audit model setup form. When the form opens, createNewData loads the
 * existing fgptas_audit_init record if one exists, and afterBindData fills the llm drop-down from
 * the AI service's model list. The llm_change toolbar button asks for confirmation first. On Yes,
 * the callback temporarily switches the request context to the configured user. It then pushes the
 * chosen model onto every referenced prompt through the GAI service and copies the service name
 * onto each local gai_prompt record. Finally it restores the context, stamps the change time and
 * saves the form.
 */
package kd.fi.fgptas.formplugin.fileanalysis.init;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.formplugin.fileanalysis.AuditConfigPlugin;

/**
 * 稽核模型
 */
public class AuditInitPlugin extends AbstractFormPlugin {
    /**
     * Resource id used when loading every localized string in this form.
     */
    private static final String RESOURCE = "fi-fgptas-formplugin";
    private static final Log log = LogFactory.getLog(AuditConfigPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        // Registering the tbmain toolbar routes its button clicks to itemClick.
        this.addItemClickListeners("tbmain");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The item key also serves as the confirm callback id, which confirmCallBack matches on.
        if ("llm_change".equals(itemKey)) {
            String confirmMsg;
            boolean dataChanged = this.getModel().getDataChanged();
            // If there are unsaved edits, the message lists the display names of the dirty
            // properties, joined with "；".
            if (dataChanged) {
                List<String> names = new ArrayList<>();
                this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties().iterator().forEachRemaining(p -> {
                    if (p != null && p.getDisplayName() != null) {
                        names.add(p.getDisplayName().toString());
                    }
                });
                confirmMsg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接覆盖语言模型？\n变动字段：%1$s", "AuditInitPlugin_1", RESOURCE, new Object[0]), String.join("；", names));
            } else {
                // With no pending edits, the message names the llm value currently on the form.
                Object llm = this.getModel().getValue("llm");
                confirmMsg = String.format(ResManager.loadKDString("语言模型替换会将当前界面的【语言模型：%1$s】更新至已选择的提示词中，是否继续进行？", "AuditInitPlugin_0", RESOURCE, new Object[0]), llm);
            }
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(itemKey));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The original context is captured before any switch so it can be restored on every exit
        // path.
        RequestContext requestContext = RequestContext.get();
        if ("llm_change".equals(callBackId)) {
            // Only a Yes result continues; any other result changes nothing.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The copied context is bound to the fgptasuser_id value, which string
                // concatenation turns into text, so the remote calls below run under that user.
                RequestContext mserviceContext = RequestContextHelper.copy(RequestContext.get(),getModel().getValue("fgptasuser_id") + "");
                RequestContext.set(mserviceContext);
                try {
                    List<String> promptTags = Arrays.asList("prompt_img_clarify_id", "prompt_text_clarify_id", "prompt_img_id", "prompt_text_id", "prompt_risk_id");
                    // Five prompt reference fields are read and empty ones are dropped.
                    List<Object> values = promptTags.stream().map(p -> this.getModel().getValue(p)).filter(Objects::nonNull).collect(Collectors.toList());
                    // The set removes duplicates when several fields point to the same prompt. One
                    // fixed prompt id is always added, so at least one prompt is updated even when
                    // every field is empty.
                    Set<Object> promptPks = new HashSet<>(8);
                    promptPks.addAll(values);
                    promptPks.add(1929681412017891328L);
                    // A single requestId is shared by every update call and log line in this run.
                    UUID uuid = UUID.randomUUID();
                    String serviceNumber = (String) this.getModel().getValue("llm");
                    // The service display name is looked up once and written onto every prompt
                    // record below.
                    Map<String, Object> serviceMap = (Map) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getService", new Object[]{serviceNumber});
                    Object serviceName = serviceMap.get("name");
                    log.info("语言模型替换为" + serviceNumber + ", requestId：" + uuid);
                    for (Object promptPk : promptPks) {
                        JSONObject requiredParamsJo = new JSONObject();
                        requiredParamsJo.put("requestId", uuid.toString());
                        JSONObject bizParamsJo = new JSONObject();
                        bizParamsJo.put("promptId", promptPk);
                        bizParamsJo.put("llmNumber", serviceNumber);
                        String result = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "updatePrompt", new Object[]{requiredParamsJo.toJSONString(), bizParamsJo.toJSONString()});
                        JSONObject resultObject = JSONObject.parseObject(result);
                        // The first failed update restores the context, shows errMsg and returns.
                        // Later prompts are skipped, prompts already updated stay updated, and the
                        // time stamp and save below do not run.
                        if (!resultObject.getBooleanValue("status")) {
                            RequestContext.set(requestContext);
                            this.getView().showErrorNotification(resultObject.getString("errMsg"));
                            return;
                        }
                        // After the remote update succeeds, the local gai_prompt record's
                        // service_name is set to match. If no record is found, this step is
                        // skipped.
                        QFilter qFilter = new QFilter("id", "=", promptPk);
                        DynamicObject prompt = BusinessDataServiceHelper.loadSingle("gai_prompt", "number,name,service_name", new QFilter[]{qFilter});
                        if (prompt != null) {
                            prompt.set("service_name", serviceName);
                            SaveServiceHelper.save(new DynamicObject[]{prompt});
                        }
                        log.info(String.format("语言模型替换：%s，promptId：%s，requestId：%s，结果：%s", serviceName, promptPk, uuid, result));
                    }
                } finally {
                    // Runs even when an exception escapes, so the caller's context is never left
                    // switched.
                    RequestContext.set(requestContext);
                }
                // Reached only after every prompt update succeeded. It records the change time and
                // triggers the form's own save.
                this.getModel().setValue("llm_change_time", new Date());
                this.getView().invokeOperation("save");
            }

        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The form holds a single record: the first fgptas_audit_init id is queried with no
        // filter. If one is found, the fully loaded entity replaces the blank one, so the form
        // edits it; otherwise the new blank record stays.
        DynamicObject queryObject = QueryServiceHelper.queryOne("fgptas_audit_init", "id", null);
        if (queryObject != null) {
            long id = queryObject.getLong("id");
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id, "fgptas_audit_init");
            e.setDataEntity(dataEntity);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The drop-down options are rebuilt from the AI service on every bind rather than coming
        // from fixed metadata.
        List<ComboItem> llmComboItem = createLlmComboItem();
        ComboEdit llm = (ComboEdit) this.getView().getControl("llm");
        llm.setComboItems(llmComboItem);
    }

    /**
     * Each model from getLlmList becomes one item whose value is its number. Its caption is the
     * name plus a configured marker when active is TRUE; any other active value, including
     * missing, gives the unconfigured marker. For example, {name "X", number "x1", active true}
     * gives the caption "X（实例已配置）" and the value "x1".
     */
    private List<ComboItem> createLlmComboItem() {
        List<Map<String, Object>> serviceList = (List) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getLlmList", new Object[0]);
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        Iterator iterator = serviceList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> service = (Map) iterator.next();
            ComboItem comboItem = new ComboItem();
            if (Boolean.TRUE.equals(service.get("active"))) {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）", "AuditInitPlugin_2", RESOURCE, new Object[]{service.get("name")})));
            } else {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例未配置）", "AuditInitPlugin_3", RESOURCE, new Object[]{service.get("name")})));
            }
            comboItem.setValue((String) service.get("number"));
            list.add(comboItem);
        }
        return list;
    }

}
