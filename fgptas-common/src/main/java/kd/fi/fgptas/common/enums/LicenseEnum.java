/*
 * Holds licence group ids; PRO_GPTFAS, the only constant, carries 618, read through getId.
 */
package kd.fi.fgptas.common.enums;

/**
 * 许可分组
 */
public enum LicenseEnum {
    /**
     * AI财务助手
     */
    PRO_GPTFAS(618L);

    private final Long id;

    LicenseEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
