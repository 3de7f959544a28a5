/*
 * Data source kinds coded "1" and "2", each with a localized name, plus a lookup from code to
 * constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum DatasourceEnum {

    INTERFACE("1", new MultiLangEnumBridge("接口","DatasourceEnum_0",ProjectName.COMMON)),
    TABLE("2", new MultiLangEnumBridge("实体表","DatasourceEnum_1",ProjectName.COMMON));


    private final String value;
    private final MultiLangEnumBridge bridge;

    DatasourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Static overload of the instance getValue: it takes a code and returns the matching constant,
     * or null when nothing matches. For example, "2" gives TABLE.
     */
    public static DatasourceEnum getValue(String value) {
        for (DatasourceEnum enums : DatasourceEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums;
            }
        }
        return null;
    }
}
