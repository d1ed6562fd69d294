/*
 * String codes for a review task bill's state: pending, examined or terminated.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * 评审任务状态（评审任务单的 examinestatus）
 */
public enum ExamineStatusEnum {
    /** 待评审 */
    EXAMINE_NO("10"),
    /** 已评审 */
    EXAMINE_DONE("20"),
    /** 已终止 */
    EXAMINE_TERMINATE("30");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
