/*
 * String codes for an application's certification progress, from draft through in progress to
 * terminated or done.
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * 认证状态（申请单的 cerstatus；删除时写 ""）
 */
public enum CerStatusEnum {
    /** 待提交 */
    SUBMIT_NO("10"),
    /** 认证中 */
    CER_IN("20"),
    /** 已终止 */
    CER_TERMINATE("30"),
    /** 已完成（结果已写回） */
    CER_DONE("40");

    private final String number;

    CerStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
