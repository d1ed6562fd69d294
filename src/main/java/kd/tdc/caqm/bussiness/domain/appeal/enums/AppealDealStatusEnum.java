/*
 * Two string codes for whether an appeal has been handled: pending or handled.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉处理状态（申诉单的 dealstatus）
 */
public enum AppealDealStatusEnum {
    /** 待处理 */
    SUBMIT_NO("10"),
    /** 已处理 */
    SUBMIT_YES("20");

    private final String number;

    AppealDealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
