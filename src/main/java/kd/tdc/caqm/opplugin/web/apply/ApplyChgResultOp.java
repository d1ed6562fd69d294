/*
 * Changes the certification result of up to 100 applications in one batch and, when the new result
 * is a pass, terminates the appeals still running for them. A validator and the isopcancel option
 * gate the work before the transaction. Inside it, the result and reason from the operation
 * options are written to the applications and their post certification records. Afterwards,
 * running appeals are found by application id and their workflows are abandoned. Their statuses,
 * and those of the linked communication, arrangement, exam and resolution bills, are then set to
 * terminated states.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.apply.ChgResultValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 认证申请单变更认证结果
 *
 */
public class ApplyChgResultOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(ApplyChgResultOp.class);
    //认证申请单 service
    private final ApplyApplicationService applyService = ServiceFactory.getService(ApplyApplicationService.class);
    //岗位认证记录
    private final RecordApplicationService recordService = ServiceFactory.getService(RecordApplicationService.class);
    //人员申诉 service
    private final EmpAppealApplicationService appealService = ServiceFactory.getService(EmpAppealApplicationService.class);
    //申诉沟通 service
    private final AppealCommApplicationService appealCommService = ServiceFactory.getService(AppealCommApplicationService.class);
    //申诉安排 service
    private final AppealArrangeApplicationService appArrService = ServiceFactory.getService(AppealArrangeApplicationService.class);
    //申诉考核 service
    private final AppealExamApplicationService appExamService = ServiceFactory.getService(AppealExamApplicationService.class);
    //申诉处理结果 service
    private final AppealResoApplicationService appResoService = ServiceFactory.getService(AppealResoApplicationService.class);

    /**
     * 新增校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // ChgResultValidator is added after whatever validators HRDataBaseOp registers.
        args.addValidator(new ChgResultValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // billno is needed after the transaction to name applications in the abandon error
        // message.
        fieldKeys.addAll(Lists.newArrayList("billno", "person", "cerresoluteresult", "chgresultuser", "chgresulttime",
                "cerresult", "chgresultreason"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 事务前
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        //校验数据长度
        int length = args.getDataEntities().length;
        // The cap is checked before anything else: 101 selected bills cancel the whole operation
        // with the loaded message, while 100 still pass.
        if (length > 100) {
            args.setCancelMessage(ResManager.loadKDString("最多支持100条数据批量调整结果。", "ApplyChgResultOp_1",
                    "tdc-caqm-opplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        OperateOption option = getOption();
        // isopcancel equal to "1" cancels without a message. A null or any other value lets the
        // operation proceed.
        String isOpCancel = option.getVariableValue("isopcancel", null);

        //取消操作
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    /**
     * 事务中
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //申请单id
        List<Long> applyBillIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (applyBillIds.isEmpty()) {
            return;
        }
        OperateOption option = getOption();
        String result = option.getVariableValue("result", null);
        // A blank result option leaves applications and records untouched, so a reason alone is
        // never written.
        if (HRStringUtils.isBlank(result)) {
            return;
        }
        //原因
        String reason = option.getVariableValue("reason", null);

        //更新申请单
        long chgResultUserId = RequestContext.get().getCurrUserId();
        Date chgResultTime = new Date();
        // Bills are reloaded with only the fields written below and saved through
        // updateApplyDates. The user id and time are taken once, so every bill in the batch gets
        // identical values.
        DynamicObject[] applyBills = applyService.queryApplyByFilters(
                "chgresultuser,chgresulttime,cerresult,chgresultreason,resulticon",
                new QFilter[]{new QFilter("id", "in", applyBillIds)});
        for (DynamicObject bill : applyBills) {
            bill.set("chgresultuser", chgResultUserId);
            bill.set("chgresulttime", chgResultTime);
            bill.set("cerresult", result);
            bill.set("chgresultreason", reason);
            // resulticon gets the fixed "10" whatever the new result is.
            bill.set("resulticon", "10");
        }
        applyService.updateApplyDates(applyBills);

        //更新岗位认证记录
        DynamicObject[] records = recordService.queryRecordByApplyIds("cerresult", applyBillIds);
        // Applications without post certification records stop here, after their own update has
        // already been saved.
        if (HRArrayUtils.isEmpty(records)) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("cerresult", result);
        }
        recordService.updateDates(records);
    }

    /**
     * 事务后
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        OperateOption option = getOption();
        String result = option.getVariableValue("result", null);
        // Only a change to the CER_PASS number goes on to terminate appeals. Any other result, or
        // a missing one, ends here.
        if (!CerResultEnum.CER_PASS.getNumber().equals(result)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        //认证申请单 id -> billno
        Map<Long, String> idBillNoMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));
        if (idBillNoMap.isEmpty()) {
            return;
        }
        List<Long> applyIds = new ArrayList<>(idBillNoMap.keySet());
        //获取申诉单
        DynamicObject[] appealBills = appealService.queryInProcessAppealByApplyIds(
                "id,billno,cerapply,dealstatus,appealstatus,actvstatus,handler,handletime,companyhis,adminorghis,positionhis", applyIds);
        if (HRArrayUtils.isEmpty(appealBills)) {
            return;
        }
        Date modifyTime = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        //申诉单id
        List<Long> appealBillIds = new ArrayList<>(idBillNoMap.size());
        //终止异常信息
        Map<String, String> errMap = new HashMap<>(idBillNoMap.size());
        for (DynamicObject appealBill : appealBills) {
            String appealBillId = appealBill.getString("id");
            appealBillIds.add(Long.valueOf(appealBillId));
            String appealBillNo = appealBill.getString("billno");
            String appealStatus = appealBill.getString("appealstatus");

            //终止流程
            try {
                // The workflow is abandoned only when one is running for the appeal id. A
                // WFEngineException is logged and collected instead of stopping the loop, so every
                // appeal is tried before the operation fails.
                if (WorkflowServiceHelper.inProcess(appealBillId)) {
                    WorkflowServiceHelper.abandonByBusienssKey(appealBillId);
                }
            } catch (WFEngineException exception) {
                LOG.error("ApplyChgResultOp abandonByBusienssKey error, appealId: {}, billno: {}",
                        new Object[]{appealBillId, appealBillNo, exception});
                // cerapply.id links the appeal back to its application, so the error can name that
                // application's billno from idBillNoMap.
                long cerApplyId = appealBill.getLong("cerapply.id");
                String applyBillNo = idBillNoMap.get(cerApplyId);
                errMap.put(applyBillNo, appealBillNo);
            }

            //重置申诉状态
            if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)) {
                appealBill.set("appealstatus", EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber());
                appealBill.set("handletime", modifyTime);
                //人员组织信息
                CommUtils.setPersonHisMsg(appealBill);
            }
        }
        //提示错误信息
        if (errMap.size() > 0) {
            // keySet and values of one HashMap iterate in matching order, so the two lists line
            // up. For example, applications A1, A2 with appeals S1, S2 give "A1、A2" and "S1、S2".
            String errorApplyBillNoStr = StringUtils.join(errMap.keySet(), "、");
            String errorAppealBillNoStr = StringUtils.join(errMap.values(), "、");
            String showMsg = ResManager.loadKDString(
                    "认证申请单【{0}】存在流程中的申诉单【{1}】，终止异常，请联系管理员处理。", "ApplyChgResultOp_2", "tdc-caqm-opplugin",
                    new Object[]{errorApplyBillNoStr, errorAppealBillNoStr});
            // Thrown before appealService.updateDates, so none of the appeal, communication,
            // arrangement, exam or resolution changes below are saved once any abandon fails.
            throw new KDBizException(showMsg);
        }

        //更新申诉单
        appealService.updateDates(appealBills);

        //处理申诉沟通，处理 提交待办 -> 已放弃
        DynamicObject[] appealCommBills = appealCommService.queryCommByAppealIds(
                "commstatus,billstatus,auditstatus,handler,handletime", appealBillIds);
        Arrays.stream(appealCommBills)
                .filter(commBill -> AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")))
                .forEach(bill -> {
                    bill.set("commstatus", AppealCommStatusEnum.HAS_ABANDON.getNumber());
                    setTerminationFields(bill, modifyTime, currUserId);
                });
        // The whole array is saved, including communications whose status did not match and were
        // left unchanged.
        appealCommService.updateDates(appealCommBills);

        //处理申诉安排
        DynamicObject[] appArrBills = appArrService.queryByApplyIds(
                "arrangestatus,handler,handletime,billstatus,auditstatus", applyIds);
        for (DynamicObject appArrBill : appArrBills) {
            String arrangeStatus = appArrBill.getString("arrangestatus");
            // Arrangements in START_NO, EXAMINE_IN or RESO_IN become APPEAL_TERMINATE.
            // Arrangements in any other state are saved as loaded.
            if (AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeStatus)
                    || AppealArrangeStatusEnum.EXAMINE_IN.getNumber().equals(arrangeStatus)
                    || AppealArrangeStatusEnum.RESO_IN.getNumber().equals(arrangeStatus)) {
                appArrBill.set("arrangestatus", AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber());
                setTerminationFields(appArrBill, modifyTime, currUserId);
            }
        }
        appArrService.updateDates(appArrBills);

        //处理申诉考核
        DynamicObject[] appExamBills = appExamService.queryByCerApplyIds(
                "appealexamstatus,handler,handletime,billstatus,auditstatus", applyIds);
        for (DynamicObject appExamBill : appExamBills) {
            String appealExamStatus = appExamBill.getString("appealexamstatus");
            // Only exams in EXAMINE_NO are terminated; the rest are saved unchanged.
            if (AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(appealExamStatus)) {
                appExamBill.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_TERMINATE.getNumber());
                setTerminationFields(appExamBill, modifyTime, currUserId);
            }
        }
        appExamService.updateData(appExamBills);

        //处理申诉处理结果
        DynamicObject[] appResoBills = appResoService.queryDataByApplyIds(
                "appealresostatus,handler,handletime,billstatus,auditstatus", applyIds);
        for (DynamicObject appResoBill : appResoBills) {
            String appealResoStatus = appResoBill.getString("appealresostatus");
            // Only results in RESOLUTION_NO become RESOLUTION_STOP; the rest are saved unchanged.
            if (AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(appealResoStatus)) {
                appResoBill.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_STOP.getNumber());
                setTerminationFields(appResoBill, modifyTime, currUserId);
            }
        }
        appResoService.updateData(appResoBills);
    }

    /**
     * Common stamp for every bill terminated above: billstatus and auditstatus both become "B",
     * and handler becomes the current user. handletime is the single time taken once per run, so
     * all terminated bills share it.
     */
    private void setTerminationFields(DynamicObject bill, Date modifyTime, long currUserId) {
        bill.set("billstatus", "B");
        bill.set("auditstatus", "B");
        bill.set("handler", currUserId);
        bill.set("handletime", modifyTime);
    }

}
