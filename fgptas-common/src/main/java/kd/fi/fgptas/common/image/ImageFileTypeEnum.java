/*
 * Lists image file types, each carrying its string code, such as "invoice" for INVOICE.
 */
package kd.fi.fgptas.common.image;

public enum ImageFileTypeEnum {
    /**
     * 数电票
     */
    INVOICE("invoice"),

    /**
     * 火车票
     */
    TRAIN_TICKET("trainTicket"),
    ;

    private final String type;

    public String getType() {
        return type;
    }

    ImageFileTypeEnum(String type) {
        this.type = type;
    }
}
