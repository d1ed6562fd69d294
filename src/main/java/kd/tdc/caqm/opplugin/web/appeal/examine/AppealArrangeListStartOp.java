package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @描述:申诉安排开始操作
 */
public class AppealArrangeListStartOp extends HRDataBaseOp {
}
