/*
 * Status codes for one audit element, each carrying a one-character string; NULL uses a single
 * space.
 */
package kd.fi.fgptas.business.audit;

/**
 * 审核要素状态
 */
public enum AuditElementStatus {

    SUCCESS("1"),     //审核成功
    NO_STRUCTURED("2"),  //附件不存在结构化信息
    FAILED("3"),         //审核失败
    NOT_MATCH_TEMPLATE("4"),  //汇总无法关联实现
    NULL(" ");   //审核要素新增，未同步

    private final String status;

    public String getStatus() {
        return status;
    }

    AuditElementStatus(String status) {
        this.status = status;
    }
}
