/*
 * String codes for an appeal exam bill: pending, examined or terminated; only pending bills
 * receive to-dos.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉评审状态（申诉评审单的 appealexamstatus）
 */
public enum AppealExamStatusEnum {
    /** 待评审 */
    EXAMINE_NO("10"),
    /** 已评审 */
    EXAMINE_DONE("20"),
    /** 已终止 */
    EXAMINE_TERMINATE("30");

    private final String number;

    AppealExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
