/*
 * Named codes for enterprise evaluation items, from period, industry and company through ability
 * weights, composite weighted scores and their industry rankings. Each constant's code is spelled
 * exactly like its constant name, and a MultiLangEnumBridge carries its localized label. The
 * static getName(String) turns a code into that label.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.fgptas.common.constant.ProjectName;

public enum EnterpriseEnum {
    period("period", new MultiLangEnumBridge("期间","EnterpriseEnum_0",ProjectName.COMMON)),
    industry("industry", new MultiLangEnumBridge("行业","EnterpriseEnum_1",ProjectName.COMMON)),
    orgnazition("orgnazition", new MultiLangEnumBridge("公司","EnterpriseEnum_2",ProjectName.COMMON)),
    dimension("dimension", new MultiLangEnumBridge("企业能力","EnterpriseEnum_3",ProjectName.COMMON)),
    evaluateWeight("evaluateWeight", new MultiLangEnumBridge("企业能力评价权重","EnterpriseEnum_4",ProjectName.COMMON)),
    comWeightedScore("comWeightedScore", new MultiLangEnumBridge("综合加权得分","EnterpriseEnum_5",ProjectName.COMMON)),
    changeType("changeType", new MultiLangEnumBridge("变动类型","EnterpriseEnum_6",ProjectName.COMMON)),
    comWeightedScoreIndustryRank("comWeightedScoreIndustryRank", new MultiLangEnumBridge("综合加权得分行业排名","EnterpriseEnum_7",ProjectName.COMMON)),
    /**
     * Resource keys are not in declaration order: EnterpriseEnum_9 is here and EnterpriseEnum_8
     * comes further down. Labels load by key, so reordering constants is harmless, but changing a
     * key detaches the label from its existing translations.
     */
    comWeightedScoreIndustryRankRate("comWeightedScoreIndustryRankRate", new MultiLangEnumBridge("综合加权得分排名百分位","EnterpriseEnum_9",ProjectName.COMMON)),
    comWeightedScoreYearChange("comWeightedScoreYearChange", new MultiLangEnumBridge("综合加权得分同比","EnterpriseEnum_10",ProjectName.COMMON)),
    comWeightedScoreMonthChange("comWeightedScoreMonthChange", new MultiLangEnumBridge("综合加权得分环比","EnterpriseEnum_11",ProjectName.COMMON)),
    /**
     * Its label text itself lists the three values, 0, 1 and 2, that this item distinguishes.
     */
    isOnePointCalculation("isOnePointCalculation",new MultiLangEnumBridge("单一得分计算（0：两个得分，1：预算执行率得分，2：指标行业排名得分）","EnterpriseEnum_12",ProjectName.COMMON)),
    industryYearRankTrend("industryYearRankTrend", new MultiLangEnumBridge("综合加权得分行业排名同比变动趋势","EnterpriseEnum_15",ProjectName.COMMON)),
    comWeightedScoreIndustryYearRank("comWeightedScoreIndustryYearRank", new MultiLangEnumBridge("综合加权得分去年同期行业排名","EnterpriseEnum_14",ProjectName.COMMON)),
    comWeightedScoreIndustryMonthRank("comWeightedScoreIndustryMonthRank", new MultiLangEnumBridge("综合加权得分上期行业排名","EnterpriseEnum_13",ProjectName.COMMON)),
    industryMonthRankTrend("industryMonthRankTrend", new MultiLangEnumBridge("综合加权得分行业排名环比变动趋势","EnterpriseEnum_8",ProjectName.COMMON)),
    industryComWeightedScore("industryComWeightedScore", new MultiLangEnumBridge("综合加权得分-只考虑行业","EnterpriseEnum_16",ProjectName.COMMON)),

    ;

    String code;
    MultiLangEnumBridge name;

    EnterpriseEnum(String code, MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Static overload that scans values() for an exact code match and returns the localized label;
     * for example, "industry" gives the industry label. An unknown or null code gives null.
     * Because codes equal constant names, valueOf would find the same constant, but it throws on a
     * miss instead of returning null.
     */
    public static String getName(String code){
        for (EnterpriseEnum index: EnterpriseEnum.values()){
            if (index.getCode().equals(code)){
                return index.getName();
            }
        }
        return null;
    }

}
