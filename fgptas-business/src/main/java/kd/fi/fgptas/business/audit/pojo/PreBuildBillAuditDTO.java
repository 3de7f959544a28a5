/*
 * Holds what the preparatory audit step produces: the record id and the audit scheme matched for
 * it, with plain accessors and a toString listing both.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 校验前期完成的参数
 */
public class PreBuildBillAuditDTO {

    private long id;

    /**
     *  当前匹配到的校验方案
     */
    private AuditConfigDTO matchedConfig;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AuditConfigDTO getMatchedConfig() {
        return matchedConfig;
    }

    public void setMatchedConfig(AuditConfigDTO matchedConfig) {
        this.matchedConfig = matchedConfig;
    }

    @Override
    public String toString() {
        return "PreBuildBillAuditDTO{" +
                "id=" + id +
                ", matchedConfig=" + matchedConfig +
                '}';
    }
}
