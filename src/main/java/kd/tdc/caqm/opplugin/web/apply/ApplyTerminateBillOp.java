/*
 * Business-flow variant of the terminate operation. It keeps every hook of ApplyTerminateOp except
 * the transaction step, where it reloads each entity by primary key and hands those stored copies
 * to the shared terminate routine.
 */
package kd.tdc.caqm.opplugin.web.apply;

import java.util.Arrays;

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
        // The parent's beginOperationTransaction is not called, so the shared routine runs once,
        // on the reloaded bills.
        ApplyDomainService APPLY_SERVICE = new ApplyDomainService();
        // Reloads the apply bill by each entity's primary key and terminates those stored copies.
        DynamicObject[] applyObjects = Arrays.stream(dynamicObjects).map(dynamicObject -> APPLY_SERVICE.queryOne(dynamicObject.getPkValue())).toArray(DynamicObject[]::new);
        terminateBeginOperationTransaction(applyObjects);
    }
}
