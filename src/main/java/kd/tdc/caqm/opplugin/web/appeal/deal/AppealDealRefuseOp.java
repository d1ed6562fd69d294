/*
 * Carries out the reject decision on appeal bills. Each appeal is marked handled and given the
 * terminate appeal status. Its actvstatus is cleared, and the opinion from the "refuseopinion"
 * option is stored. The current user and a shared timestamp are recorded, and CommUtils fills in
 * the handler's history details. Collaboration bills still not submitted are then set to
 * abandoned, with billstatus and auditstatus set to "B". onPreparePropertys loads the fields that
 * this write touches.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

public class AppealDealRefuseOp  extends HRDataBaseOp {

    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory.getService(AppealCommApplicationService.class);

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys cover the fields the transaction sets, so they are present on the data
        // entities it receives.
        fieldKeys.addAll(Lists.newArrayList("refuseopinion", "appealstatus", "dealstatus","actvstatus","companyhis", "adminorghis", "positionhis"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 后端校验申述单接手状态
        e.addValidator(new AppealDealStatusValidator());
    }

    /**
     * 申述信息填充到申述单上
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        OperateOption operateOption = this.getOption();
        // Taken once, so all appeals rejected together share one handletime.
        Date date = new Date();

        // 填充申述驳回单信息
        for (DynamicObject dataEntity : dataEntities) {
            // 申述处理状态，设置为“已处理”
            dataEntity.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());
            // 申述状态，设置为驳回
            dataEntity.set("appealstatus", EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber());
            // 操作状态，设置为空
            dataEntity.set("actvstatus", "");
            // 驳回意见
            dataEntity.set("refuseopinion", operateOption.getVariableValue("refuseopinion"));
            // 申述处理人为当前用户
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            // 处理时间
            dataEntity.set("handletime", date);

            // 申述处理人的公司、部门、岗位的相关信息
            CommUtils.setPersonHisMsg(dataEntity);

            // 作废未提交的配合单
            DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId("id,handler,commstatus,billstatus,auditstatus", dataEntity.getLong("id"));
            // Only not-submitted bills are changed; submitted or already abandoned bills keep
            // their values.
            Arrays.stream(commArrays).filter(commBill -> AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")))
                    .forEach(bill -> {
                        bill.set("commstatus", AppealCommStatusEnum.HAS_ABANDON.getNumber());
                        bill.set("billstatus", "B");
                        bill.set("auditstatus", "B");
                    });
            // The whole queried array is saved, including bills the filter left unchanged.
            APPEALCOMM_SERVICE.updateDates(commArrays);
        }
    }
}
