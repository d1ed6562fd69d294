/*
 * Two string codes for an appeal's outcome; the codes match the certification and resolution pass
 * or fail codes, so they can be written to cerresult.
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * 申诉结果（申诉单、认证档案、申请单的 appealresult；也写入申请单的 cerresult）
 */
public enum AppealResultEnum {
    /** 申诉通过，与认证通过、决议通过同码 */
    APPEAL_RESULT_APPROVE("10"),
    /** 申诉不通过，与认证不通过同码 */
    APPEAL_RESULT_DISAPPROVE("20");

    private final String number;

    AppealResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
