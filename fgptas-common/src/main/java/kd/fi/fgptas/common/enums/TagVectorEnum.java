/*
 * Gives three assessment tags the long numbers 10001 to 10003, each with a label loaded through
 * MultiLangEnumBridge. The labels read: completion of the one-profit-five-rates assessment,
 * one-profit-five-rates itself, and completion of the state asset regulator's assessment.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import java.util.Arrays;
import java.util.List;

public enum TagVectorEnum {
    ONE_PROFIT_AND_FIVE_RATES_FINISH(10003L,new MultiLangEnumBridge("一利五率考核指标完成情况","TagVectorEnum_0","fi-fgptas-common")),
    ONE_PROFIT_AND_FIVE_RATES(10002L,new MultiLangEnumBridge("一利五率","TagVectorEnum_1","fi-fgptas-common")),
    SASAC_RATES_FINISH(10001L,new MultiLangEnumBridge("国资委的考核指标完成情况","TagVectorEnum_2","fi-fgptas-common"));

    /**
     * Keeps declaration order, so the numbers descend: 10003, 10002, 10001.
     */
    public static final List<TagVectorEnum> TAG_ENUMS = Arrays.asList(
            ONE_PROFIT_AND_FIVE_RATES_FINISH,ONE_PROFIT_AND_FIVE_RATES,SASAC_RATES_FINISH);

    long number;
    MultiLangEnumBridge name;
    TagVectorEnum(long number, final MultiLangEnumBridge name){
        this.number = number;
        this.name = name;
    }
    public long getNumber() {
        return number;
    }

    public String getName() {
        return this.name.loadKDString();
    }
}
