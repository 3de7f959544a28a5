/*
 * Codes the page choices by letter: all is "A", first and last is "B", first is "C", and last is
 * "D".
 */
package kd.fi.fgptas.common.enums;

public enum SealPageOption {
    ALL("A"),
    FIRST_AND_LAST("B"),
    FIRST("C"),
    LAST("D");

    private String code;

    private SealPageOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
