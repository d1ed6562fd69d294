/*
 * String codes for a review arrangement's progress, from waiting to start through review and
 * resolution to completed or terminated.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

/**
 * 评审安排状态（评审安排的 examinestatus）
 */
public enum ExamineArrangeEnum {
    /** 待启动 */
    ARRANGE_START("10"),
    /** 评审中 */
    ARRANGE_CHECKING("20"),
    /** 决议中 */
    ARRANGE_DECISION("30"),
    /** 已完成 */
    ARRANGE_COMPLETE("40"),
    /** 已终止 */
    ARRANGE_TERMINATE("50");

    private final String number;

    ExamineArrangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
