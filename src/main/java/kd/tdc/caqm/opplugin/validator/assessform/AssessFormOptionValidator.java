/*
 * For assessment forms of the option review type, requires at least one row in the entryoption
 * entry and adds an ordinary error when it is empty. Forms of any other type pass untouched. The
 * check is skipped for a form when the operation's isListOp variable is "1".
 */
package kd.tdc.caqm.opplugin.validator.assessform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * 考核方案表单-选择题配置校验器
 */
public class AssessFormOptionValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validOptionEntry();
    }

    /**
     * 配置类型为选择题时，选择题配置分录不允许为空。
     */
    private void validOptionEntry() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            String reviewType = dyn.getString("reviewtype");
            if (HRStringUtils.equals(reviewType, AssessFormTypeEnum.OPTION.getReviewType())) {
             //列表操作时不校验分录
                String isListOp = this.getOption().getVariableValue("isListOp", "0");
                if ("1".equals(isListOp)) {
                    continue;
                }
                DynamicObjectCollection collection = dyn.getDynamicObjectCollection("entryoption");
                if (CollectionUtils.isEmpty(collection)) {
                    // The message is attached to this form only, and the loop goes on to check the
                    // other forms in the batch.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请添加详细配置信息。", "AssessFormScoreValidator_1", "tdc-caqm-opplugin"));
                }
            }
        }
    }
}
