/*
 * Drives the edit page of an audit configuration. It loads the index-method choices from a
 * platform AI service once the GPT privacy agreements are accepted. It opens modal pickers for
 * rules, key fields and agreement dialogs, and writes their results back in closedCallBack,
 * matched by action id. The last clicked entry row is kept in the page cache as text and shared by
 * row clicks, the rule picker and its callback. Changing the entity object rebuilds the whole
 * record from defaults, and Save is cancelled when the entry elements together pass 1000
 * characters.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.fgptas.common.utils.PrivacyUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 审核配置编辑页
 *
 */
public class AuditConfigPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    private static final String RESOURCE = "fi-fgptas-formplugin";
    /**
     * 规则
     */
    @Deprecated
    private static final String RULE = "rule";
    /**
     * 规则编号
     */
    @Deprecated
    private static final String RULE_BE = "rule_be";
    /**
     * Page-cache key holding the last clicked entryentity row index as text; while it is blank,
     * rule results are not written to any row.
     */
    private static final String ROW = "row";
    private static final String CLOSEFSP = "closefsp";
    private static final String PRIVACY_TIP_FSP = "pricacytipfsp";
    /**
     * Page-cache flag: blank or "true" means the privacy check in afterBindData is still due, and
     * "false" means it has already run for this page.
     */
    private static final String AUDIT_CONFIG_CACHE = "audit_config_bind";
    private static final String SAVE_PRIVACY = "save_privacy";
    private static final Log log = LogFactory.getLog(AuditConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // 表头点击事件
        addClickListeners("rule", "index_method", "userkeyfield", "fgptasuser");
        // 表体行点击事件
        final EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        addItemClickListeners("tbmain");
        // 过滤进程
        final BasedataEdit control = (BasedataEdit) this.getControl("process");
        // The process F7 list is adjusted in beforeF7Select before it opens.
        control.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据完成，获取GPT开发平台索引方式字段
     */
    public void afterBindData(EventObject e) {
        try {
            // The privacy check runs only on the first bind (or when the flag is "true"). The flag
            // is set to "false" before the check, so later binds go straight to loading the combo
            // items.
            String s = this.getPageCache().get(AUDIT_CONFIG_CACHE);
            if (StringUtils.isBlank(s) || "true".equals(s)) {
                this.getPageCache().put(AUDIT_CONFIG_CACHE, "false");
                Boolean canNext = isAgreePrivacy();
                // When an agreement dialog was opened instead, the items are loaded later by the
                // CLOSEFSP branch of closedCallBack.
                if (!canNext) {
                    return;
                }
            }
            ComboEdit indexMethod = (ComboEdit) getView().getControl("index_method");
            indexMethod.setComboItems(selectIndex());
        } catch (Exception ex) {
            String error = ResManager.loadKDString("获取GPT开发平台索引方式失败，请检查GPT开发平台设置。", "AuditConfigPlugin_3", RESOURCE);
            getView().showErrorNotification(error);
        }
    }


    /**
     * 是否同意gpt平台隐私政策
     */
    private Boolean isAgreePrivacy() {
        // The map carries four flags: "error", "isAdmin", "adminAgree" and "userAgree". Only the
        // cases below return false, and each of them either notifies or opens a dialog.
        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        if (agreePrivacy.get("error")) {
            String msg = ResManager.loadKDString("请求GPT开发平台协议出错", "PrivacyTipPlugin_2", RESOURCE);
            getView().showErrorNotification(msg);
            return false;
        }
        // An admin whose tenant agreement is unsigned gets the tenant agreement dialog. Its close
        // is handled under CLOSEFSP.
        if (agreePrivacy.get("isAdmin")) {
            if (!agreePrivacy.get("adminAgree")) {
                openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
                return false;
            }
        }
        // Once the admin has agreed, a user who has not agreed gets the tip dialog first. Its
        // close is handled under PRIVACY_TIP_FSP, which can then chain on to the user agreement.
        if (agreePrivacy.get("adminAgree")) {
            if (!agreePrivacy.get("userAgree")) {
                openDialog("fgptas_privacy_tip", "", PRIVACY_TIP_FSP);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens any agreement-related form as a modal. The agreement type and a fixed tip text are
     * passed as custom parameters, and the actionId lets closedCallBack tell the dialogs apart.
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        this.getView().getPageCache().put("showAgreement", "true");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("很抱歉！由于未签署GPT隐私政策，【索引方式获取】出错了， 请签署GPT隐私政策后重新获取。", "PrivacyTipPlugin_0", RESOURCE));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Stored as text because the page cache holds strings; openRuleSelector and the RULE
        // callback parse it back with Integer.parseInt.
        this.getPageCache().put(ROW, row + "");
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // Only "rule" and "userkeyfield" open pickers here; the other registered keys fall through
        // with no action.
        if (RULE.equals(key)) { // 请求进入规则列表
            this.openRuleSelector();
        } else if ("userkeyfield".equals(key)) {
            this.openOrgSelector();
        }
    }

    private void openOrgSelector() {
        // Without an entity object there is no field tree to show, so nothing opens. The chosen
        // field comes back under the "userkeyfield" action id.
        final DynamicObject entity = this.getModel().getDataEntity().getDynamicObject("entityobject");
        if (entity == null) {
            return;
        }
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("entityKey", entity.getString("number"));
        fsp.setCustomParam("entityName", entity.getString("name"));
        fsp.setFormId("fgptas_proptree");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "userkeyfield"));
        this.getView().showForm(fsp);
    }

    /**
     * 查询索引方式字段
     */
    private List<ComboItem> selectIndex() {
        // Calls the ai/gai GaiRagService queryIndexMethod service with no arguments. Its "data"
        // entry is round-tripped through JSON to get a list of maps, and each map's "name" becomes
        // a caption and its "number" a value. If "data" is null, the result is an empty list.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryIndexMethod", new Object[]{});
        log.info(result.toString());
        Object d = result.get("data");
        List<ComboItem> comboItems = new ArrayList<>(8);
        if (d != null) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(d), List.class);
            for (Map<String, Object> datum : data) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(datum.get("name") + ""));
                comboItem.setValue(datum.get("number") + "");
                comboItems.add(comboItem);
            }
        }
        return comboItems;
    }

    private void openRuleSelector() {
        final FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_element_rule");
        final DynamicObject entityObject = (DynamicObject) this.getModel()
                .getValue("entityobject");
        if (entityObject == null) {
            return;
        }
        final String entityNumber = entityObject.getString("number");
        fsp.setCustomParam("entityNumber", entityNumber);
        // When a row was clicked, that row's current rule_be is passed on to the selector. If no
        // row was clicked, the selector opens without it.
        final String row = this.getPageCache().get(ROW);
        if (StringUtils.isNotBlank(row)) {
            final int r = Integer.parseInt(row);
            fsp.setCustomParam(RULE_BE, this.getModel().getValue(RULE_BE, r));
        }
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, RULE));
        this.getView().showForm(fsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        // Only the first change in the change set is read, so its row index is used for the rule
        // branch.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        // Picking a new rule clears that row's rule_be. For this reason the RULE callback sets
        // rule before rule_be, so the new rule_be survives.
        if (RULE.equals(key)) {
            // 清空规则编号
            model.setValue(RULE_BE, null, rowIndex);
        } else if ("userkeyfield".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the displayed key field also clears the stored userkey. Setting a non-blank
            // value leaves userkey for the callback to fill.
            if (StringUtils.isBlank(newValue)) {
                model.setValue("userkey", null);
            }
        } else if ("fgptasuser".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject newUser = (DynamicObject) newValue;
            long newValue1;
            // A primary key that is not a number becomes 0 and skips the check. A failed
            // license-group check only shows a tip; it does not reject the chosen user.
            if (newUser != null && (newValue1 = NumberUtils.toLong(newUser.getPkValue() + "", 0)) != 0) {
                LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(newValue1, 618L);
                if (!licenseCheckResult.getHasLicense()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("建议重新选择GPT财务助手人员：%s", "AuditConfigPlugin_2", RESOURCE), licenseCheckResult.getMsg()));
                }
            }
        } else if ("entityobject".equals(key)) {
            // 切换实体对象时，校验实体并重置数据
            ChangeData changeData = e.getChangeSet()[0];
            try {
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (newValue != null) {
                    // Loading the entity type throws for an entity number whose metadata cannot be
                    // found. This is what the catch below treats as an invalid choice.
                    EntityMetadataCache.getDataEntityType(newValue.getString("number"));
                }
            } catch (Exception ex) {
                getView().showTipNotification(ex.getMessage());
                // 恢复旧值
                model.getDataEntity().beginInit();
                model.setValue("entityobject", changeData.getOldValue());
                model.getDataEntity().endInit();
                getView().updateView();
                return;
            }
            // The record is rebuilt: a fresh fgptas_auditconfig object is created, and every field
            // property applies its default. As a result, entry rows, userkeyfield and userkey all
            // reset.
            model.beginInit();
            //重新new一个DynamicObject,生成默认值
            DynamicObject current = model.getDataEntity();
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("fgptas_auditconfig");
            DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof IFieldHandle) {
                    ((IFieldHandle) property).applyDefaultValue(model, object, 0);
                }
            }
            // Only the new entity object and the listed header fields (index method, prompt,
            // process, user, name) are carried over from the current data.
            object.set("entityobject", changeData.getNewValue());
            object.set("index_method", current.get("index_method"));
            object.set("prompt", current.get("prompt"));
            object.set("process", current.get("process"));
            object.set("fgptasuser", current.get("fgptasuser"));
            object.set("name", current.get("name"));
            // The rebuilt object replaces the page data. One blank entry row is then added so the
            // grid is not empty.
            model.createNewData(object);
            model.createNewEntryRow("entryentity");
            model.endInit();
            this.getView().updateView();
            // Marks the privacy check as done, so the rebind after updateView does not prompt for
            // it again.
            this.getPageCache().put(AUDIT_CONFIG_CACHE, "false");
        }
    }

    /**
     * 窗体关闭事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (RULE.equals(actionId)) { // 审核要素
            Object returnData = closedCallBackEvent.getReturnData();
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, String> data = (Map) returnData;
            // The rule picker result is applied only to the row clicked before it opened. With no
            // clicked row, the returned data is dropped.
            final String row = this.getPageCache().get(ROW);
            if (StringUtils.isNotBlank(row)) {
                final int r = Integer.parseInt(row);
                String rule = data.get(RULE);
                String ruleBE = data.get(RULE_BE);
                this.getModel().setValue(RULE, rule, r);
                this.getModel().setValue(RULE_BE, ruleBE, r);
            }
        } else if ("userkeyfield".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, String> data = (Map) returnData;
            // The returned alias is shown in userkeyfield and the returned key is stored in
            // userkey.
            getModel().setValue("userkeyfield", data.get("alias"));
            getModel().setValue("userkey", data.get("key"));
        } else if (CLOSEFSP.equals(actionId)) {// 平台协议弹窗界面回调事件
            // Blank return data means the agreement was not accepted, so the whole page closes.
            // Otherwise the index-method items are loaded, as afterBindData would have done.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                this.getView().close();
            } else {
                try {
                    ComboEdit indexMethod = (ComboEdit) getView().getControl("index_method");
                    indexMethod.setComboItems(selectIndex());
                } catch (Exception ex) {
                    String error = ResManager.loadKDString("获取GPT开发平台索引方式失败，请检查GPT开发平台设置。", "AuditConfigPlugin_3", RESOURCE);
                    getView().showErrorNotification(error);
                }
            }
        } else if (PRIVACY_TIP_FSP.equals(actionId)) {// 提示弹窗关闭回调事件
            // Declining the tip closes the page. Accepting it opens the user agreement, whose
            // close comes back under CLOSEFSP.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                this.getView().close();
            } else {
                openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = (evt.getProperty()).getName();
        if ("process".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // For the process field only, the list opens with the approved option switched off and
            // a localized caption.
            formShowParameter.setShowApproved(false);
            formShowParameter.setCaption(ResManager.loadKDString("GPT任务列表", "AuditConfigPlugin_0", RESOURCE));
        }
    }


    /**
     * 保存操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            int size = 0;
            // Element lengths are summed over all rows. For example, rows of 400, 400 and 300
            // characters give 1100, which is over the limit, so the save is cancelled.
            for (DynamicObject entry : collection) {
                size += entry.getString("element").length();
            }
            if (size > 1000) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，审核要素总字符数不得多于1000字符。", "AuditConfigPlugin_1", RESOURCE));
                args.setCancel(true);
            }
        }
    }

    /**
     * 拦截页面关闭，去掉状态变化检查
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty("userkey");
        // Clears the changed flag of userkey alone, so a change to that field by itself is not
        // counted by the platform's unsaved-change check on close.
        dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        final IDataModel model = this.getModel();
        // In init mode these resets do not fire propertyChanged. This keeps the entityobject
        // rebuild from running, and the copy ends up with one blank entry row.
        model.beginInit();
        model.setValue("name", null);
        model.setValue("entityobject", null);
        model.setValue("userkeyfield", null);
        model.setValue("userkey", null);
        model.deleteEntryData("entryentity");
        model.createNewEntryRow("entryentity");
        model.endInit();
    }
}
