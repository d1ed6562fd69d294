/*
 * Two string codes for a certification outcome: pass or fail.
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * 认证结果（申请单、认证档案的 cerresult）
 */
public enum CerResultEnum {
    /** 认证通过 */
    CER_PASS("10"),
    /** 认证不通过 */
    CER_NOPASS("20");

    private final String number;

    CerResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
