/*
 * For assessment forms of the score review type, checks the overall range and each row of the
 * entryscore entry and adds ordinary errors. List operations flagged by isListOp "1" skip it, and
 * other types pass. Row bounds are read from fields whose names carry the form's decimal scale, so
 * the form's decimal value must be one the scale enum can map to a number.
 */
package kd.tdc.caqm.opplugin.validator.assessform;

import java.math.BigDecimal;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * 考核方案表单-分数配置校验器
 */
public class AssessFormScoreValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validScoreEntry();
    }

    /**
     * 校验评分配置分录
     * 1、能力素质项的最高分应大于最低分。
     * 2、详细配置中每行的最高分应大于最低分，最后一行最高分需大于等于最低分。
     */
    private void validScoreEntry() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            String reviewType = dyn.getString("reviewtype");
            if (HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
                String isListOp = this.getOption().getVariableValue("isListOp", "0");
                if ("1".equals(isListOp)) {
                    continue;
                }
                DynamicObjectCollection collection = dyn.getDynamicObjectCollection("entryscore");
                int size = collection.size();
                String decimal = dyn.getString("decimal");
                // The enum turns the stored decimal choice into a digit string. For a scale of 2,
                // the row fields read below are low2 and high2.
                int scale = Integer.parseInt(AssessFormDecimalScaleEnum.getNameByValue(decimal));
                String lowAp = "low" + scale;
                String highAp = "high" + scale;
                Integer rangeHigh = (Integer) dyn.get("rangehigh");
                Integer rangeLow = (Integer) dyn.get("rangelow");
                // A missing bound fails just as an inverted or empty range does; for example, low
                // 5 with high 5 fails.
                if (rangeLow == null || rangeHigh == null || rangeLow >= rangeHigh) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("能力素质项的最高分应大于最低分。", "AssessFormEditPlugin_8", "tdc-caqm-formplugin"));
                }
                for (int i = 0; i < size; i++) {
                    DynamicObject entry = collection.get(i);
                    BigDecimal low = entry.getBigDecimal(lowAp);
                    BigDecimal high = entry.getBigDecimal(highAp);
                    int seq = entry.getInt("seq");
                    // Only the last row may have equal bounds: rows 0–10, 10–20 and 20–20 pass,
                    // while 10–10 in a middle row fails.
                    if (i == size - 1) {
                        if (high.compareTo(low) < 0) {
                            // The row's seq value, not the loop index, fills %s, so the message
                            // matches the row number the user sees.
                            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("详细配置第%s行：“最高分”需大于等于“最低分”。", "AssessFormScoreValidator_2", "tdc-caqm-opplugin"), seq));
                        }
                    } else {
                        if (high.compareTo(low) <= 0) {
                            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("详细配置第%s行：“最高分”需大于“最低分”。", "AssessFormScoreValidator_0", "tdc-caqm-opplugin"), seq));
                        }
                    }
                }
            }
        }
    }
}
