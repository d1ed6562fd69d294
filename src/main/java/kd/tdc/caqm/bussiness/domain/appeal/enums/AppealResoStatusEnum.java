/*
 * String codes for an appeal resolution bill: pending, resolved or stopped; trigger selects only
 * pending bills.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉决议状态（申诉决议单的 appealresostatus）
 */
public enum AppealResoStatusEnum {
    /** 待决议 */
    RESOLUTION_NO("10"),
    /** 已决议 */
    RESOLUTION_DONE("20"),
    /** 已终止 */
    RESOLUTION_STOP("30");

    private final String number;

    AppealResoStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
