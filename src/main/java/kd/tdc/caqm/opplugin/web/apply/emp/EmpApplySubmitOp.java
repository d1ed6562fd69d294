/*
 * Handles submitting an employee certification application. It loads the fields it writes and
 * registers status, HR and repeat-submit validators. Inside the transaction each entity is moved
 * to CER_IN and stamped with the current user and time as submitter and modifier. A
 * "caqm_empapplybill" node is added to its actvchain. isempcer is set to "3" and isoverdue is
 * reset to "0". This pairs with the save operation, which leaves isempcer at "2".
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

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
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyRepeatSubmitValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 员工认证申请-提交操作插件
 */
public class EmpApplySubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every key written in beginOperationTransaction must appear here; a field left out would
        // not be loaded for the set calls.
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer", "submiter", "submittime",
                "actvchain", "cerplan", "isoverdue", "modifytime", "modifier", "person", "cerstand", "cerlevel")); // 认证状态/ 员工是否认证 ....
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyStatusValidator());  // 申请状态
        e.addValidator(new ApplyIsHrValidator());  // 是不是hr
        e.addValidator(new ApplyRepeatSubmitValidator()); // 重复提交
    }

    /**
     * 事务开始处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch is a no-op, and every entity is updated.
        if (HRArrayUtils.isEmpty(dataEntitys)) return;
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("cerstatus", CerStatusEnum.CER_IN.getNumber());  // 变更为 认证中
            // The same current user id is used as submitter here and as modifier below.
            dataEntity.set("submiter", RequestContext.get().getCurrUserId());
            dataEntity.set("submittime", new Date());
            // The existing chain is read first and passed to ActvUtils.addNode, and the returned
            // string replaces the stored value.
            String actvChain = ActvUtils.addNode(dataEntity.getString("actvchain"), "caqm_empapplybill");
            dataEntity.set("actvchain", actvChain);

            dataEntity.set("isempcer", "3");
            // Submitting always leaves the bill not overdue, whatever isoverdue held before.
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
