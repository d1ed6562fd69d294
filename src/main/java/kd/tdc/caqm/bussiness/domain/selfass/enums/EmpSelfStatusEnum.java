/*
 * Stored text codes, read through getNumber, for the employee self-assessment status kept on an
 * apply bill.
 */
package kd.tdc.caqm.bussiness.domain.selfass.enums;

/**
 * 员工自评状态（申请单的 selfassstatus）
 */
public enum EmpSelfStatusEnum {
    /** 待自评 */
    EMPSELF_NO("10"),
    /** 已自评 */
    EMPSELF_DONE("20"),
    /** 已终止 */
    EMPSELF_STOP("30");

    private final String number;

    EmpSelfStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
