/*
 * Holds the field keys of the AI quality-inspection configuration entity. Header fields are
 * top-level constants, Entry holds the keys of the element rows and RiskEntry those of the
 * risk-rule rows.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASAuditConfig {
    /**
     * Same string as EntityName.FGPTAS_AUDIT_CONFIG; change both together.
     */
    public static final String ENTITY_NAME = "fgptas_auditconfig";
    public static final String ENTITY_OBJECT = "entityobject";
    public static final String ENTITY_ID = "entityid";
    public static final String ATTACH_KEY = "attachkey";
    public static final String BILL_NO_KEY = "billnokey";
    public static final String GPT_PROMPT = "prompt";
    public static final String GPT_PROCESS = "process";
    public static final String INDEX_METHOD = "index_method";
    public static final String ENABLE = "enable"; // 是否启用
    public static final String USER_KEY_FIELD = "userkeyfield";
    public static final String USER_KEY = "userkey";
    public static final String EMBEDDING_SYNC_TIME_OUT = "embbeding_timeout";
    public static final String MODIFY_TIME = "modifytime";
    public static final String FGPTAS_USER = "fgptasuser";
    public static final String NAME = "name";
    public static final String USER = "user";
    public static final String START_RULE_BE = "start_rule_be";  // 指定单据自动触发
    public static final String START_RULE_BE_TAG = "start_rule_be_tag";  // 指定单据自动触发

    /**
     * Keys for fields inside the row collection named by ENTRYENTITY, read per row rather than
     * from the header.
     */
    public static class Entry {
        public static final String ENTRYENTITY = "entryentity";
        public static final String ELEMENT = "element";              // 质检要素
        public static final String RULE = "rule";  // 要素规则
        public static final String RULE_BE = "rule_be";  // 要素规则
        public static final String FILE_TYPE = "filetype";           // 材料类型
    }

    /**
     * RISKENTRY and ITEM_RULE use the same strings as FGPTASBillAudit.RiskEntry, so rule rows use
     * the same keys on both entities.
     */
    public static class RiskEntry {
        public static final String RISKENTRY = "riskentry";
        public static final String ITEM_RULE = "item_rule";         // 风险规则
        public static final String REMARK = "remark";               // 说明
        public static final String RISK_FILTER = "riskfilter";
        public static final String RISK_FILTER_BACK_TAG = "riskfilterback_tag";
    }
}
