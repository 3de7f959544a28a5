/*
 * Names 42 indicator table columns. Each constant pairs a code that is identical to its own
 * constant name with a heading loaded through MultiLangEnumBridge under keys IndexExcelEnum_1 to
 * IndexExcelEnum_42. The constants run from descriptive columns through raw values, derived rates,
 * industry ranking, scoring and trend labels. The static getName(String) turns a code back into
 * its heading.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
public enum IndexExcelEnum {

    /**
     * excel名称对应枚举
     */
    period("period",new MultiLangEnumBridge("期间","IndexExcelEnum_1","fi-fgptas-common")),
    industry("industry",new MultiLangEnumBridge("行业","IndexExcelEnum_2","fi-fgptas-common")),
    orgnazition("orgnazition",new MultiLangEnumBridge("公司","IndexExcelEnum_3","fi-fgptas-common")),
    index("index",new MultiLangEnumBridge("指标名称","IndexExcelEnum_4","fi-fgptas-common")),
    dimension("dimension",new MultiLangEnumBridge("企业能力","IndexExcelEnum_5","fi-fgptas-common")),
    indEvaluationWeight("indEvaluationWeight",new MultiLangEnumBridge("指标评价权重","IndexExcelEnum_6","fi-fgptas-common")),
    changeType("changeType",new MultiLangEnumBridge("变动类型","IndexExcelEnum_7","fi-fgptas-common")),
    /**
     * Raw inputs: the actual value this period, the actual value in the same period last year, the
     * actual value last period, the budget target and the industry's regulatory target.
     */
    actualValue("actualValue",new MultiLangEnumBridge("本期指标实际值","IndexExcelEnum_8","fi-fgptas-common")),
    yearGrowValue("yearGrowValue",new MultiLangEnumBridge("去年同期指标实际值","IndexExcelEnum_9","fi-fgptas-common")),
    monthGrowValue("monthGrowValue",new MultiLangEnumBridge("上期指标实际值","IndexExcelEnum_10","fi-fgptas-common")),
    budgetTargetValue("budgetTargetValue",new MultiLangEnumBridge("预算目标","IndexExcelEnum_11","fi-fgptas-common")),
    regulatoryObjectives("regulatoryObjectives",new MultiLangEnumBridge("该行业监管目标","IndexExcelEnum_12","fi-fgptas-common")),
    /**
     * By their labels, these are the year-on-year growth, the period-on-period growth, the budget
     * execution rate and whether the regulatory target is met.
     */
    indexYearGrowRate("indexYearGrowRate",new MultiLangEnumBridge("指标同比增幅","IndexExcelEnum_13","fi-fgptas-common")),
    indexMonthGrowRate("indexMonthGrowRate",new MultiLangEnumBridge("指标环比增幅","IndexExcelEnum_14","fi-fgptas-common")),
    indexBudgetExcuteRate("indexBudgetExcuteRate",new MultiLangEnumBridge("指标预算执行率","IndexExcelEnum_15","fi-fgptas-common")),
    regObjectivesAchievement("regObjectivesAchievement",new MultiLangEnumBridge("监管目标达成状况","IndexExcelEnum_16","fi-fgptas-common")),
    /**
     * Industry position: the rank this period and last period, the rank change, the median this
     * period, the median in the same period last year, and the median's year-on-year change.
     */
    indexIndustryRank("indexIndustryRank",new MultiLangEnumBridge("本期行业排名","IndexExcelEnum_17","fi-fgptas-common")),
    lastIndexIndustryRank("lastIndexIndustryRank",new MultiLangEnumBridge("上期行业排名","IndexExcelEnum_18","fi-fgptas-common")),
    industryRankChange("industryRankChange",new MultiLangEnumBridge("行业排名变动","IndexExcelEnum_19","fi-fgptas-common")),
    indexIndustryMedian("indexIndustryMedian",new MultiLangEnumBridge("本期行业中位数","IndexExcelEnum_20","fi-fgptas-common")),
    indIndusMedYearChange("indIndusMedYearChange",new MultiLangEnumBridge("同期行业中位数","IndexExcelEnum_21","fi-fgptas-common")),
    indIndusMedYearChangeRate("indIndusMedYearChangeRate",new MultiLangEnumBridge("行业中位数同比变化","IndexExcelEnum_22","fi-fgptas-common")),
    /**
     * Scoring columns: target achievement type, evaluation type, budget execution score, industry
     * rank score, the two share weights, a regulatory deduction and the weighted single-dimension
     * score.
     */
    targetAchievementType("targetAchievementType",new MultiLangEnumBridge("目标达成类型","IndexExcelEnum_23","fi-fgptas-common")),
    indexEvaluationType("indexEvaluationType",new MultiLangEnumBridge("指标评价类型","IndexExcelEnum_24","fi-fgptas-common")),
    budgetExcuteRateScore("budgetExcuteRateScore",new MultiLangEnumBridge("预算执行率得分","IndexExcelEnum_25","fi-fgptas-common")),
    indexIndustryRankScore("indexIndustryRankScore",new MultiLangEnumBridge("指标行业排名得分","IndexExcelEnum_26","fi-fgptas-common")),
    indEvalProportionWeight("indEvalProportionWeight",new MultiLangEnumBridge("行业评价占比权重","IndexExcelEnum_27","fi-fgptas-common")),
    budExecEvalPropWeight("budExecEvalPropWeight",new MultiLangEnumBridge("预算执行评价占比权重","IndexExcelEnum_28","fi-fgptas-common")),
    regTgtDeductPts("regTgtDeductPts",new MultiLangEnumBridge("监管目标扣分","IndexExcelEnum_29","fi-fgptas-common")),
    singDimWtdScoreInd("singDimWtdScoreInd",new MultiLangEnumBridge("指标单维度加权得分","IndexExcelEnum_30","fi-fgptas-common")),
    indicatorValueType("indicatorValueType",new MultiLangEnumBridge("指标数值类型","IndexExcelEnum_31","fi-fgptas-common")),
    /**
     * The heading itself spells out the values this column holds: 0 for both scores, 1 for the
     * budget execution rate score only, and 2 for the industry rank score only.
     */
    isOnePointCalculation("isOnePointCalculation",new MultiLangEnumBridge("单一得分计算（0：两个得分，1：预算执行率得分，2：指标行业排名得分）","IndexExcelEnum_32","fi-fgptas-common")),
    /**
     * Trend columns for year-on-year and period-on-period growth, budget achievement, rank change,
     * and position against the industry median.
     */
    indexYearGrowRateTrend("indexYearGrowRateTrend",new MultiLangEnumBridge("指标同比变动趋势","IndexExcelEnum_33","fi-fgptas-common")),
    indexMonthGrowRateTrend("indexMonthGrowRateTrend",new MultiLangEnumBridge("指标环比变动趋势","IndexExcelEnum_34","fi-fgptas-common")),
    indexBudgetExcuteRateTrend("indexBudgetExcuteRateTrend",new MultiLangEnumBridge("预算目标达成状况","IndexExcelEnum_35","fi-fgptas-common")),
    industryRankChangeTrend("industryRankChangeTrend",new MultiLangEnumBridge("行业排名变动趋势","IndexExcelEnum_36","fi-fgptas-common")),
    indexIndustryMedianTrend("indexIndustryMedianTrend",new MultiLangEnumBridge("与行业中位数相比","IndexExcelEnum_37","fi-fgptas-common")),
    /**
     * By their labels: year-on-year, period-on-period, and deviation from budget.
     */
    yearGrowValueDiff("yearGrowValueDiff",new MultiLangEnumBridge("指标同比","IndexExcelEnum_38","fi-fgptas-common")),
    monthGrowValueDiff("monthGrowValueDiff",new MultiLangEnumBridge("指标环比","IndexExcelEnum_39","fi-fgptas-common")),
    budgetExcuteDeviation("budgetExcuteDeviation",new MultiLangEnumBridge("预算偏差","IndexExcelEnum_40","fi-fgptas-common")),
    industryMedianYearRate("industryMedianYearRate", new MultiLangEnumBridge("行业中位数同比增幅","IndexExcelEnum_41","fi-fgptas-common")),
    chartunit("chartunit", new MultiLangEnumBridge("图表展示单位","IndexExcelEnum_42","fi-fgptas-common"));

    /**
     * The constructor comes before the field declarations, which Java allows because members of
     * the enum body can appear in any order.
     */
    IndexExcelEnum(String code, final MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }

    String code;
    MultiLangEnumBridge name;

    public String getCode() {
        return code;
    }

    /**
     * Loads the heading anew from the bridge on each call.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Linear search over all 42 constants; for example, "period" returns the heading of period. An
     * unknown code, or null (which equals never matches), returns null.
     */
    public static String getName(String code) {
        for (IndexExcelEnum index : IndexExcelEnum.values()) {
            if(index.getCode().equals(code)) {
                return index.getName();
            }
        }
        return null;
    }

}
