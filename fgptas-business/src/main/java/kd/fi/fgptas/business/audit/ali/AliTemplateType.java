/*
 * Describes each document kind the OCR pipeline can tell apart. Each constant pairs a lowercase
 * code string, a localized label read through MultiLangEnumBridge, and a template id. match4String
 * turns an incoming code into its constant and falls back to OTHERS, so lookups never yield null.
 * OTHERS is the one constant whose template id is 0L; every other constant has a nonzero id.
 */
package kd.fi.fgptas.business.audit.ali;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum AliTemplateType {
    INVOICE("invoice", new MultiLangEnumBridge("增值税发票", "AliTemplateType_0", "fi-fgptas-business"), 2164722604450412544L),
    TAXI_TICKET("taxi_ticket", new MultiLangEnumBridge("出租车票", "AliTemplateType_1", "fi-fgptas-business"), 2163029856663745536L),
    TRAIN_TICKET("train_ticket", new MultiLangEnumBridge("火车票", "AliTemplateType_2", "fi-fgptas-business"), 2163043699041356800L),
    QUOTA_INVOICE("quota_invoice", new MultiLangEnumBridge("定额发票", "AliTemplateType_3", "fi-fgptas-business"), 2167523846192939008L),
    AIR_ITINERARY("air_itinerary", new MultiLangEnumBridge("航空行程单", "AliTemplateType_4", "fi-fgptas-business"), 2163311305191378944L),
    ROLL_TICKET("roll_ticket", new MultiLangEnumBridge("卷票", "AliTemplateType_5", "fi-fgptas-business"), 2167520617040232448L),
    COMMON_PRINTED_INVOICE("common_printed_invoice", new MultiLangEnumBridge("机打发票", "AliTemplateType_6", "fi-fgptas-business"), 2167435823648512000L),
    BUS_SHIP_TICKET("bus_ship_ticket", new MultiLangEnumBridge("车船票", "AliTemplateType_7", "fi-fgptas-business"), 2269852300644210688L),
    TOLL_INVOICE("toll_invoice", new MultiLangEnumBridge("过路过桥费发票", "AliTemplateType_8", "fi-fgptas-business"), 2167525750323068928L),
    CAR_INVOICE("car_invoice", new MultiLangEnumBridge("机动车销售发票", "AliTemplateType_9", "fi-fgptas-business"), 2167535608514527232L),
    USED_CAR_INVOICE("used_car_invoice", new MultiLangEnumBridge("二手车发票", "AliTemplateType_10", "fi-fgptas-business"), 2167546901904660480L),
    ONLINE_TAXI_ITINERARY("online_taxi_itinerary", new MultiLangEnumBridge("网约车行程单", "AliTemplateType_11", "fi-fgptas-business"), 2167548195478345728L),
    SHOPPING_RECEIPT("shopping_receipt", new MultiLangEnumBridge("购物小票", "AliTemplateType_12", "fi-fgptas-business"), 2269871597001136128L),
    /**
     * OTHERS is the fallback that match4String returns for empty or unknown codes, and it is the
     * only constant with template id 0L.
     */
    OTHERS("others", new MultiLangEnumBridge("其他", "AliTemplateType_13", "fi-fgptas-business"), 0L),
    BANK_ACCEPTANCE("bank_acceptance", new MultiLangEnumBridge("银行承兑汇票", "AliTemplateType_14", "fi-fgptas-business"), 2269851283718428672L),
    PURCHASE_RECORD("purchase_record", new MultiLangEnumBridge("电商详情页", "AliTemplateType_15", "fi-fgptas-business"), 2269855133804289024L),
    PAYMENT_RECORD("payment_record", new MultiLangEnumBridge("支付记录", "AliTemplateType_16", "fi-fgptas-business"), 2269864408324790272L),
    TAX_CLEARANCE_CERTIFICATE("tax_clearance_certificate", new MultiLangEnumBridge("税收完税证明", "AliTemplateType_17", "fi-fgptas-business"), 2269873498270751744L),
    HOTEL_CONSUME("hotel_consume", new MultiLangEnumBridge("酒店流水", "AliTemplateType_18", "fi-fgptas-business"), 2167553431739734016L);

    /**
     * The code string is the key that match4String compares against. Codes must stay distinct,
     * because the scan returns the first constant in declaration order whose code matches.
     */
    private final String number;
    private MultiLangEnumBridge bridge;
    /**
     * Held as a boxed Long; the long literals in the constant list are autoboxed when passed to
     * the constructor.
     */
    private final Long templateId;

    AliTemplateType(String number, MultiLangEnumBridge bridge, Long templateId) {
        this.number = number;
        this.bridge = bridge;
        this.templateId = templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        // The label is loaded through the bridge on every call rather than stored as a string when
        // the enum is initialised.
        return bridge.loadKDString();
    }

    public Long getTemplateId() {
        return templateId;
    }

    public static AliTemplateType match4String(String match) {
        // Null or empty input returns OTHERS at once, before any comparison runs.
        if (StringUtils.isEmpty(match)) {
            return OTHERS;
        }
        // Linear scan in declaration order with case-sensitive equals: "invoice" returns INVOICE,
        // while "Invoice" matches nothing and ends at OTHERS.
        for (AliTemplateType type : values()) {
            if (type.number.equals(match)) {
                return type;
            }
        }
        // Any code not in the list, for example "receipt", also maps to OTHERS instead of null.
        return OTHERS;
    }
}
