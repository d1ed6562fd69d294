/*
 * Replaces the resolution bill of each arrangement when its resolver changes. Inside the
 * transaction, any existing resolution for the arrangement is deleted and its messages retracted.
 * A new resolution is then built from a Base64-serialized map that the caller passes in the
 * operation variable changeResoerMapStr, and the arrangement is updated. After the transaction,
 * each arrangement's application is checked for whether process judging is needed. Resolution is
 * triggered only when judging is not needed or when no examine bill is still pending.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * @className: ArrangeResoerChangeOp
 * @description: 安排、决议、评判人员变更
 **/
public class ArrangeResoerChangeOp extends HRDataBaseOp {

    private final ResoApplicationService RESOLUTE_SERVICE =
            (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);
    private final static MessageService MESSAGE_SERVICE
            = (MessageService) ServiceFactory.getService(MessageService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    private final ExamineApplicationService EXAMINE_SERVICE = (ExamineApplicationService) ServiceFactory.getService(ExamineApplicationService.class);

    private static final Log logger = LogFactory.getLog(ArrangeResoerChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Extends the loaded field set so that the entities reaching the later events carry these
        // values. They include cerapply.id, read after the transaction, and the resolver fields
        // set from the change map.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("id",
                "billno",
                "person",
                "applytype",
                "examinestatus",
                "cergroup",
                "examer",
                "resoer",
                "cerapply.id",
                "cerapply.person",
                "resoertxt",
                "cerplan",
                "cerstand",
                "cerlevel",
                "org",
                "actvid",
                "instanceid",
                "createtime",
                "handler",
                "handletime",
                "examerentity",
                "examerentity.examemployee",
                "examerentity.ctteeper",
                "examerentity.ctteeper.bosuser",
                "empresoer",
                "cttresoer",
                "cttresoer.bosuser",
                "bos_resoer"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {

            //1、获取安排单id
            Long arrangeId = dataEntity.getLong("id");

            //2、查询是否有决议单
            DynamicObject resoBill = RESOLUTE_SERVICE.queryResoluteInfo("id,billno", arrangeId);
            // The old resolution is removed first. The message lookup keys on its id under the
            // caqm_cerresolution entity, so the messages found for it are retracted before a
            // replacement exists.
            if (!HRObjectUtils.isEmpty(resoBill)) {
                //3、删除决议单并撤回消息
                RESOLUTE_SERVICE.deleteResoBill(resoBill);
                List<Long> resoIds = Lists.newArrayList(resoBill.getLong("id"));
                List<Long> msgIds = MESSAGE_SERVICE.queryMessageId(resoIds, "caqm_cerresolution");
                msgIds.stream().forEach(id -> MESSAGE_SERVICE.retractMessage(id));
            }

            //4、生成新的决议单
            OperateOption operateOption = this.getOption();
            // The caller supplies this variable. SerializationUtils decodes it into a map keyed by
            // field names such as bos_resoer, resoer, empresoer, cttresoer and resoertxt.
            String changeResoerMapStr = operateOption.getVariableValue("changeResoerMapStr");
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);

            Long resoerId = 0L;

            // The resolver user id is taken directly from bos_resoer when present. Otherwise, when
            // resoer is present, empresoer and cttresoer are copied onto the arrangement and
            // getUserId resolves the id from it. With neither key the id stays 0.
            if (changeResoerMap.get("bos_resoer") != null) {
                resoerId = (Long) changeResoerMap.get("bos_resoer");
            } else if (changeResoerMap.get("resoer") != null) {
                dataEntity.set("empresoer", changeResoerMap.get("empresoer"));
                dataEntity.set("cttresoer", changeResoerMap.get("cttresoer"));
                resoerId = RESOLUTE_SERVICE.getUserId(dataEntity, "resoer");
            }

            // A present resoertxt replaces the stored text, while an absent one keeps the current
            // value.
            Object resoertxtObj = changeResoerMap.get("resoertxt");
            if (resoertxtObj != null) {
                dataEntity.set("resoertxt", resoertxtObj.toString());
            }

            // generateDy builds the new resolution from the resolver id and the updated
            // arrangement. A null result is only logged, and the arrangement is still updated
            // below.
            DynamicObject resoInfo = RESOLUTE_SERVICE.generateDy(resoerId, dataEntity);
            if (resoInfo != null) {
                RESOLUTE_SERVICE.saveOne(resoInfo);
            } else {
                logger.error("resoInfo is null");
            }

            ARRANGE_SERVICE.updateDate(dataEntity);

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 判断是否需要流程评判
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Long applyId = dataEntity.getLong("cerapply.id");
            // needExamProcess decides the branch. When judging is needed, resolution waits until
            // no examine bill of the application is still pending, so the last change in a set
            // triggers it. When judging is needed but no examine bill exists, nothing is
            // triggered. When judging is not needed, the examine bills, possibly empty, go
            // straight to triggerReso.
            Boolean needExamProcess = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyId("id,examinestatus,examineresult", applyId);
            if (needExamProcess && HRArrayUtils.isNotEmpty(examine)) { //需要流程评判
                //唯一保证所有评判结束再进行重置
                long noExamineBills = Arrays.stream(examine).filter(examineBill -> ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus"))).count();
                if (noExamineBills == 0) {
                    RESOLUTE_SERVICE.triggerReso(examine, applyId);
                }
            }else if (!needExamProcess){ //无需流程评判
                RESOLUTE_SERVICE.triggerReso(examine, applyId);
            }
        }
    }
}
