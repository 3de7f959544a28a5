/*
 * Chart kinds, each tying a lowercase code to a localized display name and an entity name.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum ChartEnum {
    INDEXANALYSIS("indexanalysis",new MultiLangEnumBridge("单指标图表","ChartEnum_0",ProjectName.COMMON), "fgptas_indexanalysis_mb"),
    SIXABILITIES("sixabilities", new MultiLangEnumBridge("六大能力图表","ChartEnum_1",ProjectName.COMMON),"fgptas_six_abilities_mb"),
    OVERALLANALYSIS("overallanalysis", new MultiLangEnumBridge("综合诊断分析图表","ChartEnum_2",ProjectName.COMMON), "fgptas_overallanalysis_mb")
    ;

    ChartEnum(String code, MultiLangEnumBridge name,String entityName){
        this.code = code;
        this.name = name;
        this.entityName = entityName;
    }
    String code;
    MultiLangEnumBridge name;

    String entityName;

    public String getCode(){return this.code;}

    /**
     * Resolves the localized label through the bridge each time it is called.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Returns the entity name as given, not localized; for example, SIXABILITIES gives
     * "fgptas_six_abilities_mb".
     */
    public String getEntityName() {
        return entityName;
    }
}
