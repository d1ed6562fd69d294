/*
 * String codes, exposed through getCode, for the audit state of an application's certification
 * result.
 */
package kd.tdc.caqm.bussiness.domain.audit.enums;

/**
 * 认证结果审核状态（申请单的 cerauditstatus）
 */
public enum CerAuditStatusEnum {
    /** 待审核 */
    TO_AUDIT("10"),
    /** 已终止 */
    TER_AUDIT("20"),
    /** 已审核 */
    DONE_AUDIT("30");

    private final String code;

    CerAuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
