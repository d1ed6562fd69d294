/*
 * Two string codes for the outcome of an appeal resolution: appeal upheld or appeal rejected.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

/**
 * 申诉决议结果（申诉决议单的 appealresoresult）
 */
public enum AppealResoResultEnum {
    /** 维持申诉（通过） */
    PASS("10"),
    /** 驳回申诉（不通过） */
    NO_PASS("20");

    private final String number;

    AppealResoResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
