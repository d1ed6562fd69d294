/*
 * Submits appeal exam bills. Inside the transaction each bill is marked EXAMINE_DONE and stamped
 * with handler, handling time and duration. At the end of the transaction, each distinct bill
 * number is checked once. All exam bills with that number are queried, and only when none is still
 * EXAMINE_NO does the code trigger resolution with them, move the linked arrangement to RESO_IN
 * and set the deal bill's activity status to APPEAL_RESO.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealExamStatusValidator;

/**
 * 申诉测评提交事件
 *1.验证申诉测评单状态
 *2.所有测评人员测评完成时，生成申诉处理并改变流程状态
 */
public class AppealExamSubmitOp extends HRDataBaseOp {
    /**
     * These are instance fields, so the services are looked up each time the platform creates this
     * plugin.
     */
    private final AppealExamApplicationService EXAMINE_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private final AppealResoApplicationService RESO_SERVICE = ServiceFactory.getService(AppealResoApplicationService.class);
    private final AppealArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);
    private final AppealDealApplicationService DEAL_SERVICE = ServiceFactory.getService(AppealDealApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The status and both appeal links are added to the loaded fields because the transaction
        // events read or write them.
        fieldKeys.addAll(Lists.newArrayList(
                "appealexamstatus",
                "cerappealarr",
                "cerappeal"

        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验认证测评状态
        e.addValidator(new AppealExamStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The done status, handle time, duration and handler are set on every data entity.
        Date currDate = new Date();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_DONE.getNumber());
            dataEntity.set("handletime",new Date());
            Date createTime = dataEntity.getDate("createtime");
            if (createTime != null){
                TimeUnit time = TimeUnit.DAYS;
                // 计算办理时长：办理时长 = 办理通过时间 - 创建时间 + 1，默认保留0位小数
                long days = time.convert(currDate.getTime() - createTime.getTime(), TimeUnit.MILLISECONDS);
                // TimeUnit.DAYS.convert truncates whole days. For example, a bill created 60 hours
                // ago gives 2, which is stored as 3. A bill created earlier the same day gives 0,
                // stored as 1.
                dataEntity.set("dealduration",days + 1);
            }
            dataEntity.set("modifier",RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime",currDate);
            // The submitting user is recorded as both handler and modifier.
            dataEntity.set("handler",RequestContext.get().getCurrUserId());
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Bill numbers already handled in this batch. Set.add returns false for a repeat, and that
        // repeat is skipped.
        Set<String> handledBillNos = new HashSet<>();
        // Several exam bills for one appeal share a bill number, so the readiness check runs
        // against every exam bill with that number, not just those in this batch. For example, 3
        // exam bills with 1 still EXAMINE_NO give a count of 1, and nothing further happens.
        for(DynamicObject dataEntity : dataEntitys){
            // 单据编号
            String billNo = dataEntity.getString("billno");
            // 同一申诉的测评单在本批中只处理一次，裁决待办只发一次
            if (!handledBillNos.add(billNo)) {
                continue;
            }
            // 查询所有测评人
            DynamicObject[] examine = EXAMINE_SERVICE.queryFromBillNoByFilter("id,appealexamstatus,appealexamresult", billNo);
            // 是否存在未测评完成的测评单
            long noExamineBills = Arrays.stream(examine).filter(examineBill -> AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("appealexamstatus"))).count();
            // 不存在未测评完成的单据时，生成申诉处理并改变流程状态
            if(noExamineBills == 0){// 生成批量申诉处理
                // 获取需要申诉处理的单据id
                DynamicObject arrange = dataEntity.getDynamicObject("cerappealarr");
                // Without a linked arrangement, nothing more is done for this bill.
                if (arrange == null){
                    continue;
                }
                // The queried exam bills go to resolution together with the arrangement id and the
                // flag true, which marks that an exam took place.
                RESO_SERVICE.trigger(examine,arrange.getLong("id"),true);
                // The arrangement is reloaded with only id and arrangestatus, its status is set to
                // RESO_IN and it is saved through the arrangement service.
                DynamicObject arrangeBill = ARRANGE_SERVICE.queryOneById("id,arrangestatus", dataEntity.getLong("cerappealarr.id"));
                arrangeBill.set("arrangestatus",AppealArrangeStatusEnum.RESO_IN.getNumber());
                // 更新申诉安排为申诉处理中
                ARRANGE_SERVICE.updateDate(arrangeBill);
                // 改变申诉处理单流程，为申诉处理中
                DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime", billNo, AppealActvStatusEnum.APPEAL_RESO.getNumber());
            }

        }

    }
}
