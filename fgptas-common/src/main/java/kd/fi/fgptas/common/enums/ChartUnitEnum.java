/*
 * Display units for chart figures. Each constant pairs a code from "1" to "6" with a BigDecimal
 * divisor and a localized unit label, and getChartUnitEnum finds a unit by its code.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import java.math.BigDecimal;

import kd.fi.fgptas.common.constant.ProjectName;

public enum ChartUnitEnum {
    THOUSAND("1", new BigDecimal(1000), new MultiLangEnumBridge("千","ChartUnitEnum_0",ProjectName.COMMON)),
    TEN_THOUSAND("2", new BigDecimal(10000), new MultiLangEnumBridge("万","ChartUnitEnum_1",ProjectName.COMMON)),
    ONE_HUNDRED_THOUSAND("3", new BigDecimal(100000), new MultiLangEnumBridge("十万","ChartUnitEnum_2",ProjectName.COMMON)),
    MILLION("4", new BigDecimal(1000000), new MultiLangEnumBridge("百万","ChartUnitEnum_3",ProjectName.COMMON)),
    ONE_HUNDRED_MILLION("5", new BigDecimal(100000000), new MultiLangEnumBridge("亿","ChartUnitEnum_4",ProjectName.COMMON)),
    YUAN_PERSON("6", new BigDecimal(1), new MultiLangEnumBridge("万元/人","ChartUnitEnum_5",ProjectName.COMMON));

    private String value;

    /**
     * Powers of ten from 1000 up to 100000000, except YUAN_PERSON, whose 1 leaves values unscaled.
     * For example, dividing 2500000 by TEN_THOUSAND's 10000 gives 250.
     */
    private BigDecimal divide;

    private MultiLangEnumBridge bridge;

    ChartUnitEnum(String value, BigDecimal divide, MultiLangEnumBridge bridge) {
        this.value = value;
        this.divide = divide;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public BigDecimal getDivide() {
        return divide;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    /**
     * Exact code match. An unknown or null value returns null, so callers must check the result
     * before calling getDivide.
     */
    public static ChartUnitEnum getChartUnitEnum(String value){
        for(ChartUnitEnum itemEnum : values()){
            if(itemEnum.getValue().equals(value)){
                return itemEnum;
            }
        }
        return null;
    }
}
