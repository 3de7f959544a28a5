/*
 * Turns a model's audit-element result, keyed by element numbers, into a JSON object keyed by
 * element names for display, using the element layout of one attachment template. The template
 * layout is fetched first; then the result JSON is parsed. Each group in the layout is walked:
 * entry groups become an array of row objects under the group name, and other groups write their
 * elements directly at the top level. A value that is missing or equal to its element's name
 * becomes an empty string.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件审核要素工具
 */
public class AuditTemplateUtil {

    /**
     * 将大模型识别的审核要素结果中以要素编码为键的值转换为以要素名称为键，用于界面显示<br>
     * 分录分组以分组名称为键输出为数组；非分录要素直接以要素名称为键输出<br>
     * 值为空或与要素名称相同时输出空字符串<br>
     * 未找到模板要素信息、结果为空或无法解析时返回原结果
     *
     * @param auditElementResult 大模型识别的审核要素结果（JSON）
     * @param attachTemplateId   附件模板ID
     * @return 用于界面显示的结果（JSON）
     */
    public static String toDisplayName(String auditElementResult, long attachTemplateId) {
        // The lookup takes a list but is given just this template, so the returned map is keyed by
        // that single id.
        Map<Long, Map<String, Object>> data = AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singletonList(attachTemplateId));
        if (data == null || data.isEmpty()) return auditElementResult;

        Map<String, Object> auditElementMap = data.get(attachTemplateId);
        if (auditElementMap == null) return auditElementResult;
        if (StringUtils.isEmpty(auditElementResult)) return auditElementResult;
        JSONObject auditElement;
        try {
            // Only a JSONException falls back to the raw input. Any other parse failure
            // propagates.
            auditElement = JSONObject.parseObject(auditElementResult);
        } catch (JSONException jsonException) {
            return auditElementResult;
        }
        JSONObject display = new JSONObject();

        // Each group map is expected to carry isEntry, auditElementList, groupNo and groupName.
        // isEntry is unboxed, so it must be present.
        List<Map<String, Object>> details = (List<Map<String, Object>>) auditElementMap.get("details");
        for (final Map<String, Object> groupInfo : details) {
            boolean isEntry = (Boolean) groupInfo.get("isEntry");
            List<Map<String, Object>> auditElementList = (List<Map<String, Object>>) groupInfo.get("auditElementList");
            if (isEntry) {
                String groupNo = (String) groupInfo.get("groupNo");
                // Entry rows are read from an array under the group number. Each row object maps
                // element numbers to values.
                JSONArray entryElement = auditElement.getJSONArray(groupNo);
                JSONArray formatArray = new JSONArray();

                // A missing or empty array still produces an empty array under the group name.
                if (entryElement != null && !entryElement.isEmpty()) {
                    for (int i = 0; i < entryElement.size(); i++) {
                        JSONObject elementResult = entryElement.getJSONObject(i);
                        JSONObject formatResult = new JSONObject();
                        for (Map<String, Object> element : auditElementList) {
                            String elementNo = (String) element.get("elementNo");
                            String elementName = (String) element.get("elementName");

                            String llmValue = elementResult.getString(elementNo);
                            // 大模型有可能将要素名称本身作为值返回，这里将这部分值设置为空
                            if (elementName.equals(llmValue) || llmValue == null) {
                                llmValue = "";
                            }
                            formatResult.put(elementName, llmValue);
                        }
                        formatArray.add(formatResult);
                    }
                }
                String groupName = (String) groupInfo.get("groupName");
                // Display keys are names, not numbers, so a later group or element with the same
                // name overwrites an earlier one.
                display.put(groupName, formatArray);
            } else {
                for (Map<String, Object> element : auditElementList) {
                    String elementNo = (String) element.get("elementNo");
                    String elementName = (String) element.get("elementName");

                    // Example: the result {"inv_no":"A1"} with the element inv_no named "Invoice
                    // No" yields {"Invoice No":"A1"}. If the value were "Invoice No", it would
                    // yield {"Invoice No":""}.
                    String actualValue = auditElement.getString(elementNo);
                    if (elementName.equals(actualValue) || actualValue == null) {
                        actualValue = "";
                    }
                    display.put(elementName, actualValue);
                }
            }
        }
        return display.toJSONString();
    }
}
