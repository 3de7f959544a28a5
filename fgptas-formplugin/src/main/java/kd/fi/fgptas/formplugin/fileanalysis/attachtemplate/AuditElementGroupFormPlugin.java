/*
 * Backs the dialog that edits one element group, using custom parameters its opener passes in. It
 * reads isPresetNode and isNewTemplate to lock fields, and nodeId, nodeName, nodeIdSet and
 * nodeNameSet to check a save. Binding locks fields first. A Save is then checked before it runs:
 * the number must be filled in, follow the naming pattern and be unique, and the name must be
 * present and unique. Only after a successful save are the number, the old number, the name and
 * the id handed back to the parent view.
 */
package kd.fi.fgptas.formplugin.fileanalysis.attachtemplate;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 要素分组弹框
 *
 */
public class AuditElementGroupFormPlugin extends AbstractFormPlugin {

    /**
     * A preset node locks the number, the name and the OK button, so the dialog becomes read-only.
     * When isNewTemplate is false, only the number is locked. A missing flag is read as null and
     * leaves the fields enabled.
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isPresetNode = (Boolean) customParams.get("isPresetNode");
        Boolean isNewTemplate= (Boolean) customParams.get("isNewTemplate");
        if (isPresetNode != null && isPresetNode) {
            this.getView().setEnable(Boolean.FALSE, "number", "name", "btnok");
        }
        if (isNewTemplate != null && !isNewTemplate) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only the Save operation is checked. Each failed check shows a tip, cancels the operation
        // and returns, so at most one message appears.
        if (source instanceof Save) {
            String number = (String) this.getModel().getValue("number");
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写编号。", "AuditElementGroupFormPlugin_3", "fi-fgptas-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
            // For example, "grp_01" passes, while "1grp" and "grp-1" are rejected.
            if (!checkEngLetter(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编号不符合规范，请采用英文字母、数字和下划线命名。", "AuditElementGroupFormPlugin_0", "fi-fgptas-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String oldNumber = (String) customParams.get("nodeId");
            // A number equal to the nodeId the dialog was opened with is not looked up in
            // nodeIdSet, so an unchanged number is never rejected as its own duplicate.
            if (!number.equals(oldNumber)) {
                JSONArray nodeIdSet = (JSONArray) customParams.get("nodeIdSet");
                if (nodeIdSet.contains(number)) {
                    this.getView().showTipNotification(ResManager.loadKDString("分组编号已存在。", "AuditElementGroupFormPlugin_1", "fi-fgptas-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (name == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写名称。", "AuditElementGroupFormPlugin_4", "fi-fgptas-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
            String oldName = (String) customParams.get("nodeName");
            String localeName = name.getLocaleValue();
            // Only the current-locale text of the name is compared, both with the opening nodeName
            // and with nodeNameSet.
            if (!localeName.equals(oldName)) {
                JSONArray nodeNameSet = (JSONArray) customParams.get("nodeNameSet");
                if (nodeNameSet.contains(localeName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("分组名称已存在。", "AuditElementGroupFormPlugin_2", "fi-fgptas-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Data is returned only for the save key and a successful result, so a cancelled or failed
        // save leaves the parent untouched.
        if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = new HashMap();
            returnData.put("number", this.getModel().getValue("number"));
            // The nodeId the dialog was opened with goes back next to the possibly edited number,
            // so the parent receives both old and new values.
            returnData.put("oldNumber", this.getView().getFormShowParameter().getCustomParams().get("nodeId"));
            // toString turns the multi-language name into plain text before it is returned.
            returnData.put("name", (this.getModel().getValue("name")).toString());
            returnData.put("id", this.getModel().getValue("id"));
            this.getView().returnDataToParent(returnData);
        }

    }

    /**
     * Null or empty input returns true, so emptiness is left to the caller's own check. Otherwise
     * the first character must be a letter, followed by any mix of letters, digits or underscores.
     */
    private static boolean checkEngLetter(String number) {
        if (number == null || number.isEmpty())
            return true;
        String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";
        Pattern pattern = Pattern.compile(eng);
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

}
