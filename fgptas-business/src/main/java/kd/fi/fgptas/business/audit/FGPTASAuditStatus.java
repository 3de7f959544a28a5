/*
 * Ten audit states keyed by the strings "0" to "9", plus static predicates that group them:
 * isError covers the five error states, isRunning the two processing states, isFinished the
 * success and no-attachment states, and isRepairable any error, NEW or null.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

/* 多模态AI审核状态枚举 */
public enum FGPTASAuditStatus {

    /* 新建 */
    NEW("0"),

    /* 预处理中 */
    EMBEDDING_PROCESSING("1"),

    /* AI审核中 */
    GPT_AUDIT_PROCESSING("2"),

    /* 已完成 */
    SUCCESS("3"),
    /* 没有上传附件 */
    NO_ATTACHMENT("4"),
    /* 审核异常 */
    GPT_ERROR("5"),

    /* 配置异常 */
    FGPTAS_CONFIG_ERROR("6"),

    /* 预处理异常 */
    EMBEDDING_ERROR("7"),
    /* 审核要素异常 */
    PRICACY_ERROR("8"),
    /* 审核要素异常 */
    CURR_PRICACY_ERROR("9");


    public final String key;

    FGPTASAuditStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Linear search over values(); an unknown or null key matches nothing and yields null.
     */
    public static FGPTASAuditStatus keyOf(String key) {
        Optional<FGPTASAuditStatus> status = Arrays.stream(FGPTASAuditStatus.values())
                .filter(v -> v.key.equals(key))
                .findFirst();
        return status.orElseGet(() -> null);
    }

    public static boolean isError(FGPTASAuditStatus status) {
        return EMBEDDING_ERROR == status
                || FGPTAS_CONFIG_ERROR == status
                || PRICACY_ERROR == status
                || CURR_PRICACY_ERROR == status
                || GPT_ERROR == status;
    }

    public static boolean isRunning(FGPTASAuditStatus status) {
        return EMBEDDING_PROCESSING == status
                || GPT_AUDIT_PROCESSING == status;
    }

    /**
     * Null counts as repairable, so a status whose key keyOf could not resolve can be rerun; for
     * example keyOf("x") gives null and this returns true.
     */
    public static boolean isRepairable(FGPTASAuditStatus status) {
        return FGPTASAuditStatus.isError(status) || NEW == status || null == status ;
    }

    public static boolean isFinished(FGPTASAuditStatus status) {
        return SUCCESS == status || NO_ATTACHMENT == status ;
    }
}
