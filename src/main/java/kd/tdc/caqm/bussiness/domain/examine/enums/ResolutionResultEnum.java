/*
 * Two string codes for a resolution outcome; they equal the certification pass and fail codes.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * 决议结果（决议单的 resoresult，写入申请单的 cerresoluteresult）
 */
public enum ResolutionResultEnum {
    /** 通过，与认证通过同码 */
    PASS("10"),
    /** 不通过，与认证不通过同码 */
    NO_PASS("20");

    private final String number;

    ResolutionResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
