/*
 * String codes for a communication bill's state: pending submission, done or abandoned;
 * triggerComm creates bills as SUBMIT_NO.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉沟通状态（申诉沟通单的 commstatus）
 */
public enum AppealCommStatusEnum {
    /** 待提交 */
    SUBMIT_NO("10"),
    /** 已完成 */
    APPEAL_DONE("20"),
    /** 已废弃 */
    HAS_ABANDON("30");

    private final String number;

    AppealCommStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
