/*
 * String codes for an employee appeal's lifecycle; queryInProcessAppealByApplyIds selects
 * APPEAL_IN.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 员工申诉状态（申诉单的 appealstatus）
 */
public enum EmpAppealStatusEnum {
    /** 待提交 */
    SUBMIT_NO("10"),
    /** 申诉中 */
    APPEAL_IN("20"),
    /** 已完成 */
    APPEAL_DONE("30"),
    /** 已终止 */
    APPEAL_TERMINATE("40");

    private final String number;

    EmpAppealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
