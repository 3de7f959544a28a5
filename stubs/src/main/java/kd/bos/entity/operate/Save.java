// Stand-in for the Kingdee Cosmic platform: the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey) { super(operateKey); }
}
