/*
 * Stored reviewtype codes that tell option-style assessment forms from score-style ones, read
 * through getReviewType.
 */
package kd.tdc.caqm.common.enums.assessform;

/**
 * 评估表类型（评估表的 reviewtype）
 */
public enum AssessFormTypeEnum {
    /** 选项式 */
    OPTION("10"),
    /** 分值式 */
    SCORE("20");

    private final String reviewType;

    AssessFormTypeEnum(String reviewType) {
        this.reviewType = reviewType;
    }

    public String getReviewType() {
        return reviewType;
    }
}
