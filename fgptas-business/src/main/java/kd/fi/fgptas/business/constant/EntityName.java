/*
 * Holds the page and entity identifiers of the AI quality-inspection module as string constants;
 * FGPTAS_AUDIT_CONFIG and FGPTAS_BILL_AUDIT hold the same strings as FGPTASAuditConfig.ENTITY_NAME
 * and FGPTASBillAudit.ENTITY_NAME.
 */
package kd.fi.fgptas.business.constant;

public class EntityName {
    /**
     * AI 质检配置
     */
    public static final String FGPTAS_AUDIT_CONFIG = "fgptas_auditconfig";
    /**
     * 单据质检
     */
    public static final String FGPTAS_BILL_AUDIT = "fgptas_billaudit";

    // 查看数据：可审核单据
    public static final String FGPTAS_AUDIT_SHOW = "fgptas_audit_show";

    // 查看数据：无需人审单据
    public static final String FGPTAS_NO_AUDIT_SHOW = "fgptas_no_audit_show";

    // AI质检历史对话
    public static final String FGPTAS_CHAT_HISTORY = "fgptas_chat_history_agent";

    // 要素规则表
    public static final String FGPTAS_ELEMENT_RULE = "fgptas_element_rule";

    // 查看数据
    public static final String FGPTAS_ATT_PREVIEW = "fgptas_att_preview";

}
