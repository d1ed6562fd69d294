/*
 * Single stored code for the year unit of a qualification standard's validity period, read through
 * getNumber.
 */
package kd.tdc.caqm.bussiness.domain.qualification.enums;

/**
 * 有效期单位（任职资格标准的 expirydateunit；其他值按月计）
 */
public enum ExpiryDateUnitEnum {
    /** 年 */
    YEAR("10");

    private final String number;

    ExpiryDateUnitEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
