package kd.tdc.caqm.opplugin.web.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tdc.caqm.bussiness.domain.apply.service.ApplyDomainService;

/**
 * 终止——业务流程操作插件
 */
public class ApplyTerminateBillOp extends ApplyTerminateOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        ApplyDomainService APPLY_SERVICE = new ApplyDomainService();
        // Reloads the apply bill by the first entity's primary key and terminates that stored
        // copy. At least one entity is expected.
        DynamicObject applyObject = APPLY_SERVICE.queryOne(dynamicObjects[0].getPkValue());
        terminateBeginOperationTransaction(new DynamicObject[]{applyObject});
    }
}
