// Stand-in of the host platform: runs one operation over bills of the store, with its plug-in.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.store.EntityDao;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Steps: load the bills by pk; a new plug-in instance gets the option; prepare, add
 * validators and run them (an error takes that bill out, a fatal error stops the operation); before
 * (the plug-in may cancel); begin; persist (key "delete" deletes, any other key saves); end; after.
 * A {@link KDBizException} of a plug-in ends the run as a fatal error of the result (bills persisted
 * before it stay). Key "terminate_flow" also ends the bills' workflow processes.
 */
public final class OperationEngine {
    public static final String DELETE = "delete";
    public static final String TERMINATE_FLOW = "terminate_flow";

    private OperationEngine() {
    }

    /**
     * @param pluginClass an {@link HRDataBaseOp} subclass, or null for an operation with no plug-in
     */
    public static OperationResult execute(String opKey, String entityNumber, Class<?> pluginClass, Object[] pks,
                                          OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        EntityDao dao = new EntityDao(entityNumber);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = dao.queryOne("id", pk);
            if (bill == null) {
                result.getErrors().add(new OperationResult.Error(pk, OperationResult.ERROR,
                        "no record " + pk + " in " + entityNumber));
            } else {
                bills.add(bill);
            }
        }
        HRDataBaseOp plugin = newPlugin(pluginClass);
        plugin.setOption(opOption);
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugin.onAddValidators(validatorArgs);
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (bills.isEmpty()) {
                break;
            }
            validator.init(bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new),
                    opOption, opKey);
            validator.validate();
            result.getErrors().addAll(validator.getErrors());
            if (validator.getErrors().stream().anyMatch(e -> OperationResult.FATAL.equals(e.getLevel()))) {
                return result;
            }
            List<Long> failed = validator.getErrors().stream().map(e -> pkOf(e.getPk())).collect(Collectors.toList());
            bills.removeIf(b -> failed.contains(pkOf(b.getPkValue())));
        }
        if (bills.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(dataEntities);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.cancel(before.getCancelMessage());
                return result;
            }
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, dataEntities));
            persist(opKey, dao, dataEntities);
            plugin.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
            Arrays.stream(dataEntities).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        } catch (KDBizException e) {
            result.getErrors().add(new OperationResult.Error(null, OperationResult.FATAL, e.getMessage()));
        }
        return result;
    }

    private static HRDataBaseOp newPlugin(Class<?> pluginClass) {
        if (pluginClass == null) {
            return new HRDataBaseOp();
        }
        try {
            return (HRDataBaseOp) pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + pluginClass.getName(), e);
        }
    }

    private static void persist(String opKey, EntityDao dao, DynamicObject[] bills) {
        if (DELETE.equals(opKey)) {
            dao.delete(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
            return;
        }
        dao.save(bills);
        if (TERMINATE_FLOW.equals(opKey)) {
            Arrays.stream(bills).forEach(b -> WorkflowServiceHelper.terminateByBusinessKey(b.getString("id")));
        }
    }

    private static Long pkOf(Object pk) {
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
