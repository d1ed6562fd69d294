package kd.tdc.caqm.bussiness.domain.apply.enums;

/**
 * 单据审核状态（申请单的 auditstatus；其他写入值 "A" 暂存、"C" 已审核）
 */
public enum AuditStatusEnum {
    /** 已提交 */
    SUBMIT("B");

    private final String code;

    AuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
