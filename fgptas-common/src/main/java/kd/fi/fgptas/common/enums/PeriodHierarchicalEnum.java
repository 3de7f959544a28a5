/*
 * Ranks period granularities as string values, from year "1" through half-year "2" and quarter "3"
 * to month "4".
 */
package kd.fi.fgptas.common.enums;

public enum PeriodHierarchicalEnum {
    YEAR("1"),
    HALF_YEAR("2"),
    QUARTER("3"),
    MONTH("4");
    private String value;
    PeriodHierarchicalEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }

}
