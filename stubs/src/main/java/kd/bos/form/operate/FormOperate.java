// Stand-in for the Kingdee Cosmic platform: an operation run from a form (source of before/afterDoOperation).
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) { this.operateKey = operateKey; }

    public String getOperateKey() { return operateKey; }
}
