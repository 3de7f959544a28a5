/*
 * Comparison outcomes coded "0", "1" and "2", each with a localized label.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum CompareEnum {
    HIGHER("0", new MultiLangEnumBridge("高于","CompareEnum_0",ProjectName.COMMON)),
    BELOW("1", new MultiLangEnumBridge("低于","CompareEnum_1",ProjectName.COMMON)),
    EQUALS("2", new MultiLangEnumBridge("等于","CompareEnum_2",ProjectName.COMMON)),
    ;
    String code;
    MultiLangEnumBridge label;

    CompareEnum(String code, MultiLangEnumBridge label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }
    /**
     * The label is resolved through the bridge on each call. There is no static lookup from a
     * code, so callers match getCode themselves.
     */
    public String getLabel() {
        return label.loadKDString();
    }
}
