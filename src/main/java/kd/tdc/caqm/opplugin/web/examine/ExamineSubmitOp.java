/*
 * Submits examine bills and moves the process on to resolution when the last pending bill of an
 * application is submitted. Each submitted bill is marked done with the current handler, the time
 * and a day count of handling. The pending bills of its application are then counted from stored
 * data, ignoring those already submitted earlier in the batch. When only the current one remains,
 * the arrangement moves to the decision status and the resolution's modification time is
 * refreshed. The application also moves to the resolution stage and its overdue flag is reset.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;

public class ExamineSubmitOp extends HRDataBaseOp {

    private final ExamineApplicationService EXAMINE_SERVICE = (ExamineApplicationService) ServiceFactory.getService(ExamineApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final ResoApplicationService RESOLUTE_SERVICE = (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "instanceid",
                "cerapply",
                "cerapply.id",
                "examschedule.id",
                "handler",
                "handler.id",
                "dealduration",
                "cerapply.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineStatusValidator());
        e.addValidator(new ExamineHandlerValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch returns before any status or service work.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }

        // Holds the ids of bills handled earlier in this loop, which still read as pending in the
        // query below.
        Set<Long> submittedIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("examinestatus", ExamineStatusEnum.EXAMINE_DONE.getNumber());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", new Date());
            //处理用时
            Date createTime = dataEntity.getDate("createtime");
            if (createTime != null) {
                TimeUnit time = TimeUnit.DAYS;
                // convert truncates to whole days and one is added. A bill created 30 hours ago
                // therefore gets 2, and one created an hour ago gets 1.
                long days = time.convert(System.currentTimeMillis() - createTime.getTime(), TimeUnit.MILLISECONDS);
                dataEntity.set("dealduration", days + 1);
            }

            long applyId = dataEntity.getLong("cerapply.id");
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyId("id,examinestatus,examineresult", applyId);
            //判断评判单是否全部处理完成（本批前面已提交的评判单尚未保存，不计）
            long noExamineBills = Arrays.stream(examine).filter(examineBill -> !submittedIds.contains(examineBill.getLong("id"))
                    && ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus"))).count();
            submittedIds.add(dataEntity.getLong("id"));
            // A count of 1 means the current bill is the only pending one. Example: bills A and C
            // are pending and B is done, with A and C in one batch. For A the count is 2, so
            // nothing moves. For C, A is excluded and the count is 1, so the application moves on
            // once.
            if (noExamineBills == 1) {
                //评判单处理完成，则更新评判安排单为评判决议
                Long arrangeId = dataEntity.getLong("examschedule.id");
                DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus", arrangeId);
                arrangeBill.set("examinestatus", ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
                ARRANGE_SERVICE.updateDate(arrangeBill);

                //更新决议单时间
                DynamicObject[] resoObjs = RESOLUTE_SERVICE.queryByApplyId("id,modifytime", applyId);
                // Only the first resolution found gets a new modifytime, while the whole array is
                // passed to updateDates.
                if (resoObjs != null && resoObjs.length != 0) {
                    DynamicObject resoObj = resoObjs[0];
                    resoObj.set("modifytime", new Date());
                    RESOLUTE_SERVICE.updateDates(resoObjs);
                }
                //更新申请单状态
                DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,actvstatus", applyId);
                if (!Objects.isNull(applyBill)) {
                    applyBill.set("actvstatus", ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
                    APPLY_SERVICE.updateOne(applyBill);
                }
                //设置申请单 是否逾期为false
                APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("cerapply.id"));
            }
        }
    }

}
