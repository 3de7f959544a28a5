/*
 * Goal types HEIGHT ("0") and LOW ("1"), each with a localized label, plus a lookup from code to
 * label.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum GoalTypeEnum {
    HEIGHT("0", new MultiLangEnumBridge("超过目标数值达成","GoalTypeEnum_0",ProjectName.COMMON)),
    LOW("1", new MultiLangEnumBridge("低于目标数值达成","GoalTypeEnum_1",ProjectName.COMMON)),
    ;

    String code;
    MultiLangEnumBridge label;

    GoalTypeEnum(String code, MultiLangEnumBridge label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }
    public String getLabel() {
        return label.loadKDString();
    }

    /**
     * Exact code match that returns the localized label; for example, "0" gives HEIGHT's label.
     * Unknown or null codes return null rather than a default.
     */
    public static String getLabel(String code){
        for (GoalTypeEnum goal : GoalTypeEnum.values()){
            if (goal.getCode().equals(code)){
                return goal.getLabel();
            }
        }
        return null;
    }
}
