/*
 * Carries the options for one bill audit request as a fluent builder: each setter assigns one
 * field and returns this, so calls chain. The getters read the fields back. Fields are
 * package-private, so code in the same package can also read them directly. copy produces a
 * separate request with the same settings but its own lock id and its own list copies.
 */
package kd.fi.fgptas.business.audit.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 单据校验参数
 */
public class BillAuditHelperParam {

    /**
     * Stores the caller's list reference without copying it, so later changes by the caller show
     * through getConfigIds.
     */
    @Deprecated
    public BillAuditHelperParam configIds(List<Long> configIds) {
        this.configIds = configIds;
        return this;
    }

    /**
     * entityId is an Object, and copy shares the same reference rather than duplicating it.
     */
    String entityNumber;

    Object entityId;



    @Deprecated
    List<Long> configIds;
    /**
     * Null unless set; copy duplicates it into a new ArrayList rather than sharing it.
     */
    List<String> schemaNumbers;

    /**
     * Carried over unchanged by copy, unlike lockUUID.
     */
    String traceId;

    /**
     * 强制全量审核（包含已经审核成功的部分）
     */
    boolean forceAll = false;

    /**
     * 强制风险点校验（包含已经风险点校验的部分）
     */
    @Deprecated
    boolean forceRisk = false;

    /**
     *  是否使用FGPTAS用户
     */
    boolean useFgptasUser = false;

    /**
     *  是否仅检测预处理项
     */
    boolean preProcessModalOnly = false;

    /**
     *  阻塞模式，等待数据库结果最大时间
     */
    int waitTimeoutSeconds = -1;

    /**
     *  1-手工 2-界面加载
     */
    @Deprecated
    String mode = MODE_SEARCH;

    /**
     *  锁ID
     */
    String lockUUID;

    /**
     *  失败重查范围
     */
    String retryScope = "partial";

    /**
     *  手工重查
     */
    boolean manualRetry = false;

    /**
     * MODE_SEARCH is the default for mode; MODE_LOAD is the only other value defined here.
     */
    @Deprecated
    public static final String MODE_SEARCH = "1";

    @Deprecated
    public static final String MODE_LOAD = "2";

    public BillAuditHelperParam entityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public BillAuditHelperParam entityId(Object entityId) {
        this.entityId = entityId;
        return this;
    }



    @Deprecated
    public BillAuditHelperParam forceRisk(boolean forceRisk){
        this.forceRisk = forceRisk;
        return this;
    }

    public BillAuditHelperParam forceAll(boolean forceAll){
        this.forceAll = forceAll;
        return this;
    }

    public BillAuditHelperParam useFgptasUser(boolean useFgptasUser){
        this.useFgptasUser = useFgptasUser;
        return this;
    }
    public BillAuditHelperParam preProcessModalOnly(boolean preProcessModalOnly){
        this.preProcessModalOnly = preProcessModalOnly;
        return this;
    }

    /**
     * The value is stored as given, with no range check. The field defaults to -1.
     */
    public BillAuditHelperParam waitTimeoutSeconds(int waitTimeoutSeconds) {
        this.waitTimeoutSeconds = waitTimeoutSeconds;
        return this;
    }

    @Deprecated
    public BillAuditHelperParam mode(String mode) {
        this.mode = mode;
        return this;
    }

    public BillAuditHelperParam traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }
    public BillAuditHelperParam lockUUID(String lockUUID) {
        this.lockUUID = lockUUID;
        return this;
    }

    public BillAuditHelperParam schemaNumbers(List<String> schemaNumbers) {
        this.schemaNumbers = schemaNumbers;
        return this;
    }

    public BillAuditHelperParam manualRetry(boolean manualRetry) {
        this.manualRetry = manualRetry;
        return this;
    }

    /**
     * Defaults to "partial"; any string is accepted.
     */
    public BillAuditHelperParam retryScope(String retryScope) {
        this.retryScope = retryScope;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getEntityId() {
        return entityId;
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public boolean isForceRisk() {
        return forceRisk;
    }

    @Deprecated
    public List<Long> getConfigIds() {
        return configIds;
    }

    @Deprecated
    public String getMode() {
        return mode;
    }

    public boolean isUseFgptasUser() {
        return useFgptasUser;
    }

    public boolean isPreProcessModalOnly() {
        return preProcessModalOnly;
    }

    public int getWaitTimeoutSeconds() {
        return waitTimeoutSeconds;
    }

    public String getTraceId() {
        return traceId;
    }

    public List<String> getSchemaNumbers() {
        return schemaNumbers;
    }

    public String getLockUUID() {
        return lockUUID;
    }

    public String getRetryScope() {
        return retryScope;
    }

    public boolean isManualRetry() {
        return manualRetry;
    }

    /**
     * Every scalar option is carried over, but lockUUID is always replaced with a fresh random
     * UUID, so the copy never shares the original's lock id. configIds and schemaNumbers are
     * copied into new ArrayLists, so adding or removing elements on one request leaves the other
     * untouched. The elements themselves and entityId are shared.
     */
    public BillAuditHelperParam copy() {
        BillAuditHelperParam parameter = new BillAuditHelperParam()
                .entityNumber(entityNumber)
                .entityId(entityId)
                .useFgptasUser(useFgptasUser)
                .forceAll(forceAll)
                .forceRisk(forceRisk)
                .preProcessModalOnly(preProcessModalOnly)
                .traceId(traceId)
                .waitTimeoutSeconds(waitTimeoutSeconds)
                .mode(mode)
                .retryScope(retryScope)
                .manualRetry(manualRetry)
                .lockUUID(UUID.randomUUID().toString())
                ;
        // Null lists stay null in the copy rather than becoming empty lists.
        if (configIds != null) {
            parameter.configIds(new ArrayList<>(configIds));
        }
        if (schemaNumbers != null) {
            parameter.schemaNumbers(new ArrayList<>(schemaNumbers));
        }
        return parameter;
    }

    @Override
    public String toString() {
        // schemaNumbers and manualRetry are not part of this text.
        return "BillAuditHelperParam{" +
                "entityNumber='" + entityNumber + '\'' +
                ", entityId=" + entityId +
                ", configIds=" + configIds +
                ", traceId='" + traceId + '\'' +
                ", forceAll=" + forceAll +
                ", forceRisk=" + forceRisk +
                ", useFgptasUser=" + useFgptasUser +
                ", preProcessModalOnly=" + preProcessModalOnly +
                ", waitTimeoutSeconds=" + waitTimeoutSeconds +
                ", lockUUID=" + lockUUID +
                ", retryScope=" + retryScope +
                ", mode='" + mode + '\'' +
                '}';
    }
}
