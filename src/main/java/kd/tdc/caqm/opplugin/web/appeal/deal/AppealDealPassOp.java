/*
 * Carries out the pass decision on appeal bills. Each appeal is marked submitted, with the current
 * user as handler and a shared timestamp. Its collaboration bills still in the not-submitted state
 * are set to abandoned and saved. Its linked evaluation bill is then flagged as appealed and given
 * the appeal id. onPreparePropertys adds the company, department and position history fields to
 * the loaded properties.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

public class AppealDealPassOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(AppealDealPassOp.class);
    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory.getService(AppealCommApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 后端校验申述单接手状态
        e.addValidator(new AppealDealStatusValidator());
    }

    /**
     * 加载公司、部门、职位历史版本字段
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The history keys are appended to the keys already requested, not put in their place.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("companyhis", "adminorghis", "positionhis"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 将申述单接手状态置为“已提交”
        DynamicObject[] dataEntities = e.getDataEntities();
        // One Date is taken before the loop, so every appeal in a batch gets the same handletime.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", date);
            // 作废未提交的配合单
            DynamicObject[] commBill = APPEALCOMM_SERVICE.queryCommByAppealId("id,commstatus", dataEntity.getLong("id"));
            // Only bills whose commstatus equals the not-submitted number are changed; bills in
            // any other state are left out of the update.
            List<DynamicObject> commList = Arrays.stream(commBill).filter(comm ->
                    AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(comm.getString("commstatus"))).collect(Collectors.toList());
            commList.forEach(dynamicObject ->
                    dynamicObject.set("commstatus", AppealCommStatusEnum.HAS_ABANDON.getNumber()));
           // Only the changed bills are saved; when none match, an empty array is passed.
           APPEALCOMM_SERVICE.updateDates(commList.toArray(new DynamicObject[0]));
            // 回写申述单到能力评价单上
            updateApplyBill(dataEntity);
        }
    }

    /**
     * 回写能力评价单相关字段值
     */
    private void updateApplyBill(DynamicObject dataEntity) {
        // The evaluation bill is found through the appeal's cerapply reference, and only id,
        // isappreal and cerappealid are loaded.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,isappreal,cerappealid", dataEntity.getLong("cerapply.id"));
        // A missing evaluation bill is logged and skipped; the appeal itself still passes.
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        // isappreal is written as the string "1", and cerappealid links the evaluation bill back
        // to this appeal.
        applyInfo.set("isappreal", "1");
        applyInfo.set("cerappealid", dataEntity.getLong("id"));
        APPLY_SERVICE.updateOne(applyInfo);
    }
}
