/*
 * Carries the outcome of one attachment audit step. The success flag follows the error code, and
 * the result also holds a changed flag, an optional payload and a captured exception. Two
 * factories build the common starting states.
 */
package kd.fi.fgptas.business.audit;

import kd.bos.exception.ErrorCode;

/**
 * 附件审核执行结果
 */
public class BillAuditResult {

    private boolean success;

    private ErrorCode error;

    private boolean changed;

    /**
     * Has no getter, so it is only reported through toString; being transient, it is left out if
     * the object is Java-serialized.
     */
    private transient Exception exception;

    private Object data;

    public static BillAuditResult toSuccess() {
        BillAuditResult result = new BillAuditResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Goes through setError, so passing null gives a successful result rather than a failed one.
     */
    public static BillAuditResult toError(ErrorCode error) {
        BillAuditResult result = new BillAuditResult();
        result.setError(error);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Leaves error untouched, so a result can be marked failed while its error stays null.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ErrorCode getError() {
        return error;
    }

    /**
     * 设置错误，同时设置是否成功：无错误即成功
     */
    public void setError(ErrorCode error) {
        this.error = error;
        this.success = error == null;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BillAuditResult{" +
                "success=" + success +
                ", error=" + (error == null ? null : error.getCode() + ":" + error.getMessage()) +
                ", changed=" + changed +
                ", exception=" + exception +
                ", data=" + data +
                '}';
    }
}
