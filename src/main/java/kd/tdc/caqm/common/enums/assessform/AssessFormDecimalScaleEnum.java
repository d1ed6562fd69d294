/*
 * Maps an assessment form's decimal setting to the digit count used to pick its score fields;
 * getNameByValue scans the three constants in order.
 */
package kd.tdc.caqm.common.enums.assessform;

/**
 * 评估表分值小数位（评估表的 decimal）：取值对应分值字段 low&lt;n&gt;/high&lt;n&gt; 的 n
 */
public enum AssessFormDecimalScaleEnum {
    /** 整数 */
    SCALE_ZERO("0", "0"),
    /** 一位小数 */
    SCALE_ONE("1", "1"),
    /** 两位小数 */
    SCALE_TWO("2", "2");

    private final String value;

    private final String name;

    AssessFormDecimalScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 按小数位设置取对应的位数；未设置或未知的设置按整数处理
     *
     * @param value 评估表的 decimal
     * @return 位数（整数字符串）
     */
    public static String getNameByValue(String value) {
        for (AssessFormDecimalScaleEnum scale : values()) {
            if (scale.value.equals(value)) {
                return scale.name;
            }
        }
        // null or an unknown value, e.g. "3", gives "0"; calling equals on the constant's value
        // keeps a null argument from throwing.
        return SCALE_ZERO.name;
    }
}
