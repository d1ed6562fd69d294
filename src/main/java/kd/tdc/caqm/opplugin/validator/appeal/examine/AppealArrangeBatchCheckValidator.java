package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 申诉安排批量操作的检查器
 */
public class AppealArrangeBatchCheckValidator extends HRDataBaseValidator {

}
