/*
 * Classification categories keyed by codes "0" to "5", each with a fixed lowercase name.
 */
package kd.fi.fgptas.common.enums;

public enum ClassificationEnum {
    PUBLIC_HEALTH_THREAT("0","public_health_threat"),
    INDEX_QUERY("1","index_query"),
    MANAGEMENT_DIAGNOSIS("2","management_diagnosis"),
    OTHER("3","other"),
    FINANCIAL_ANALYSIS("4","financial_analysis"),
    KNOWLEDGE("5","knowledge");

    ClassificationEnum(String value, String name){
         this.name = name;
         this.value = value;
    }

    private String value;

    private  String name;

    public String getValue(){
        return this.value;
    }
    /**
     * Returns the plain string stored on the constant; nothing here is localized.
     */
    public String getName(){
        return this.name;
    }
}
