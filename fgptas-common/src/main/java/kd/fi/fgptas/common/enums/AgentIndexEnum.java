/*
 * Kinds of index figure, each keyed by a two-digit code from "01" to "07" with a localized name.
 * getAgentIndexEnum turns a stored code back into its constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum AgentIndexEnum {
    ACTUAL("01", new MultiLangEnumBridge("实际数","AgentIndexEnum_0", ProjectName.COMMON)),
    BUDGET("02", new MultiLangEnumBridge("预算目标值","AgentIndexEnum_1", ProjectName.COMMON)),
    SUPERVISE("03", new MultiLangEnumBridge("监管目标","AgentIndexEnum_2", ProjectName.COMMON)),
    YEARONYEAR("04", new MultiLangEnumBridge("同比增幅","AgentIndexEnum_3", ProjectName.COMMON)),
    CHAINRATIO("05", new MultiLangEnumBridge("环比增幅","AgentIndexEnum_4", ProjectName.COMMON)),
    IMPLEMENTATIONRATE("06", new MultiLangEnumBridge("预算执行率","AgentIndexEnum_5", ProjectName.COMMON)),
    INDUSTRYRANKING("07", new MultiLangEnumBridge("行业排名","AgentIndexEnum_6", ProjectName.COMMON));

    private String value;
    private MultiLangEnumBridge bridge;

    AgentIndexEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    /**
     * This never returns null: an unmatched or null value falls back to ACTUAL. So "09" gives
     * ACTUAL just as "01" does, and a bad code is treated as an actual figure without any error.
     */
    public static AgentIndexEnum getAgentIndexEnum(String value){
        for(AgentIndexEnum itemEnum : values()){
            if(itemEnum.getValue().equals(value)){
                return itemEnum;
            }
        }
        return AgentIndexEnum.ACTUAL;
    }
}
