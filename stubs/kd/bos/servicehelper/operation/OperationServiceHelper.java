// Stand-in of the host platform: runs another operation, with no plug-in of this module.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.OperationEngine;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Returns the {@link kd.bos.entity.operate.OperationResult}. */
    public static Object executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                        OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, null, pkIds, option);
    }
}
