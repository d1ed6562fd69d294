/*
 * Two string codes for a qualification review outcome: pass or fail.
 */
package kd.tdc.caqm.bussiness.domain.qual;

/**
 * 资格审查结果（申请单的 qualresult；驳回时写 ""）
 */
public enum QualExamResultEnum {
    /** 审查通过 */
    QUALEXAM_PASS("10"),
    /** 审查不通过 */
    QUALEXAM_NOPASS("20");

    private final String number;

    QualExamResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
