/*
 * Stored text codes for the qualification review status of an apply bill; each constant only
 * exposes its code through getNumber.
 */
package kd.tdc.caqm.bussiness.domain.qual;

/**
 * 资格审查状态（申请单的 qualstatus；驳回时写 ""）
 */
public enum QualExamStatusEnum {
    /** 审查中 */
    QUALEXAM_NO("10"),
    /** 已审查 */
    QUALEXAM_DONE("20"),
    /** 已终止 */
    QUALEXAM_STOP("30");

    private final String number;

    QualExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
