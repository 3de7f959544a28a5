/*
 * Lists seven enterprise-capability categories under two-digit string codes "01" to "07", each
 * with a label loaded through MultiLangEnumBridge. DIMENSION_ENUMS fixes a walking order, and
 * getCode(String) maps a loaded label back to its code.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
import java.util.Arrays;
import java.util.List;

public enum IndexEnum {
    //指标
    YINGLI("03",new MultiLangEnumBridge("盈利能力","IndexEnum_3","fi-fgptas-common")),
    ZICHAN("05",new MultiLangEnumBridge("资产质量","IndexEnum_5","fi-fgptas-common")),
    CHANGZHAI("01",new MultiLangEnumBridge("偿债能力","IndexEnum_1","fi-fgptas-common")),
    CHENGZHANG("02",new MultiLangEnumBridge("成长能力","IndexEnum_2","fi-fgptas-common")),
    YINGYUN("04",new MultiLangEnumBridge("营运能力","IndexEnum_4","fi-fgptas-common")),
    XIANJIN("06",new MultiLangEnumBridge("现金流","IndexEnum_6","fi-fgptas-common")),
    QITA("07",new MultiLangEnumBridge("其他","IndexEnum_0","fi-fgptas-common"));

    /**
     * This order differs from both declaration order and code order, so the codes run 03, 04, 05,
     * 01, 02, 06, 07. Arrays.asList gives a fixed-size list.
     */
    public static final List<IndexEnum> DIMENSION_ENUMS = Arrays.asList(
            // 企业能力分析
            YINGLI, YINGYUN, ZICHAN, CHANGZHAI, CHENGZHANG, XIANJIN, QITA);

    String code;
    MultiLangEnumBridge name;
    IndexEnum(String code, final MultiLangEnumBridge name){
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
     * Although this is an instance method, it scans every constant, so the receiver does not
     * matter. It compares against the loaded labels, so a name in another language, or null,
     * returns null.
     */
    public String getCode(String name){
        for (IndexEnum index: IndexEnum.values()) {
            if(index.getName().equals(name)){
                return index.getCode();
            }
        }
        return null;
    }

}
