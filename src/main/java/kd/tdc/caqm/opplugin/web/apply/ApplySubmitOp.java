/*
 * Submit operation plug-in for the qualification apply bill. onPreparePropertys loads every field
 * the transaction step reads or writes, and onAddValidators adds the status, employee-certificate
 * and repeat-submit checks after the base validators. beginOperationTransaction then stamps each
 * bill as submitted: certificate status in progress, audit status submitted, submitter and
 * modifier set to the current user, both times set to now, and the overdue flag cleared. It also
 * sets isempcer to "1" and appends the apply-bill key to the activity chain. Because save writes
 * isempcer back to "0", the flag is "1" only on bills whose last write was a submit.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.domain.apply.enums.AuditStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsEmpValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyRepeatSubmitValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 资格申请单提交操作
 */
public class ApplySubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // actvchain must be in this list because the transaction step reads its stored value
        // before appending to it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus",
                "isempcer",
                "submiter",
                "submittime",
                "actvchain",
                "cerplan",
                "auditstatus",
                "isoverdue",
                "modifytime",
                "modifier",
                "person",
                "cerstand",
                "cerlevel"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The repeat-submit check runs after the status and exclusion checks, and all three run
        // after the base validators.
        super.onAddValidators(e);
        //申请数据提交校验器
        e.addValidator(new ApplyStatusValidator());
        //排除范围校验器
        e.addValidator(new ApplyIsEmpValidator());
        //增加重复提交单据校验器
        e.addValidator(new ApplyRepeatSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        // Every bill of the batch is stamped; a null or empty batch has already returned above.
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("cerstatus", CerStatusEnum.CER_IN.getNumber());
            dataEntity.set("auditstatus", AuditStatusEnum.SUBMIT.getCode());
            // The submitter and the modifier come from the same request context, so both name the
            // user who triggered the submit.
            dataEntity.set("submiter", RequestContext.get().getCurrUserId());
            // submittime and modifytime each get their own new Date(), so the two stamps can
            // differ by a few milliseconds.
            dataEntity.set("submittime", new Date());
            dataEntity.set("isoverdue", "0");

            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("isempcer", "1");
            // The bill key caqm_cerapplybill is appended to the stored chain. ApplyTerminateOp
            // later splits actvchain on "->" and checks for whole node keys.
            String actvChain = ActvUtils.addNode(dataEntity.getString("actvchain"), "caqm_cerapplybill");
            dataEntity.set("actvchain", actvChain);
        }
    }
}
