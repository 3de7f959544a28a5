/*
 * Evaluation directions: HIGHERBETTER is coded "0" and LOWERBETTER "1", each with a localized
 * label.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum EvaluationTypeEnum {
    HIGHERBETTER("0", new MultiLangEnumBridge("越高越好","EvaluationTypeEnum_0",ProjectName.COMMON)),
    LOWERBETTER("1", new MultiLangEnumBridge("越低越好","EvaluationTypeEnum_1",ProjectName.COMMON)),
    ;
    String code;
    MultiLangEnumBridge label;

    EvaluationTypeEnum(String code, MultiLangEnumBridge label) {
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
     * Turns a code straight into its localized label, so "1" gives the LOWERBETTER label. Unknown
     * or null codes return null.
     */
    public static String getLabel(String code){
        for (EvaluationTypeEnum evaluationType : EvaluationTypeEnum.values()){
            if (evaluationType.getCode().equals(code)){
                return evaluationType.getLabel();
            }
        }
        return null;
    }
}
