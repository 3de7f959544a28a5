/*
 * Holds the inputs shared by every decision: bill id, entity number, scheme id, decision key, a
 * refresh flag and a description. LLMDecisionParam and RuleRepoParam extend it with their own
 * fields.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 判定参数
 */
public class FGPTASDecisionParam {

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long billId;

    private String entityNumber;

    private long schemaId;

    /**
     * Decision key kept as a string, unlike the numeric ids.
     */
    private String decisionPk;

    /**
     * Defaults to false when never set.
     */
    private boolean refresh;

    private String descript;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public String getDecisionPk() {
        return decisionPk;
    }

    public void setDecisionPk(String decisionPk) {
        this.decisionPk = decisionPk;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }
}
