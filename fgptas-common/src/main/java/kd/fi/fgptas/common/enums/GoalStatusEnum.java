/*
 * Goal outcome status: NOTREACH is coded "0" and REACH "1", each with a localized label read
 * through the bridge on every getLabel call.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum GoalStatusEnum {
    NOTREACH("0", new MultiLangEnumBridge("未达成","GoalStatusEnum_0",ProjectName.COMMON)),
    REACH("1", new MultiLangEnumBridge("达成","GoalStatusEnum_1",ProjectName.COMMON))
    ;

    String code;
    MultiLangEnumBridge label;

    GoalStatusEnum(String code, MultiLangEnumBridge label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }
    /**
     * No lookup from a code is defined here, so callers compare getCode themselves.
     */
    public String getLabel() {
        return label.loadKDString();
    }
}
