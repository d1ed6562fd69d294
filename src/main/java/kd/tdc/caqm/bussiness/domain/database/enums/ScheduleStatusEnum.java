/*
 * String codes, exposed through getCode, for whether a certification plan has not started, has
 * started or has stopped.
 */
package kd.tdc.caqm.bussiness.domain.database.enums;

/**
 * 认证计划状态（认证计划的 scdustatus）
 */
public enum ScheduleStatusEnum {
    /** 未开始 */
    NO_START("10"),
    /** 已开始 */
    HAS_START("20"),
    /** 已终止 */
    HAS_STOP("30");

    private final String code;

    ScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
