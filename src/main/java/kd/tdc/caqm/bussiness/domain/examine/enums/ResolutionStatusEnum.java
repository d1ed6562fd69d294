/*
 * String codes for a resolution bill's state; triggerReso also treats null or empty as pending.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * 决议状态（决议单的 resostatus；"" 也算待决议）
 */
public enum ResolutionStatusEnum {
    /** 待决议 */
    RESOLUTION_NO("10"),
    /** 已决议 */
    RESOLUTION_DONE("20"),
    /** 已终止 */
    RESOLUTION_STOP("30");

    private final String number;

    ResolutionStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
