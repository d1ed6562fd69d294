/*
 * Starts appeal arrangements in two phases. Inside the transaction, appealArrangeSubmitDataDeal
 * sets each bill's status from its judgeseval flag, stamps it and marks it audited. It then
 * creates exam bills when an exam is needed and generates a resolution record for the user read
 * from bos_resoerf7. After the transaction, sendMsg assigns the workflow task to that same user.
 * It then either sends the exam notice or triggers the resolution directly, and moves the related
 * deal bill to the matching activity status. Both phases read the fields that onPreparePropertys
 * adds, and both are public static so they can take any entity array.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * 申诉安排启动事件
 *
 */
public class AppealArrangeStartOp extends HRDataBaseOp {
    /**
     * The services are static, so they are looked up once when the class loads and are shared by
     * every instance of this plugin.
     */
    private static final AppealExamApplicationService EXAMINE_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private static final AppealResoApplicationService RESO_SERVICE = ServiceFactory.getService(AppealResoApplicationService.class);
    private static final ResoApplicationService CERRESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    private static final ActvGenerateExtService ACTV_SERVICE = ServiceFactory.getService(ActvGenerateExtService.class);
    private static final AppealDealApplicationService DEAL_SERVICE = ServiceFactory.getService(AppealDealApplicationService.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are appended to the platform's list so that the arrangement fields, the
        // examiner and resolver entries, and the resolver user field are loaded before the later
        // events read them.
        fieldKeys.addAll(Lists.newArrayList("arrangestatus",      //申诉安排状态
                "billno",                 //单据号码
                "handletime",             //办理时间
                "cerappeal",              //认证申诉
                "cerappealarr",          //认证申诉安排
                "person",           //申诉人
                "actvid",                 //活动id
                "instanceid",             //流程实例id
                "examerentity.examemployee", //测评人员
                "examerentity.ctteeper",    //委员
                "cerstand",
                "cerlevel"
                ,"empresoer" //被认证员工
                ,"cttresoer"  //申诉处理人
                ,"resoentry.resoctteeper" //申诉委员
                ,"resoentry.resoemployee" //测评处理员工
                ,"bos_resoerf7" //认证处理人
                ,"judgeseval" //是否需要测评
                ,"resocontent" //需要处理的内容
                ,"judgeseval" //是否进入测评
        ));
        e.setFieldKeys(fieldKeys);
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class validators run first, and then the arrangement status validator is added
        // on top of them.
        super.onAddValidators(e);
        // 校验认证安排状态
        e.addValidator(new AppealArrangeStatusValidator());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each selected arrangement bill is modified in place, so these values are saved in the
        // same transaction as the operation.
        DynamicObject[] dataEntitys = e.getDataEntities();
        // 处理申诉安排单据数据
        appealArrangeSubmitDataDeal(dataEntitys);
    }

    /**
     * 流程启动-申诉安排单据数据处理事件
     * @param dataEntitys
     */
    public static void appealArrangeSubmitDataDeal(DynamicObject[] dataEntitys){
        // Each bill is handled on its own, and later bills do not depend on earlier ones. For
        // example, with judgeseval true the status becomes EXAMINE_IN and exam bills are created;
        // with false it becomes RESO_IN and no exam bill is made.
        for (DynamicObject dataEntity: dataEntitys) {
            // 是否需要测评
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");
            // 申诉安排状态
            String arrangeStatus = judgesEval? AppealArrangeStatusEnum.EXAMINE_IN.getNumber():AppealArrangeStatusEnum.RESO_IN.getNumber();
            // 申诉安排状态
            dataEntity.set("arrangestatus",arrangeStatus);
            // 办理时间
            dataEntity.set("handletime",new Date());
            // The bill status is set to the same code as the audit status on the next line.
            dataEntity.set("billstatus","C");
            // 审核状态
            dataEntity.set("auditstatus","C");
            // The current request user is recorded as modifier, and the modify time is taken fresh
            // on each pass.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime",new Date());
            // 需要测评时
            if(judgesEval){
                //生成测评单据
                generateExam(dataEntity);
            }
            // 生成认证处理
            long userId = CERRESO_SERVICE.getUserId(dataEntity, "bos_resoerf7");
            // A user id of 0 means no resolver was found, so no resolution record is generated for
            // that bill.
            if(userId != 0){
                RESO_SERVICE.generateDy(userId,dataEntity);
            }
        }
    }

    /**
     * 生成测评单
     * @param dataEntity
     */
    private static void  generateExam(DynamicObject dataEntity){
        // The rows of the examerentity entry are passed as the examiner list from which the exam
        // bills are created.
        DynamicObjectCollection examers = dataEntity.getDynamicObjectCollection("examerentity");
        // 创建测评单据
        EXAMINE_SERVICE.trigger(dataEntity,examers);
    }

    /**
     * 申诉安排流程启动成功事件
     * @param e
     */
        @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction work has finished, so the task assignment and messages
        // act on bills whose status is already set.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // 通知申诉安排通知成功提醒
        sendMsg(dataEntitys);
    }
    /**
     * For each bill, in this order: assign the resolver task, then notify or trigger resolution,
     * then update the deal bill's activity status, which is located by the arrangement's bill
     * number.
     */
    public static void sendMsg(DynamicObject[] dataEntitys){
        for (DynamicObject dataEntity : dataEntitys) {
            String billNo = dataEntity.getString("billno");
            // 生成申诉处理人待办
            actvResoerDeal(dataEntity);
            // 是否需要测评
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");
            if(judgesEval){
                // 通知申诉安排提交成功提醒
                EXAMINE_SERVICE.sendTemplateMessage(billNo);
            } else {
                // When no exam is needed, resolution is triggered at once with no exam bills and
                // the flag false. The exam submit operation makes the same call with the exam
                // bills and true once every exam is done.
                RESO_SERVICE.trigger(null,dataEntity.getLong("id"),judgesEval);
            }
            // 申诉安排状态处理
            String appealActStatus = judgesEval?AppealActvStatusEnum.APPEAL_EXAMING.getNumber():AppealActvStatusEnum.APPEAL_RESO.getNumber();
            // 申诉处理单流程状态处理
            DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime",billNo,appealActStatus);
        }
    }

    /**
     * 处理待办事项
     */
    private static void actvResoerDeal(DynamicObject dataEntity){
        // The user is read the same way as in appealArrangeSubmitDataDeal. When it is 0, no task
        // is assigned.
        long userId = CERRESO_SERVICE.getUserId(dataEntity, "bos_resoerf7");
        if(userId != 0){
            List<Long> handlerIdList = new ArrayList<>();
            // 设置处理人id
            handlerIdList.add(userId);
            // The workflow instance id stored on the bill selects which process task is handed to
            // this single handler.
            ACTV_SERVICE.assignTask(dataEntity.getLong("instanceid"),handlerIdList);
        }
    }

}
