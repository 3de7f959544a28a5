/*
 * Codes three change spans: current year "1", current quarter "2" and current period "3". Each
 * holds a label bridge and a resource key, and getVariationTypeValue maps a code back to its
 * constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
public enum VariationTypeEnum {

    THIS_YEAR("1", new MultiLangEnumBridge("当年","VariationTypeEnum_0",
            "fi-fgptas-common"), "VariationTypeEnum_0"),THIS_QUARTER("2",new MultiLangEnumBridge("当季","VariationTypeEnum_1",
    "fi-fgptas-common"), "VariationTypeEnum_1"),THIS_MONTH("3", new MultiLangEnumBridge("当期","VariationTypeEnum_2",
    "fi-fgptas-common"), "VariationTypeEnum_2");

    private String value;
    private MultiLangEnumBridge name;
    private String resKey;

    private VariationTypeEnum(String value, final MultiLangEnumBridge name, final String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * Linear scan over values(): "2" returns THIS_QUARTER, while an unknown code or null matches
     * nothing and returns null.
     */
    public static VariationTypeEnum getVariationTypeValue(String value) {
        for (VariationTypeEnum en : values()) {
            if (en.getValue().equals(value)) {
                return en;
            }
        }

        return null;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }
}
