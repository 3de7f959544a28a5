/*
 * Holds the field keys of the bill quality-inspection entity, with RiskEntry holding the keys of
 * its risk-rule rows and the codes stored in their status field.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASBillAudit {
    /**
     * Same string as EntityName.FGPTAS_BILL_AUDIT.
     */
    public static final String ENTITY_NAME = "fgptas_billaudit";
    public static final String BILL_NO = "billno";
    public static final String BILL_STATUS = "billstatus";
    public static final String RUNTIME_STATUS = "runtimestatus";
    public static final String GAI_REPO = "gairepo";
    public static final String ENTITY_OBJECT = "entityobject";
    public static final String ENTITY_ID = "entityid";
    public static final String CONFIG_ID = "configid";
    public static final String ELEMENT = "element";
    public static final String OCR_ELEMENT = "ocr_element";
    public static final String CONFIG_TIME = "configtime";
    public static final String OUTPUT_TAG = "output_tag";

    public static final String OCR_OUTPUT_TAG = "ocr_output_tag";

    public static final String OCR_STATUS = "ocr_status";
    public static final String OCR_ERROR = "ocr_error";

    public static class RiskEntry {
        public static final String RISKENTRY = "riskentry";         // '风险规则'
        public static final String ITEM_RULE = "item_rule";        // 风险规则
        public static final String ITEM_NAME = "item_name";         // 规则名称
        public static final String RISK_RESPONSE = "riskresponse";  // 说明
        public static final String RISK_RESPONSE_TAG = "riskresponse_tag";  // 说明
        public static final String RISK_STATUS = "riskstatus";      // 状态
        /**
         * Status codes are strings, so compare with equals against "1" or "0", not as numbers.
         */
        public static final String RISK_OK = "1";                    // 无风险
        public static final String RISK_ERROR = "0";                 // 有风险
    }
}
