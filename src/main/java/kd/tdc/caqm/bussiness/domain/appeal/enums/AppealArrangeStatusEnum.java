/*
 * String codes for an appeal arrangement's progress, from not started through review and
 * resolution to done or terminated.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉安排状态（申诉安排的 arrangestatus）
 */
public enum AppealArrangeStatusEnum {
    /** 待启动 */
    START_NO("10"),
    /** 评审中 */
    EXAMINE_IN("20"),
    /** 决议中 */
    RESO_IN("30"),
    /** 已完成 */
    HAS_DONE("40"),
    /** 已终止 */
    APPEAL_TERMINATE("50");

    private final String number;

    AppealArrangeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
