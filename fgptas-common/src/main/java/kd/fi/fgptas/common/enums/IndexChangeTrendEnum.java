/*
 * Maps the three directions an indicator can move (relatively stable, rising, declining) to the
 * string codes "0", "1" and "2", each with a label built through MultiLangEnumBridge.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
public enum IndexChangeTrendEnum {

    //指标变化趋势
    STABILIZE("0", new MultiLangEnumBridge("相对稳定","IndexChangeTrendEnum_0","fi-fgptas-common")),
    RISE("1",new MultiLangEnumBridge("上升","IndexChangeTrendEnum_1","fi-fgptas-common")),
    DECLINE("2",new MultiLangEnumBridge("下降","IndexChangeTrendEnum_2","fi-fgptas-common"));

    String code;
    MultiLangEnumBridge label;

    IndexChangeTrendEnum(String code, final MultiLangEnumBridge label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    /**
     * Calls loadKDString on every request; no loaded text is stored on the constant.
     */
    public String getLabel() {
        return this.label.loadKDString();
    }
}
