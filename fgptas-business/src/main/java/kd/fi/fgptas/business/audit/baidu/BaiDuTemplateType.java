/*
 * Maps each ticket type code returned by OCR to a localized display name and a template id, with
 * OTHERS as the catch-all. match4String resolves a code string to its constant, and each constant
 * exposes its code, its localized name and its id.
 */
package kd.fi.fgptas.business.audit.baidu;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

/**
 * 百度票据类型及其对应的模板ID，模板ID为0表示没有对应的模板
 */
public enum BaiDuTemplateType {
    VAT_INVOICE("vat_invoice", new MultiLangEnumBridge("增值税发票", "BaiDuTemplateType_0", "fi-fgptas-business"), 2164722604450412544L),   // 增值税发票
    TAXI_RECEIPT("taxi_receipt", new MultiLangEnumBridge("出租车票", "BaiDuTemplateType_1", "fi-fgptas-business"), 2163029856663745536L),   // 出租车票
    TRAIN_TICKET("train_ticket", new MultiLangEnumBridge("火车票", "BaiDuTemplateType_2", "fi-fgptas-business"), 2163043699041356800L),   // 火车票
    QUOTA_INVOICE("quota_invoice", new MultiLangEnumBridge("定额发票", "BaiDuTemplateType_3", "fi-fgptas-business"), 2167523846192939008L),   // 定额发票
    AIR_TICKET("air_ticket", new MultiLangEnumBridge("飞机行程单", "BaiDuTemplateType_4", "fi-fgptas-business"), 2163311305191378944L),   // 飞机行程单
    ROLL_NORMAL_INVOICE("roll_normal_invoice", new MultiLangEnumBridge("卷票", "BaiDuTemplateType_5", "fi-fgptas-business"), 2167520617040232448L),   // 卷票
    PRINTED_INVOICE("printed_invoice", new MultiLangEnumBridge("机打发票", "BaiDuTemplateType_6", "fi-fgptas-business"), 2167435823648512000L),   // 机打发票
    PRINTED_ELEC_INVOICE("printed_elec_invoice", new MultiLangEnumBridge("机打电子发票", "BaiDuTemplateType_7", "fi-fgptas-business"), 0L),   // 机打电子发票
    BUS_TICKET("bus_ticket", new MultiLangEnumBridge("汽车票", "BaiDuTemplateType_8", "fi-fgptas-business"), 2269852300644210688L),   // 汽车票
    TOLL_INVOICE("toll_invoice", new MultiLangEnumBridge("过路过桥费发票", "BaiDuTemplateType_9", "fi-fgptas-business"), 2167525750323068928L),  // 过路过桥费发票
    /**
     * Shares its template id with BUS_TICKET, so the id alone does not tell the two apart.
     */
    FERRY_TICKET("ferry_ticket", new MultiLangEnumBridge("船票", "BaiDuTemplateType_10", "fi-fgptas-business"), 2269852300644210688L),   // 船票
    MOTOR_VEHICLE_INVOICE("motor_vehicle_invoice", new MultiLangEnumBridge("机动车销售发票", "BaiDuTemplateType_11", "fi-fgptas-business"), 2167535608514527232L),  // 机动车销售发票
    USED_VEHICLE_INVOICE("used_vehicle_invoice", new MultiLangEnumBridge("二手车发票", "BaiDuTemplateType_12", "fi-fgptas-business"), 2167546901904660480L),  // 二手车发票
    TAXI_ONLINE_TICKET("taxi_online_ticket", new MultiLangEnumBridge("网约车行程单", "BaiDuTemplateType_13", "fi-fgptas-business"), 2167548195478345728L),  // 网约车行程单
    LIMIT_INVOICE("limit_invoice", new MultiLangEnumBridge("限额发票", "BaiDuTemplateType_14", "fi-fgptas-business"), 0L),  // 限额发票
    SHOPPING_RECEIPT("shopping_receipt", new MultiLangEnumBridge("购物小票", "BaiDuTemplateType_15", "fi-fgptas-business"), 0L),  // 购物小票
    POS_INVOICE("pos_invoice", new MultiLangEnumBridge("POS小票",  "BaiDuTemplateType_16", "fi-fgptas-business"), 0L),  // POS小票
    OTHERS("others", new MultiLangEnumBridge("其他", "BaiDuTemplateType_17", "fi-fgptas-business"), 0L);   // 兜底

    /**
     * The type code that match4String compares exactly, for example "vat_invoice".
     */
    private final String number;
    private MultiLangEnumBridge bridge;
    /**
     * Boxed, but every constant passes a literal, so getTemplateId never returns null.
     */
    private final Long templateId;

    BaiDuTemplateType(String number, MultiLangEnumBridge bridge, Long templateId) {
        this.number = number;
        this.bridge = bridge;
        this.templateId = templateId;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Loads the text from the bridge on every call instead of caching it in the constant.
     */
    public String getDesc() {
        return bridge.loadKDString();
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Null or empty input, and any code with no exact, case-sensitive match, fall back to OTHERS.
     * For example, "VAT_INVOICE" yields OTHERS, while "vat_invoice" yields VAT_INVOICE. The
     * constants are scanned in declaration order.
     */
    public static BaiDuTemplateType match4String(String match) {
        if (StringUtils.isEmpty(match))
            return OTHERS;
        for (BaiDuTemplateType type : BaiDuTemplateType.values()) {
            if (type.number.equals(match)) {
                return type;
            }
        }
        // 没有匹配中，兜底处理
        return OTHERS;
    }
}
