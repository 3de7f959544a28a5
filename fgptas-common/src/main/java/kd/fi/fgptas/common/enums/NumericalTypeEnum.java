/*
 * Distinguishes an ordinary numeric value, code "0", from a percentage, code "1", each with a
 * label loaded through MultiLangEnumBridge. The label is loaded again on each getLabel call.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
public enum NumericalTypeEnum {
    CONVENTION("0",new MultiLangEnumBridge("常规","NumericalTypeEnum_0","fi-fgptas-common")),
    PERCENTAGE("1",new MultiLangEnumBridge("百分比","NumericalTypeEnum_1","fi-fgptas-common"));


    String code;
    MultiLangEnumBridge label;

    NumericalTypeEnum(String code, final MultiLangEnumBridge label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return this.label.loadKDString();
    }
}
