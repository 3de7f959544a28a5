/*
 * Lists the attachment preprocessing states, each mapped to a stored code string from 1 to 3.
 */
package kd.fi.fgptas.business.enums;

/**
 * 附件预处理结果状态
 */
public enum ModalPreStatus {

    DOING("1"),    //处理中
    SUCCESS("2"),  //成功
    FAILED("3");   //失败

    private final String status;

    public String getStatus() {
        return status;
    }

    ModalPreStatus(String status) {
        this.status = status;
    }
}
