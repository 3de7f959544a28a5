/*
 * Seal OCR results coded "1" to "3"; NULL is coded as a single space, not null.
 */
package kd.fi.fgptas.business.audit;

public enum SealOcrStatus {

    SUCCESS("1"),

    FAIL("2"),

    NOT_NEED("3"),

    NULL(" ");

    private final String status;

    public String getStatus() {
        return this.status;
    }

    SealOcrStatus(String status) {
        this.status = status;
    }

}
