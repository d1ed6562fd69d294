/*
 * Writes the outcome of an appeal back onto related bills when an appeal-handling operation runs.
 * Inside the transaction, the first entity's resolution is loaded and mapped to an approve or
 * disapprove result. That result is written to the person's certification record, the appeal bill
 * and the application. On approval, the record gets a new validity period and the person's enabled
 * passed records under the same standard are disabled. A result message is then sent to the
 * person. After the transaction, the handling bill's PC card content is set and saved when
 * CommBusinessLogic reports it was written.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MessConfigApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.AppealResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.domain.qualification.enums.ExpiryDateUnitEnum;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * @Description 写回结果
 */
public class AppealWriteResultOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(AppealWriteResultOp.class);


    /**
     * The application services are fetched from ServiceFactory at construction, so each plugin
     * instance holds its own. MESSAGE_SERVICE is the exception: it is static and shared.
     */
    private final RecordApplicationService RECORD_SERVICE = (RecordApplicationService) ServiceFactory.getService(RecordApplicationService.class);
    private final AppealResoApplicationService appealResoApplicationService = (AppealResoApplicationService) ServiceFactory.getService(AppealResoApplicationService.class);
    private final AppealDealApplicationService appealDealApplicationService = (AppealDealApplicationService) ServiceFactory.getService(AppealDealApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final EmpAppealApplicationService EMP_APPEAL_SERVICE = (EmpAppealApplicationService) ServiceFactory.getService(EmpAppealApplicationService.class);

    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private final QualificationApplicationService qualificationApplicationService = (QualificationApplicationService) ServiceFactory.getService(QualificationApplicationService.class);

    private final MessConfigApplicationService messConfigApplicationService = (MessConfigApplicationService) ServiceFactory.getService(MessConfigApplicationService.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the transaction steps read from the data entities (cerapply,
        // cerlevel, person.id, cerstand.id, appealreason, appealtime) so they are loaded with the
        // bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "cerapply", "cerlevel", "appealreason", "appealtime", "person.id",
                "cerstand", "cerstand.id", "cerlevelid"));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only dataEntities[0] is processed, so any further selected bills get no write-back here.
        final DynamicObject[] dataEntities = e.getDataEntities();
        //申诉处理id
        long appealDealId = dataEntities[0].getLong("id");
        logger.info("AppealWriteResultOp write result appealDealId = " + appealDealId);

        //申诉处理跟踪情况
        DynamicObject appealReso = appealResoApplicationService.queryResoByAppealId("id,appealresoresult,opinion,itemresoentry.resoitem,itemresoentry.option", dataEntities[0].getLong("id"));

        // The record is updated first because updateApplyBill copies its recalculated enable and
        // disable dates. recordInfo is null when no record exists for the application, and the
        // apply update then skips that copy. All three updates receive the same appealReso, so
        // they store the same result.
        DynamicObject recordInfo = updateRecordBill(dataEntities[0], appealReso);

        updateAppealBill(dataEntities[0], appealReso);

        updateApplyBill(recordInfo, dataEntities[0], appealReso);

        //通过和未通过，触发对应消息
        DynamicObject appealDealInfo = appealDealApplicationService.queryAppealById("id,appealresult,person", appealDealId);

        // The handling bill is reloaded by id, so the message branch reads the stored appealresult
        // and person.
        sendMessage(appealDealInfo);
    }

    private void sendMessage(DynamicObject appealDealInfo) {
        // The person reference must be set, since its id is read directly. Only an appealresult
        // equal to ResolutionResultEnum.PASS's number sends the success template; any other value,
        // including null, sends the failure template.
        Long personId = appealDealInfo.getDynamicObject("person").getLong("id");
        Object appealResult = appealDealInfo.get("appealresult");

        if (ResolutionResultEnum.PASS.getNumber().equals(appealResult)) {
            //申诉成功
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(appealDealInfo.getLong("id"), personId, "caqm_appealsuccresult", "caqm_result_approveappeal");
        } else {
            //申诉失败
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(appealDealInfo.getLong("id"), personId, "caqm_appealfailresult", "caqm_result_disapproveappeal");
        }
    }

    //更新人员认证档案
    private DynamicObject updateRecordBill(DynamicObject dataEntity, DynamicObject appealReso) {
        // Finds the certification record by the bill's application id. With no record, nothing is
        // changed and null is returned.
        DynamicObject recordInfo = RECORD_SERVICE.queryRecordByApplyId(
                "id,appealresult,isappeal,enabledate,disenabledate,appealreason,"
                        + "appealdate,isenable,cerstand,cerstandid,ceropinion,appealopinion,itemresoentry.resoitem,itemresoentry.option",
                dataEntity.getLong("cerapply.id"));
        if (HRObjectUtils.isEmpty(recordInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", recordInfo));
            return null;
        }

        if (!HRObjectUtils.isEmpty(appealReso)) {
            DynamicObjectCollection itemResoResCol = appealReso.getDynamicObjectCollection("itemresoentry");
            DynamicObjectCollection recordEntry = recordInfo.getDynamicObjectCollection("itemresoentry");
            // When a resolution exists, the record's item rows are replaced, not merged: they are
            // cleared, then one row is added per resolution row with resoitem and option copied.
            // An empty resolution entry leaves no rows, and without a resolution the existing rows
            // stay.
            recordEntry.clear();
            if (itemResoResCol.size() > 0) {
                for (DynamicObject itemResoRow : itemResoResCol) {
                    DynamicObject newItemResoRow = recordEntry.addNew();
                    newItemResoRow.set("resoitem", itemResoRow.get("resoitem"));
                    newItemResoRow.set("option", itemResoRow.get("option"));
                }
            }
        }

        String appealResult = getAppealResult(appealReso);
        //申诉胜诉后则重新设置下档案到期日
        if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult)) {
            // On approval, the validity dates are recomputed before disableRecord runs.
            // disableRecord saves its records before this record reaches updateOne, so this
            // record's own save, which sets isenable to "1", comes last.
            resetExpireDate(recordInfo, dataEntity);
            // 禁用该人员相关标准下的旧资质档案
            disableRecord(dataEntity);
        }
        // The result is recomputed from the same resolution, so it matches the branch above. Flags
        // are stored as the strings "1" and "0".
        recordInfo.set("appealresult", getAppealResult(appealReso));
        recordInfo.set("isappeal", "1");
        recordInfo.set("appealreason", dataEntity.getString("appealreason"));
        recordInfo.set("appealdate", dataEntity.getDate("appealtime"));
        recordInfo.set("isenable", "1");// 申诉生成的档案都是有效的
        if (appealReso != null) {
            recordInfo.set("appealopinion", appealReso.getString("opinion"));
        }
        RECORD_SERVICE.updateOne(recordInfo);
        return recordInfo;
    }

    // 禁用该人员相关标准下的旧资质档案
    private void disableRecord(DynamicObject appealBill) {
        // Loads the person's passed records, then in memory disables only those whose cerstandid
        // equals the bill's cerstand.id and whose isenable is "1", stamping them all with one
        // shared timestamp. The whole array, changed or not, goes to updateDates, and an empty or
        // null result returns before any write.
        DynamicObject[] dynamicObjects = RECORD_SERVICE.queryPassRecordByPersonId("id,cerstandid,cerlevelid,isenable,disenabledate", appealBill.getLong("person.id"));
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Date date = new Date();
        Arrays.stream(dynamicObjects).filter(record -> record.getLong("cerstandid") == appealBill.getLong("cerstand.id"))
                .filter(record -> "1".equals(record.getString("isenable")))
                .forEach(record -> {
                    record.set("isenable", "0");
                    record.set("disenabledate", date);
                });

        RECORD_SERVICE.updateDates(dynamicObjects);
    }

    //更新申诉单历史信息
    //更新申诉单申诉结果
    private void updateAppealBill(DynamicObject dataEntity, DynamicObject appealReso) {
        // Reloads the appeal bill with the handling bill's id and marks it done: dealstatus
        // submitted, appealstatus done, actvstatus cleared to an empty string, and handler and
        // time taken from the current request. If no bill is found, nothing is saved.
        DynamicObject appealInfo = EMP_APPEAL_SERVICE.queryOneById(
                "id,appealstatus,appealresult,actvstatus,dealstatus,companyhis,companyhis.sourcevid,"
                        + "adminorghis,adminorghis.sourcevid,positionhis,positionhis.sourcevid,handler,handletime",
                dataEntity.getLong("id"));
        if (HRObjectUtils.isEmpty(appealInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", appealInfo));
            return;
        }
        appealInfo.set("appealresult", getAppealResult(appealReso));
        appealInfo.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());

        appealInfo.set("appealstatus", EmpAppealStatusEnum.APPEAL_DONE.getNumber());
        appealInfo.set("actvstatus", "");
        //记录处理人和处理时间
        appealInfo.set("handler", RequestContext.get().getCurrUserId());
        appealInfo.set("handletime", new Date());
        // The company, admin-org and position history fields and their sourcevid are selected
        // above for CommUtils.setPersonHisMsg, which runs on the bill before it is saved.
        CommUtils.setPersonHisMsg(appealInfo);
        EMP_APPEAL_SERVICE.updateOne(appealInfo);
    }

    //更新申请表处理结果和认定结果
    private void updateApplyBill(DynamicObject recordInfo, DynamicObject dataEntity, DynamicObject appealReso) {
        // Finds the application by cerapply.id. Both appealresult and cerresult receive the same
        // AppealResultEnum number.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,appealresult,cerresult,enabledate,disenabledate", dataEntity.getLong("cerapply.id"));
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        //更新申请表上的申诉结果
        applyInfo.set("appealresult", getAppealResult(appealReso));
        //更新申请表上的认定信息
        applyInfo.set("cerresult", getAppealResult(appealReso));

        //申诉胜诉后同步档案的生效日和到期日
        String appealResult = getAppealResult(appealReso);
        // Dates are copied only on approval and only when a record was found, so the application
        // carries the same validity window computed in resetExpireDate.
        if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult) && recordInfo != null) {
            applyInfo.set("enabledate", recordInfo.get("enabledate"));
            applyInfo.set("disenabledate", recordInfo.get("disenabledate"));
        }

        APPLY_SERVICE.updateOne(applyInfo);
    }

    /**
     * Maps the resolution's appealresoresult: PASS gives approve and NO_PASS gives disapprove.
     * With no resolution, or any other value such as null, it falls back to approve, so all three
     * updates then store approve.
     */
    private String getAppealResult(DynamicObject appealReso) {
        if (appealReso != null) {
            if (AppealResoResultEnum.PASS.getNumber().equals(appealReso.getString("appealresoresult"))) {
                return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber();
            } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(appealReso.getString("appealresoresult"))) {
                return AppealResultEnum.APPEAL_RESULT_DISAPPROVE.getNumber();
            }
        }
        return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber();
    }

    //  申诉成功，重置有效期
    private void resetExpireDate(DynamicObject recordInfo, DynamicObject dataEntity) {
        // 设置档案的到期时间
        Date date = new Date();
        // enabledate becomes now, and disenabledate is derived from the standard's requirement row
        // for the bill's level. For example, expirydate 3 with unit YEAR gives now plus three
        // years, and 18 with any other unit gives now plus 18 months. intValue truncates a
        // fraction, so 2.7 acts as 2. With no standard found, only enabledate changes.
        recordInfo.set("enabledate", date);
        Long cerstandid = recordInfo.getLong("cerstandid");
        //重新计算档案到期日，从标准取
        DynamicObject standDymObj = qualificationApplicationService.queryQualiById(cerstandid);
        if (standDymObj != null) {
            Long levelId = dataEntity.getLong("cerlevel.id");
            DynamicObjectCollection qualirequireentity = standDymObj.getDynamicObjectCollection("qualirequireentity");
            // A requirement row whose qualirankinfoid equals the bill's cerlevel.id must exist,
            // since get() throws NoSuchElementException when none matches.
            DynamicObject requireObj = qualirequireentity.stream().filter(d -> levelId.equals(d.getLong("qualirankinfoid"))).findFirst().get();
            if (!requireObj.getBoolean("islimitexdate")) {
                BigDecimal duraDec = requireObj.getBigDecimal("expirydate");
                // When expirydate is empty, disenabledate keeps its previous value.
                if (!HRObjectUtils.isEmpty(duraDec)) {
                    int size = duraDec.intValue();
                    if (size == 0) {
                        // 有效期为0年0个月, 有效期（年） = 0 有效期（月） = 0
                        Calendar calendar = Calendar.getInstance();
                        // Calendar months are zero-based, so 11 is December. A zero duration, like
                        // the islimitexdate branch below, sets 31 December 2199 and keeps the
                        // current time of day.
                        calendar.set(2199, 11, 31);
                        recordInfo.set("disenabledate", calendar.getTime());
                    } else if (ExpiryDateUnitEnum.YEAR.getNumber().equals(requireObj.getString("expirydateunit"))) {
                        //年
                        recordInfo.set("disenabledate", HRDateTimeUtils.addYear(date, size));
                    } else {
                        recordInfo.set("disenabledate", HRDateTimeUtils.addMonth(date, size));
                    }
                }
            } else {
                //如果没有限制，则默认设置一个2199年
                Calendar calendar = Calendar.getInstance();
                calendar.set(2199, 11, 31);
                recordInfo.set("disenabledate", calendar.getTime());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction and, like the begin step, uses only the first entity. The
        // handling bill is reloaded with the message fields, and if it is missing nothing happens.
        final DynamicObject[] dataEntities = e.getDataEntities();
        //申诉处理id
        Long appealDealId = dataEntities[0].getLong("id");
        DynamicObject appealDealInfo = appealDealApplicationService.queryAppealById("id,cerapply,cerapply.id,billno,cerstand,cerlevel,cerplan,appealresult,person.id,org,msgcontent,msgcontent_tag,imageurl", appealDealId);
        if (HRObjectUtils.isEmpty(appealDealInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", appealDealInfo));
            return;
        }
        // 写入pc卡片消息内容，未写入时不更新
        if (!CommBusinessLogic.getAndSetPcContentTag(appealDealInfo, "caqm_appealdealbill")) {
            return;
        }
        // The bill is saved only when getAndSetPcContentTag returned true.
        appealDealApplicationService.updateOne(appealDealInfo);
    }
}
