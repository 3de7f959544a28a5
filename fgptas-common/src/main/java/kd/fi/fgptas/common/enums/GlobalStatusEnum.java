/*
 * A single global status constant with code "0" and a localized label resolved on each getLabel
 * call.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum GlobalStatusEnum {
    /**
     * The only constant, so values() has exactly one element.
     */
    GLOBAL_STATUS("0",new MultiLangEnumBridge("全局","GlobalStatusEnum_0",ProjectName.COMMON))
    ;
    String value;
    MultiLangEnumBridge bridge;

    GlobalStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return this.bridge.loadKDString();
    }
}
