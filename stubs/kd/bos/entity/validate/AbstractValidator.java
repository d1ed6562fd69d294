// Stand-in of the host platform: base of the validators an operation runs on its bills.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperationResult;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private String operateKey;
    private final List<OperationResult.Error> errors = new ArrayList<>();

    /** Checks the bills; adds a message for each one that may not go on. */
    public abstract void validate();

    /** Gives the validator the bills, the option and the key of the run. */
    public void init(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The bill leaves the operation. */
    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new OperationResult.Error(entity.getBillPkId(), OperationResult.ERROR, message));
    }

    /** The whole operation stops. */
    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new OperationResult.Error(entity.getBillPkId(), OperationResult.FATAL, message));
    }

    public List<OperationResult.Error> getErrors() {
        return errors;
    }
}
