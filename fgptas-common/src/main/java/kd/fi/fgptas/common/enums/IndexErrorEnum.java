/*
 * Enumerates six indicator lookup failures under four-digit string codes "0001" to "0006":
 * indicator not found, no actual value, no permission, several models matching, no model matching,
 * and a message being needed.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.multilang.MultiLangEnumBridge;
public enum IndexErrorEnum {
    //指标错误枚举
    NOT_FIND("0001", new MultiLangEnumBridge("指标找不到","IndexErrorEnum_0","fi-fgptas-common")),
    NO_VALUE("0002",new MultiLangEnumBridge("实际值没数据","IndexErrorEnum_1","fi-fgptas-common")),
    NO_PERMI("0003",new MultiLangEnumBridge("无权限","IndexErrorEnum_2","fi-fgptas-common")),
    MORE_MODEL("0004",new MultiLangEnumBridge("多个模型匹配的到指标","IndexErrorEnum_3","fi-fgptas-common")),
    NO_MODEL("0005",new MultiLangEnumBridge("没有模型匹配到指标","IndexErrorEnum_4","fi-fgptas-common")),
    NEED_MSG("0006",new MultiLangEnumBridge("需要提示信息","IndexErrorEnum_5","fi-fgptas-common"));

    private String  value;
    private MultiLangEnumBridge bridge;

    IndexErrorEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the message text on each call; the error code comes from getValue instead.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }
}
