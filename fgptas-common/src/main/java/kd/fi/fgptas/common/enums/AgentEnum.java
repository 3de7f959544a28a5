/*
 * Catalogue of agents. Each constant pairs an agent code, a localized display name held in a
 * MultiLangEnumBridge, and a template code that is null for the last four constants. getName
 * resolves the label on each call, and getEnumByCode maps a code back to its constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum AgentEnum {
    OFA("agent-3E785A96", new MultiLangEnumBridge("财务整体分析","AgentEnum_0",ProjectName.COMMON),"TPL_OFA_001"),
    FPA("agent-889612C9", new MultiLangEnumBridge("盈利能力分析","AgentEnum_1",ProjectName.COMMON),"TPL_FPA_001"),
    FSA("agent-C0AC8691", new MultiLangEnumBridge("偿债能力分析","AgentEnum_2",ProjectName.COMMON),"TPL_FPA_001"),
    FAQ("agent-CABF03FE", new MultiLangEnumBridge("资产质量分析","AgentEnum_3",ProjectName.COMMON),"TPL_FPA_001"),
    FGA("agent-07E551F3", new MultiLangEnumBridge("成长能力分析","AgentEnum_4",ProjectName.COMMON),"TPL_FPA_001"),
    FOP("agent-87DD601D", new MultiLangEnumBridge("营运能力分析","AgentEnum_5",ProjectName.COMMON),"TPL_FPA_001"),
    FCF("agent-6AE6DBAD", new MultiLangEnumBridge("现金流分析","AgentEnum_6",ProjectName.COMMON),"TPL_FPA_001"),
    FIA("agent-D7DE84B2", new MultiLangEnumBridge("指标分析","AgentEnum_7",ProjectName.COMMON),"TPL_FIA_001"),
    FNSA("agent-146BEDD6", new MultiLangEnumBridge("非标经营诊断分析","AgentEnum_8",ProjectName.COMMON),null),
    FQA("agent-41490333", new MultiLangEnumBridge("知识问答","AgentEnum_9",ProjectName.COMMON),null),
    FDQ("agent-1263B5B1", new MultiLangEnumBridge("指标查询(数据查询)","AgentEnum_10",ProjectName.COMMON),null),
    OPFR("agent-OPFR0001", new MultiLangEnumBridge("一利五率","AgentEnum_11",ProjectName.COMMON),null);


    AgentEnum(String code, MultiLangEnumBridge name,String template){
        this.code = code;
        this.name = name;
        this.template = template;
    }


    String code;
    MultiLangEnumBridge name;
    String template;

    public String getCode(){
        return this.code;
    }

    /**
     * Resolved through the bridge on every call rather than cached.
     */
    public String getName(){
        return this.name.loadKDString();
    }

    /**
     * Returns null for FNSA, FQA, FDQ and OPFR, so callers must handle a missing template.
     */
    public String getTemplate(){
        return this.template;
    }

    /**
     * Linear scan over values() with an exact, case-sensitive equals. An unknown or null code
     * yields null instead of an exception; for example, "agent-889612C9" returns FPA.
     */
    public static AgentEnum getEnumByCode(String code){
        for(AgentEnum agentEnum : AgentEnum.values()){
            if(agentEnum.getCode().equals(code)){
                return agentEnum;
            }
        }
        return null;
    }

}
