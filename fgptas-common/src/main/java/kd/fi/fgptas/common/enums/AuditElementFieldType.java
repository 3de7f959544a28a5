/*
 * Maps numeric field type codes "1" to "6" to the lowercase type names stored as their values.
 */
package kd.fi.fgptas.common.enums;

public enum AuditElementFieldType {
    /**
     * 字段类型
     */
    TEXT("1", "text"),
    AMOUNT("2", "amount"),
    LONG_DATE("3", "long_date"),
    SHORT_DATE("4", "short_date"),
    TIME("5", "time"),
    NUM("6", "num"),
    ;

    private final String type;
    private final String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    AuditElementFieldType(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the matching name; for example, "2" gives "amount". An unknown or null type gives an
     * empty string, not null, so a null check will not catch a miss.
     */
    public static String getValueByType(String type){
        for(AuditElementFieldType auditElementFieldType : AuditElementFieldType.values()){
            if(auditElementFieldType.getType().equals(type)){
                return auditElementFieldType.getValue();
            }
        }
        return "";
    }
}
