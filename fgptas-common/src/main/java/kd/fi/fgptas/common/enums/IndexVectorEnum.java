/*
 * Pairs the six capability categories and an overall-performance entry with string numbers that
 * put "metric" before the two-digit code IndexEnum uses for the same label. For example, PROFIT
 * has "metric03" where YINGLI has "03", while ENTIRETY uses the suffix ZTBX. DIMENSION_ENUMS lists
 * all seven in a fixed order.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import java.util.Arrays;
import java.util.List;

public enum IndexVectorEnum {
    PROFIT("metric03",new MultiLangEnumBridge("盈利能力","IndexVectorEnum_0","fi-fgptas-common")), //盈利能力
    ASSETS("metric05",new MultiLangEnumBridge("资产质量","IndexVectorEnum_1","fi-fgptas-common")), //资产质量
    SOLVENCY("metric01",new MultiLangEnumBridge("偿债能力","IndexVectorEnum_2","fi-fgptas-common")), //偿债能力
    GROWTH("metric02",new MultiLangEnumBridge("成长能力","IndexVectorEnum_3","fi-fgptas-common")), //成长能力
    OPERATIONAL("metric04",new MultiLangEnumBridge("营运能力","IndexVectorEnum_4","fi-fgptas-common")), //营运能力
    CASHFLOW("metric06",new MultiLangEnumBridge("现金流","IndexVectorEnum_5","fi-fgptas-common")), //现金流
    ENTIRETY("metricZTBX",new MultiLangEnumBridge("整体表现","IndexVectorEnum_6","fi-fgptas-common")); //整体表现

    /**
     * Follows the same walking order as IndexEnum.DIMENSION_ENUMS, with ENTIRETY in the place of
     * QITA. Arrays.asList gives a fixed-size list.
     */
    public static final List<IndexVectorEnum> DIMENSION_ENUMS = Arrays.asList(
            // 六大能力及整体表现
            PROFIT,OPERATIONAL,ASSETS,SOLVENCY,GROWTH,CASHFLOW,ENTIRETY);

    String number;
    MultiLangEnumBridge name;
    IndexVectorEnum(String number, final MultiLangEnumBridge name){
        this.number = number;
        this.name = name;
    }
    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.name.loadKDString();
    }

}
