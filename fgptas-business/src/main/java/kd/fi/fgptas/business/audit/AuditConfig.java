/*
 * Finds the audit configuration that applies to a business bill and creates or refreshes the
 * matching fgptas_billaudit record, then saves it in its own transaction.
 * searchCreateUpdateBillAudit loads the bill, asks AuditConfigSearcher for a configuration and
 * keeps it in the auditConfig field. The private helpers all read that field, so it must be set
 * first, either by that search or by the configId constructor. A new record gets a bill number,
 * initial statuses, element texts and risk rows. An existing record is re-filled only when the
 * configuration changed after the record's configtime.
 */
package kd.fi.fgptas.business.audit;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.helper.AuditConfigSearcher;
import kd.fi.fgptas.business.audit.helper.RuleSearcher;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据单据的创建或更新动作生成FGPTAS审核对象。
 */
public class AuditConfig {
    /**
     * The current configuration. Every helper below reads it. It is replaced on each search and is
     * null after a search that found nothing.
     */
    private DynamicObject auditConfig;
    private final String entityNumber;
    private static final Log log = LogFactory.getLog(AuditConfig.class);

    /**
     * Leaves auditConfig unset until searchCreateUpdateBillAudit finds a configuration.
     */
    public AuditConfig(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Loads the configuration by id and takes the entity number from its entityobject field, so
     * the helpers can run without a search.
     */
    public AuditConfig(long configId) {
        auditConfig = BusinessDataServiceHelper.loadSingle(configId, "fgptas_auditconfig");
        entityNumber = auditConfig.getString("entityobject");
    }

    /**
     * 审核方案单据
     */
    public DynamicObject getConfigDyo() {
        return auditConfig;
    }

    /**
     * 方案对应的实体单据标识
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 根据单据ID，单据必须支持审核方案，存在一个可用的审核方案。
     *
     * @param billPK 单据ID
     */
    public DynamicObject searchCreateUpdateBillAudit(final Object billPK) {
        // Passes null configIds; how a null list is handled is left to AuditConfigSearcher.
        return searchCreateUpdateBillAudit(billPK, null);
    }

    /**
     * 根据单据ID和审核方案，生成或更新FGPTAS审核状态
     *
     * @param billPK    单据ID
     * @param configIds 审核方案ID
     * @return 审核状态单据
     */
    public DynamicObject searchCreateUpdateBillAudit(final Object billPK, final List<Long> configIds) {
        log.info(String.format("单据%s_%s即将基于方案%s搜索附件审核", entityNumber, billPK, configIds));
        DynamicObject dataEntity = null;
        final long logStart = System.currentTimeMillis();
        dataEntity = BusinessDataServiceHelper.loadSingle(billPK, entityNumber);
        final AuditConfigSearcher searcher = new AuditConfigSearcher();
        // The field is overwritten even when the search returns null, so any earlier configuration
        // is lost at this point.
        auditConfig = searcher.search(dataEntity, configIds);

        if (auditConfig == null) {
            log.warn(String.format("单据%s_%s 找不到审核方案。", entityNumber, billPK));
            return null;
        }
        final Object configPK = auditConfig.getPkValue();
        // One audit record exists per bill and configuration, so auditing the same bill under
        // another configuration creates a second record.
        final QFilter[] qFilters = new QFilter[]{
                new QFilter("entityobject", "=", entityNumber),
                new QFilter("entityid", "=", billPK), new QFilter("configid", "=", configPK)};
        DynamicObject billAuditDyo;
        try {
            // Only the id is needed to tell create from update; the update path reloads the full
            // record.
            final DynamicObject queryObj = QueryServiceHelper.queryOne("fgptas_billaudit",
                    "id,runtimestatus", qFilters);
            if (queryObj == null) {
                log.info(String.format("单据%s_%s尝试预创建附件审核", entityNumber, billPK));
                billAuditDyo = createBillAudit(dataEntity);
            } else {
                log.info(String.format("单据%s_%s尝试更新附件审核", entityNumber, billPK));
                billAuditDyo = updateBillAudit(queryObj.getLong("id"));
            }
            // The save runs in a new transaction, so it commits independently of the caller's
            // transaction, and the saved copy is what gets returned.
            if (billAuditDyo != null) {
                log.info(String.format("单据%s_%s附件审核预创建流程结束，继续进行附件审核流程", entityNumber, billPK));
                final DynamicObject[] saved = saveRequiresNew(new DynamicObject[]{billAuditDyo});
                return saved[0];
            }
        } catch (Exception e) {
            // Failures in lookup, creation or save are logged and swallowed, so a null return
            // covers these as well as a missing configuration.
            log.error(String.format("单据%s_%s预创建附件审核发生系统异常", entityNumber, billPK), e);
        }
        // Reached only when nothing was saved; successful calls return before this timing log.
        log.info(String.format("单据%s_%s预创建附件审核耗时%s毫秒", entityNumber, billPK, System.currentTimeMillis() - logStart));
        return null;
    }

    private DynamicObject updateBillAudit(final Object billAuditPK) {
        final DynamicObject inDB = BusinessDataServiceHelper.loadSingle(billAuditPK,
                "fgptas_billaudit");
        // The record is re-pointed to the current configuration whether or not the refill below
        // runs.
        inDB.set("configid", auditConfig.getPkValue());
        final Date modifytime = auditConfig.getDate("modifytime");
        final Date configtime = inDB.getDate("configtime");
        // Example: configtime 10:00 and modifytime 11:00 means the record is refilled. An equal or
        // later configtime keeps its elements and status. A null configtime always refills, and a
        // null modifytime with a non-null configtime never does.
        if (configtime == null || (modifytime != null && configtime.compareTo(modifytime) < 0)) {// 当审核方案已经修改，更新时间。
            fullFill(inDB);
        }
        return inDB;
    }

    private DynamicObject createBillAudit(final DynamicObject dataEntity) {
        final Object billPK = dataEntity.getPkValue();
        final DynamicObject audit = BusinessDataServiceHelper.newDynamicObject("fgptas_billaudit");
        audit.set("billstatus", "C");
        audit.set("entityid", billPK);
        audit.set("entityobject", entityNumber);
        audit.set("configid", auditConfig.getPkValue());
        String number;
        // Prefers the bill's own number from the field named by billnokey. The code rule is used
        // when that value is blank or reading it throws.
        try {
            final String billNoKey = auditConfig.getString("billnokey");
            number = dataEntity.getString(billNoKey);
            number = StringUtils.isBlank(number) ? CodeRuleServiceHelper.getNumber("fgptas_billaudit", audit, null) : number;
        } catch (Exception e) {
            number = CodeRuleServiceHelper.getNumber("fgptas_billaudit", audit, null);
        }
        audit.set("billno", number);
        // Both statuses start as NEW, but createElement inside fullFill may still switch
        // runtimestatus to FGPTAS_CONFIG_ERROR.
        audit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
        audit.set("ocr_status", OcrStatus.NEW.getKey());

        // Risk rows are built after entityobject and entityid are set, because createRiskItem
        // reads them to run the rule search.
        fullFill(audit);
        createRiskItem(audit);
        return audit;
    }

    private void fullFill(final DynamicObject audit) {
        final Date modifyTime = auditConfig.getDate("modifytime");
        // configtime records which configuration version the record reflects and is what
        // updateBillAudit compares against. It falls back to the current time when modifytime is
        // missing.
        audit.set("configtime", modifyTime == null ? new Date() : modifyTime);
        createElement(auditConfig, audit);
    }

    private void createElement(final DynamicObject auditConfig, final DynamicObject audit) {
        // Intelligent-audit texts are concatenated with no separator; attachment texts are joined
        // with ";".
        final StringJoiner elementJoin = new StringJoiner("");
        final StringJoiner ocrElementJoin = new StringJoiner(";");

        final DynamicObjectCollection elements = auditConfig.getDynamicObjectCollection("entryentity");
        for (final DynamicObject element : elements) {
            final String elementString = element.getString("element");
            final String fileType = element.getString("filetype.type");
            // Rows without a file type contribute to neither text.
            if (StringUtils.isBlank(fileType)) {
                continue;
            }
            if ("1".equals(fileType)) {//智能审核
                // The limit is checked before adding. Example: 990 characters joined plus a
                // 15-character element gives 1005, so the loop stops, and this row and every later
                // row, including attachment rows, are skipped.
                if (elementJoin.length() + elementString.length() > 1000) {
                    // 拼接后的审核要素超过了1000个字符，不再添加后续要素
                    log.error(entityNumber + "审核要素超过了1000字符！无法添加此要素：" + elementString);
                    break;
                }
                elementJoin.add(elementString);
            } else if ("2".equals(fileType)) {//附件审核
                final String name = element.getString("filetype.name");
                // Builds the filetype name followed by the localized pattern filled with the
                // element text.
                final String text = name + String.format(ResManager.loadKDString("中的%s", "AuditConfig_0", "fi-fgptas-business", new Object[0]), elementString);
                ocrElementJoin.add(text);
            }
        }
        final String textElement = elementJoin.toString();
        final String ocrElement = ocrElementJoin.toString();
        // When there are no attachment elements, the localized default text is used instead.
        final String ocrTargetElement = StringUtils.isBlank(ocrElement)
                ? ResManager.loadKDString("文件中的信息", "AuditConfig_1", "fi-fgptas-business", new Object[0]) : ocrElement;
        // A blank element text marks the record as a configuration error. A changed text resets
        // runtimestatus to NEW, while identical text leaves the existing status untouched.
        if (StringUtils.isBlank(textElement)) {
            audit.set("element", null);
            audit.set("runtimestatus", FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey());
        } else if (!textElement.equals(audit.getString("element"))) {
            audit.set("element", textElement);
            audit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
        }
        // ocr_element is rewritten only on change; ocr_status is not touched here.
        if (!ocrTargetElement.equals(audit.getString("ocr_element"))) {
            audit.set("ocr_element", ocrTargetElement);
        }
    }

    /**
     * Rebuilds the record's risk rows from the configuration. In this file only createBillAudit
     * calls it, so updated records keep their existing risk rows.
     */
    void createRiskItem(final DynamicObject audit) {
        // 根据审核方案预创建风险项目
        final DynamicObjectCollection riskEntryConfigList = auditConfig.getDynamicObjectCollection("riskentry");
        if (riskEntryConfigList == null || riskEntryConfigList.isEmpty()) {
            return;
        }
        // Sorts the configuration's own collection in place by seq, so the rows are created in
        // configured order.
        riskEntryConfigList.sort(Comparator.comparingInt(c -> c.getInt("seq")));

        final DynamicObjectCollection riskEntryList = audit.getDynamicObjectCollection("riskentry");

        // 清除已有的行，根据审核方案预创建风险项目：名称、多单据字段ID、明细过滤条件
        log.info("清除已有风险项，根据审核方案预创建风险项");
        // Clearing first means a repeated call replaces the rows rather than duplicating them.
        riskEntryList.clear();

        for (final DynamicObject riskEntryConfig : riskEntryConfigList) {
            final DynamicObject riskEntry = riskEntryList.addNew();
            riskEntry.set("item_name", riskEntryConfig.get("item_name"));
            // 多单据字段设置
            riskEntry.set("multi_field", riskEntryConfig.get("multi_field"));

            riskEntry.set("item_rule", riskEntryConfig.get("item_rule"));

            // 需要查询单据是否命中风险项
            final boolean match = isRiskMatch(audit.getString("entityobject"), audit.get("entityid"), riskEntryConfig);
            // 风险匹配结果：1-匹配；0-不匹配
            riskEntry.set("riskmatch", match);

            // 风险执行状态：null-未执行；1-已执行
            final String status = match ? null : "1";
            // Unmatched items are marked executed straight away, so only matched items are left
            // pending with a null status.
            riskEntry.set("riskstatus", status);
        }
    }

    private boolean isRiskMatch(final String entityNumber, final Object pkValue, final DynamicObject riskEntryConfig) {
        final boolean isEnable = riskEntryConfig.getBoolean("item_enable");
        final String rule = riskEntryConfig.getString("riskfilterback_tag");
        // A disabled item short-circuits to false without running the rule search on
        // riskfilterback_tag.
        return isEnable && RuleSearcher.ruleSearch(entityNumber, rule, pkValue, true);
    }

    /**
     * Saves inside a requires-new transaction whose handle is closed by try-with-resources.
     */
    public static DynamicObject[] saveRequiresNew(final DynamicObject[] audits) {
        DynamicObject[] objects;
        try (final TXHandle h = TX.requiresNew("kd.fi.fgptas.business.audit.AuditHelper.createAudit")) {
            // 开启新事务
            try {
                objects = SaveServiceHelper.save(audits);
            } catch (final Exception e) {
                log.error(e.getMessage(), e);
                // The rollback is marked before rethrowing, so closing the handle rolls back
                // instead of committing.
                h.markRollback();
                throw e;
            }
        }
        return objects;
    }
}
