/*
 * Two string codes for an application's activity stage: result audit or review resolution.
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * 认证申请活动状态（申请单的 actvstatus）
 */
public enum ActvStatusEnum {
    /** 认证结果审核 */
    CER_RESAUDIT("10"),
    /** 评审决议 */
    EXAMINE_RESOLUTION("20");

    private final String number;

    ActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
