/*
 * String codes for the activity stage of an appeal, stored in actvstatus; they run from handling
 * through review to resolution.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉活动状态（申诉单、申诉处理单的 actvstatus）
 */
public enum AppealActvStatusEnum {
    /** 申诉处理中 */
    APPEAL_DEAL("10"),
    /** 申诉评审中 */
    APPEAL_EXAMING("20"),
    /** 申诉决议中 */
    APPEAL_RESO("30");

    private final String number;

    AppealActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
